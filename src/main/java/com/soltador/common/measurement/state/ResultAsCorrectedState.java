/*
 * Defines the state for reviewing corrected results. It is an IResultState with the as-corrected
 * subtitle, the alignment-done button text, a NaN target roll and no next state. Parcel restoring
 * calls its one-argument constructor with a null machine, so getStateMachine then returns null.
 */
package com.soltador.common.measurement.state;

/**
 * State where we are reviewing the corrected results.
 */
public class ResultAsCorrectedState extends BaseState implements IResultState {
    private static final String TAG = ResultAsCorrectedState.class.getSimpleName();
    private static final int ID = BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID;
    private static final int SUBTITLE = com.soltador.common.R.string.NavResultAsCorrectedKey;
    private static final int BUTTON_TEXT = com.soltador.common.R.string.AlignmentDoneKey;
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = null;

    private static final double TARGET_ANGLE = Double.NaN;

    public ResultAsCorrectedState(IStateMachine newStateMachine) {
        super(newStateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }
}
