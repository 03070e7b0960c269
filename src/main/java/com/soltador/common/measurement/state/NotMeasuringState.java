/*
 * Defines the non-measuring state, marked as an IResultState with no preset next state. It uses
 * the same done string resource for both its subtitle and its button.
 */
package com.soltador.common.measurement.state;

/**
 * State where we are not in measurements state mode.
 */
public class NotMeasuringState extends BaseState implements IResultState {
    private static final String TAG = NotMeasuringState.class.getSimpleName();
    private static final int ID = BaseStateMachine.STATE_NOT_MEASURING_ID;
    private static final int SUBTITLE = com.soltador.common.R.string.abc_action_mode_done;
    private static final int BUTTON_TEXT = com.soltador.common.R.string.abc_action_mode_done;
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = null;

    /**
     * Minus one radian is an ordinary number, unlike the NaN of the result states. It compares
     * normally, and reverseTargetRoll would shift it by pi.
     */
    private static final double TARGET_ANGLE = -1.0;

    public NotMeasuringState(IStateMachine newStateMachine) {
        super(newStateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }
}
