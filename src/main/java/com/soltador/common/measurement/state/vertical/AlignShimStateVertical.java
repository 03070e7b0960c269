/*
 * Defines the vertical shim-alignment measurement state. It hands BaseState a fixed state id,
 * subtitle, button text and tag, a NaN target angle and no next-state class, then widens the
 * acceptable deviance to 45 degrees.
 */
package com.soltador.common.measurement.state.vertical;

import com.soltador.common.R;
import com.soltador.common.measurement.state.BaseState;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measurement.state.IStateMachine;

public class AlignShimStateVertical extends BaseState {
    private static final String TAG = AlignShimStateVertical.class.getSimpleName();
    private static final int ID = BaseStateMachine.STATE_ALIGN_SHIM_VERTICAL;
    private static final double TARGET_ANGLE = Double.NaN;
    private static final int SUBTITLE = R.string.NavCorrectionShimKey;
    private static final int BUTTON_TEXT = R.string.MoveKey;
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = null;

    public AlignShimStateVertical(IStateMachine stateMachine) {
        super(stateMachine, ID,
                NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
        // The 45 degrees is converted to radians, about 0.785, and narrowed to float before it is
        // stored.
        setAcceptableDeviance((float) Math.toRadians(45));
    }
}
