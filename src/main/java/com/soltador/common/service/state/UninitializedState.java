/*
 * State that adds nothing to BaseState; it only passes the state machine and its class name as
 * tag.
 */
package com.soltador.common.service.state;

public class UninitializedState extends BaseState {

    private static final String TAG = UninitializedState.class.getSimpleName();

    public UninitializedState(ISensorServiceStateMachine stateMachine) {
        super(stateMachine, TAG);
    }

}
