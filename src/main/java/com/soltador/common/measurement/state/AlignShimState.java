/*
 * Defines the shim alignment state, with the shim subtitle, a move button text and no preset next
 * state.
 */
package com.soltador.common.measurement.state;

import com.soltador.common.R;

/**
 * Nav state to align shim.
 */
public class AlignShimState extends BaseState {
    private static final String TAG = AlignShimState.class.getSimpleName();
    private static final int ID = BaseStateMachine.STATE_ALIGN_SHIM;
    private static final int SUBTITLE = R.string.NavCorrectionShimKey;
    private static final int BUTTON_TEXT = R.string.MoveKey;
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = null;

    /**
     * NaN survives both the float cast in setTargetRoll and the double written to a parcel, and
     * every ordered comparison against it is false.
     */
    private static final double TARGET_ANGLE = Double.NaN;

    public AlignShimState(IStateMachine newStateMachine) {
        super(newStateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }
}
