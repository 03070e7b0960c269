package com.soltador.common.service.state.vertical;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.DeviceValue;
import com.soltador.common.service.state.ISensorServiceStateMachine;

/**
 * A vertical machine alignment state where the movable unit is simulated to run to the 12 o'clock position while axis B is adjusted. This is used for demonstration/test mode.
 */
public class DemoAlignStateAxisB extends DemoCalibrationState {
    private static final String TAG = DemoAlignStateAxisB.class.getSimpleName();
    /**
     * π/2, the 12 o'clock position. It is negated for the movable unit and kept positive for the stationary one.
     */
    private static final double TO_ANGLE = Math.toRadians(90);
    private static final double MOVABLE_TO_Y1 = 32610;
    private static final double MOVABLE_TO_Y2 = 30730;
    private static final double STATIONARY_TO_Y1 = 29327;
    private static final double STATIONARY_TO_Y2 = 33515;

    private static final int STATE_TIME = 5000;
    private static final int UPDATE_INTERVAL_MS = 100;

    /**
     * Constructs a new state, with the information needed to create the actual demo values.
     *
     * @param stateMachine the state machine that controls this state
     * @param movableMU the movable measuring unit part of this demo
     * @param stationaryMU the stationary measuring unit part of this demo
     * @param fromMovable the from value of the movable measuring unit
     * @param fromStationary the from value of the stationary measuring unit
     */
    public DemoAlignStateAxisB(ISensorServiceStateMachine stateMachine, MeasuringUnit movableMU, MeasuringUnit stationaryMU,
            DeviceValue fromMovable, DeviceValue fromStationary) {
        super(stateMachine, TAG, movableMU, stationaryMU, fromMovable,
                new DeviceValue(-TO_ANGLE, MOVABLE_TO_Y1, MOVABLE_TO_Y2),
                fromStationary, new DeviceValue(TO_ANGLE, STATIONARY_TO_Y1, STATIONARY_TO_Y2),
                STATE_TIME);
    }

    @Override
    public void onEnterState() {
        // Queue the first interval which updates the state to the next one.
        getStateMachine().queueTimer(UPDATE_INTERVAL_MS);
    }

    /**
     * Removes the timer queued in onEnterState.
     */
    @Override
    public void onExitState() {
        getStateMachine().removeTimer();
    }
}
