/*
 * Declares the as-found full-result state: a BaseState built only from static constants, with no
 * next state class and a target angle of -1.
 */
package com.soltador.train.measurement.state;

import com.soltador.common.measurement.state.BaseState;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measurement.state.IStateMachine;
import com.soltador.train.R;

public class FullResultFoundState extends BaseState {

    private static final String TAG = FullResultFoundState.class.getSimpleName();

    private static final int ID = BaseStateMachine.STATE_FULL_RESULT_FOUND_ID;
    /**
     * -1 rather than the NaN used by FullResultCorrectedState; how BaseState reads it is decided
     * there.
     */
    private static final double TARGET_ANGLE = -1;
    private static final int SUBTITLE = R.string.FullResultAsFoundKey;
    /**
     * The button label comes from a library string resource, not the app's AlignmentDoneKey.
     */
    private static final int BUTTON_TEXT = R.string.abc_action_mode_done;
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = null;

    public FullResultFoundState(IStateMachine stateMachine) {
        super(stateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }
}
