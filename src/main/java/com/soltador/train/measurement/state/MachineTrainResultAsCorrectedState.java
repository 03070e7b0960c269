/*
 * The as-corrected coupling result state for machine trains, marked with the IResultState
 * interface. The short constructor fixes id, subtitle, button text, a NaN target angle and no next
 * state, and takes only the title argument. The long one lets callers set every value but the
 * title argument.
 */
package com.soltador.train.measurement.state;

import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measurement.state.IResultState;
import com.soltador.common.measurement.state.IStateMachine;
import com.soltador.common.measurement.state.ResultAsCorrectedState;
import com.soltador.train.R;

public class MachineTrainResultAsCorrectedState extends MachineTrainBaseState implements IResultState {

    /**
     * Uses the simple name of the common ResultAsCorrectedState class as the tag, not this class's
     * name.
     */
    private static final String TAG = ResultAsCorrectedState.class.getSimpleName();

    private static final int ID = BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID;
    private static final double TARGET_ANGLE = Double.NaN;
    private static final int SUBTITLE = R.string.NavResultCouplingAsCorrectedKey;
    private static final int BUTTON_TEXT = R.string.AlignmentDoneKey;
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = null;

    public MachineTrainResultAsCorrectedState(IStateMachine stateMachine, String titleArg) {
        super(stateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT, titleArg);
    }

    /**
     * This path reaches the MachineTrainBaseState constructor without a title argument, so the
     * title argument starts as "Not set".
     */
    public MachineTrainResultAsCorrectedState(IStateMachine stateMachine, int id, Class<? extends IMeasureState> nextState, double targetAngle, int subTitle, String tag, int buttonText) {
        super(stateMachine, id, nextState, targetAngle, subTitle, tag, buttonText);
    }
}
