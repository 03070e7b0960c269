/*
 * A MachineTrainBaseState subtype with no behaviour of its own; its two constructors pass every
 * argument straight through, with or without a title argument.
 */
package com.soltador.train.measurement.state;

import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measurement.state.IStateMachine;

public class MachineTrainFreeMeasuringState extends MachineTrainBaseState {

    public MachineTrainFreeMeasuringState(IStateMachine stateMachine, int id, Class<? extends IMeasureState> nextState, double targetAngle, int subTitle, String tag, int buttonText, String titleArg) {
        super(stateMachine, id, nextState, targetAngle, subTitle, tag, buttonText, titleArg);
    }

    /**
     * Without a title argument, the title argument defaults to "Not set" in MachineTrainBaseState.
     */
    public MachineTrainFreeMeasuringState(IStateMachine stateMachine, int id, Class<? extends IMeasureState> nextState, double targetAngle, int subTitle, String tag, int buttonText) {
        super(stateMachine, id, nextState, targetAngle, subTitle, tag, buttonText);
    }
}
