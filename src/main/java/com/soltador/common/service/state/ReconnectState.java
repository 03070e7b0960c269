/*
 * Waits before a new BLE connection attempt to the same pair of units. On entry it reports IDLE,
 * queues a 2000 ms timer and disconnects each unit that is not CONNECTED; when the timer fires it
 * hands both units to a new ConnectingState. A connect request for another pair disconnects the
 * current units and switches at once, while a request with the same two serial numbers is dropped.
 * Leaving removes the timer and clears both unit fields, so they are only usable while this state
 * is current.
 */
package com.soltador.common.service.state;

import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.Demo;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.SensorState;
import com.soltador.utilities.Log;

/**
 * Re-connect measuring units state.
 */
public class ReconnectState extends BaseState {

    private static final String TAG = ReconnectState.class.getSimpleName();
    /**
     * Delay between entering this state and the next connection attempt.
     */
    private static final int RECONNECT_TIME_MS = 2000;

    /**
     * Set by the constructor and cleared in onExitState; onTimer, disconnect and onControlLaser
     * use them while the state is current.
     */
    private BleMeasuringUnit mMovable;
    private BleMeasuringUnit mStationary;

    /**
     * Constructor
     *
     * @param stateMachine instance handling the current state machine
     */
    public ReconnectState(ISensorServiceStateMachine stateMachine, BleMeasuringUnit movable, BleMeasuringUnit stationary) {
        super(stateMachine, TAG);
        mMovable = movable;
        mStationary = stationary;
    }

    /**
     * Called when the state machine starts in this state.
     */
    public void onEnterState() {
        sendSensorState(SensorState.IDLE);
        getStateMachine().queueTimer(RECONNECT_TIME_MS);
        // A unit that is still CONNECTED is left alone; only units in any other state are told to
        // disconnect.
        if (!isConnected(mMovable.getState())) {
            mMovable.disconnect();
        }
        if (!isConnected(mStationary.getState())) {
            mStationary.disconnect();
        }
    }

    /**
     * Called when the state machine exits this state.
     */
    public void onExitState() {
        getStateMachine().removeTimer();
        // References are dropped only after the timer has been removed.
        mMovable = null;
        mStationary = null;
    }

    @Override
    public void onTimer() {
        Log.v(TAG, "onTimer()");
        // The same unit instances are retried; no new units are looked up.
        ConnectingState state = new ConnectingState(getStateMachine(), mMovable, mStationary);
        getStateMachine().onNextState(state);
    }

    /**
     * Called when a connection has been requested to the BLE sensors.
     *
     * @param movable    the measuring unit that should be connected as the movable unit.
     * @param stationary the measuring unit that should be connected as the stationary unit.
     */
    @Override
    public void onConnectRequest(MeasuringUnit movable, MeasuringUnit stationary) {
        // A missing field is replaced by an empty string so the comparison below can call equals
        // on this side without a null check.
        String movableAddress = mMovable != null ? mMovable.getSerialNo() : "";
        String stationaryAddress = mStationary != null ? mStationary.getSerialNo() : "";
        // Both serial numbers must match for the request to count as a repeat; one matching unit
        // is not enough.
        if (movableAddress.equals(movable.getSerialNo()) && stationaryAddress.equals(stationary.getSerialNo())) {
            Log.i(TAG, "onConnectRequest() Got redundant connect request in connected state.");
            return;
        }

        Log.v(TAG, "onConnectRequest()");
        // Both current units are disconnected before any new state is built, even when the new
        // units are Demo ones.
        disconnect();

        BaseState state;
        // Same selection as in IdleState: a Demo movable unit picks the demo path, two BLE units
        // pick ConnectingState, and anything else ends in IdleState.
        if (movable instanceof Demo) {
            state = new DemoConnectingState(getStateMachine(), movable, stationary);
        } else if (movable instanceof BleMeasuringUnit && stationary instanceof BleMeasuringUnit) {
            state = new ConnectingState(getStateMachine(), (BleMeasuringUnit) movable, (BleMeasuringUnit) stationary);
        } else {
            Log.w(TAG, "Unknown MeasuringUnit subclass");
            state = new IdleState(getStateMachine());
        }
        getStateMachine().onNextState(state);
    }

    @Override
    public void onPauseRequest() {
        super.onPauseRequest();
    }

    @Override
    public void onResumeRequest() {
        super.onResumeRequest();
    }

    @Override
    public void onControlLaser(MeasuringUnit unit, boolean onOff) {
        // Non-BLE units are ignored; a BLE unit is routed by its isMovable flag to the stored
        // movable or stationary unit, not to the unit passed in.
        if(unit != null && unit instanceof BleMeasuringUnit) {
            if (unit.isMovable()) {
                mMovable.controlMeasuring(onOff);
            } else {
                mStationary.controlMeasuring(onOff);
            }
        }
    }

    @Override
    public void onDisconnectRequest() {
        // ignored in this state
    }

    public void onDemoEvent(int event) {

    }

    /**
     * The stationary unit is disconnected first, then the movable one.
     */
    private void disconnect() {
        mStationary.disconnect();
        mMovable.disconnect();
    }

    private boolean isConnected(BleMeasuringUnit.State state) {
        return state == BleMeasuringUnit.State.CONNECTED;
    }
}
