/*
 * Defines the remeasure state, an IResultState with the correction-done subtitle, the
 * alignment-done button text, a NaN target roll and no preset next state.
 * BaseStateMachine.setState(Class) builds it through the one-argument constructor and skips
 * creation when it is already current.
 */
package com.soltador.common.measurement.state;

/**
 * State where we are remeasuring.
 */

public class RemeasureState extends BaseState implements IResultState {
    private static final String TAG = RemeasureState.class.getSimpleName();
    private static final int ID = BaseStateMachine.STATE_REMEASURE;
    private static final int SUBTITLE = com.soltador.common.R.string.NavCorrectionDoneKey;
    private static final int BUTTON_TEXT = com.soltador.common.R.string.AlignmentDoneKey;
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = null;

    private static final double TARGET_ANGLE = Double.NaN;

    public RemeasureState(IStateMachine newStateMachine) {
        super(newStateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }
}
