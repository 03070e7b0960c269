/*
 * Resting state: it reports IDLE on entry and ignores timers, demo events, calibration, disconnect
 * and laser requests. A connect request is the only handler that leaves it; it picks the
 * connecting state from the units' runtime types and hands that state to the state machine.
 */
package com.soltador.common.service.state;

import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.Demo;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.SensorState;
import com.soltador.utilities.Log;

public class IdleState extends BaseState {

    private static final String TAG = IdleState.class.getSimpleName();

    public IdleState(ISensorServiceStateMachine stateMachine) {
        super(stateMachine, TAG);
    }

    public void onEnterState() {
        sendSensorState(SensorState.IDLE);
    }

    public void onExitState() {
    }

    public void onTimer() {
    }

    public void onConnectRequest(MeasuringUnit movable, MeasuringUnit stationary) {
        Log.v(TAG, "onConnectRequest()");

        // If either unit is missing, the machine stays in this state with no transition.
        if (movable == null || stationary == null) {
            Log.w(TAG, "onConnectRequest() Movable or stationary is null. Cannot connect. Aborting");
            return;
        }

        BaseState state;

        // Only the movable unit is checked for Demo; the stationary one is passed on unchanged
        // whatever its type.
        if (movable instanceof Demo) {
            state = new DemoConnectingState(getStateMachine(),
                    movable,
                    stationary);
        } else if (movable instanceof BleMeasuringUnit && stationary instanceof BleMeasuringUnit) {
            state = new ConnectingState(getStateMachine(),
                    (BleMeasuringUnit) movable,
                    (BleMeasuringUnit) stationary);
        } else {
            // Mixed or unknown unit types lead to a new IdleState rather than staying in this
            // instance.
            Log.w(TAG, "onConnectRequest() Unknown MeasuringUnit subclass");
            state = new IdleState(getStateMachine());
        }

        getStateMachine().onNextState(state);
    }

    /**
     * Demo events are ignored while idle; a demo run starts through onConnectRequest with a Demo
     * movable unit.
     */
    public void onDemoEvent(int event) {

    }

    public void onCalibrationDataRequest() {

    }

    public void onDisconnectRequest() {

    }

    public void onControlLaser(MeasuringUnit unit, boolean onOff) {

    }
}
