/*
 * Declares the final full-result state shown after correction: a BaseState with its own id,
 * subtitle and button text, no next state class and a NaN target angle, all fixed in static
 * constants and passed straight to the BaseState constructor.
 */
package com.soltador.train.measurement.state;

import com.soltador.common.measurement.state.BaseState;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measurement.state.IStateMachine;
import com.soltador.train.R;

public class FullResultCorrectedState extends BaseState {

    private static final String TAG = FullResultCorrectedState.class.getSimpleName();

    private static final int ID = BaseStateMachine.STATE_FULL_RESULT_CORRECTED_ID;
    /**
     * NaN is passed as the target angle here, unlike the -1 used by FullResultFoundState.
     */
    private static final double TARGET_ANGLE = Double.NaN;
    private static final int SUBTITLE = R.string.FullResultAsCorrectedKey;
    private static final int BUTTON_TEXT = R.string.AlignmentDoneKey;
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = null;

    public FullResultCorrectedState(IStateMachine stateMachine) {
        super(stateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }
}
