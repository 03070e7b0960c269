/*
 * Defines the axis A alignment state. It is a BaseState with a zero target roll and no preset next
 * state, and it shows the correction-move subtitle and the adjustment-done button text. Parcel
 * restoring reaches it through its one-argument constructor.
 */
package com.soltador.common.measurement.state;

public class AlignAxisAState extends BaseState {
    private static final String TAG = AlignAxisAState.class.getSimpleName();
    private static final int ID = BaseStateMachine.STATE_ALIGN_AXIS_A;
    private static final int SUBTITLE = com.soltador.common.R.string.NavCorrectionMoveKey;
    private static final int BUTTON_TEXT = com.soltador.common.R.string.AdjustmentDoneKey;
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = null;
    private static final double TARGET_ANGLE = 0.0;

    public AlignAxisAState(IStateMachine newStateMachine) {
        super(newStateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }
}
