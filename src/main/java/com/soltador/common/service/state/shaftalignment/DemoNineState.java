package com.soltador.common.service.state.shaftalignment;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.DeviceValue;
import com.soltador.common.service.state.ISensorServiceStateMachine;

/**
 * A state where the movable measuring unit is simulated to run to it's next position. This is
 * used for demonstration/test mode.
 */
public class DemoNineState extends DemoCalibrationState {
    private static final String TAG = DemoNineState.class.getSimpleName();
    /**
     * Written as a plain 0.0 rather than through Math.toRadians. The movable target's -TO_ANGLE
     * makes it -0.0.
     */
    private static final double TO_ANGLE = 0.0;
    /**
     * These target readings appear in no other state here.
     */
    private static final double MOVABLE_TO_Y1 = 32345;
    private static final double MOVABLE_TO_Y2 = 29000;
    private static final double STATIONARY_TO_Y1 = 29406;
    private static final double STATIONARY_TO_Y2 = 33000;

    /**
     * Passed as the final constructor argument. It is the same 2000 that DemoThreeState passes as
     * a literal.
     */
    private static final int STATE_TIME = 2000;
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
    public DemoNineState(ISensorServiceStateMachine stateMachine, MeasuringUnit movableMU, MeasuringUnit stationaryMU,
                         DeviceValue fromMovable, DeviceValue fromStationary) {
        // Start readings come from the caller and only the targets are fixed here.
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
