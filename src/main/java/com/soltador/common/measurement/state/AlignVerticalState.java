/*
 * Defines the vertical alignment state, which has a zero target roll like axis A but the
 * vertical-correction subtitle. BaseStateMachine.createState builds it through this IStateMachine
 * constructor and passes itself as the machine.
 */
package com.soltador.common.measurement.state;

/**
 * Nav state to be able to measure vertical.
 */
public class AlignVerticalState extends BaseState {
    private static final String TAG = AlignVerticalState.class.getSimpleName();
    private static final int ID = BaseStateMachine.STATE_ALIGN_VERTICAL;
    private static final int SUBTITLE = com.soltador.common.R.string.NavCorrectionVerticalKey;
    private static final int BUTTON_TEXT = com.soltador.common.R.string.AdjustmentDoneKey;
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = null;

    private static final double TARGET_ANGLE = 0.0d;

    public AlignVerticalState(IStateMachine newStateMachine) {
        super(newStateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }
}
