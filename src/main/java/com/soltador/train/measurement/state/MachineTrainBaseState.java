/*
 * Extends BaseState with one mutable text argument for the title, which can be given at
 * construction or replaced later through the setter. Every other constructor argument goes
 * unchanged to BaseState.
 */
package com.soltador.train.measurement.state;

import com.soltador.common.measurement.state.BaseState;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measurement.state.IStateMachine;

public class MachineTrainBaseState extends BaseState {

    /**
     * Not final, so setTitleArg may replace it after the state is built.
     */
    private String mTitleArg;

    public MachineTrainBaseState(IStateMachine stateMachine, int id, Class<? extends IMeasureState> nextState, double targetAngle, int subTitle, String tag, int buttonText) {
        super(stateMachine, id, nextState, targetAngle, subTitle, tag, buttonText);
        // Callers that pass no title argument read back the literal "Not set" instead of null.
        mTitleArg = "Not set";
    }

    public MachineTrainBaseState(IStateMachine stateMachine, int id, Class<? extends IMeasureState> nextState, double targetAngle, int subTitle, String tag, int buttonText, String titleArg) {
        super(stateMachine, id, nextState, targetAngle, subTitle, tag, buttonText);
        mTitleArg = titleArg;
    }

    public String getTitleArg() {
        return mTitleArg;
    }

    public void setTitleArg(String arg) {
        mTitleArg = arg;
    }
}
