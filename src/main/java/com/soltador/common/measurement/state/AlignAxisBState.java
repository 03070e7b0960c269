/*
 * Defines the axis B alignment state. It differs from axis A only in its target roll of minus half
 * pi, which BaseState narrows to a float when storing it.
 */
package com.soltador.common.measurement.state;

import com.soltador.math.FloatMath;

/**
 * Nav state to be able to measure on axis B.
 */
public class AlignAxisBState extends BaseState {
    private static final String TAG = AlignAxisBState.class.getSimpleName();
    private static final int ID = BaseStateMachine.STATE_ALIGN_AXIS_B;
    private static final int SUBTITLE = com.soltador.common.R.string.NavCorrectionMoveKey;
    private static final int BUTTON_TEXT = com.soltador.common.R.string.AdjustmentDoneKey;
    /**
     * With null, BaseState parcels an empty string, and getNextState returns null until
     * setNextState is called.
     */
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = null;

    private static final double TARGET_ANGLE = -FloatMath.HALF_PI;

    public AlignAxisBState(IStateMachine newStateMachine) {
        super(newStateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }
}
