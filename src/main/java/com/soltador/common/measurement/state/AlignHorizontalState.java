/*
 * Defines the horizontal alignment state. Its target roll is minus half pi, like axis B, but after
 * the base constructor it narrows the acceptable deviance from BaseState's default of 0.388 pi
 * (about 1.22 rad).
 */
package com.soltador.common.measurement.state;

import com.soltador.math.FloatMath;

/**
 * Nav state to be able to measure horizontal.
 */
public class AlignHorizontalState extends BaseState {
    private static final String TAG = AlignHorizontalState.class.getSimpleName();
    private static final int ID = BaseStateMachine.STATE_ALIGN_HORIZONTAL;
    private static final int SUBTITLE = com.soltador.common.R.string.NavCorrectionMoveKey;
    private static final int BUTTON_TEXT = com.soltador.common.R.string.AdjustmentDoneKey;
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = null;

    private static final double TARGET_ANGLE = -FloatMath.HALF_PI;

    public AlignHorizontalState(IStateMachine newStateMachine) {
        super(newStateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
        // a quarter of PI
        setAcceptableDeviance(0.7853982f);
    }
}
