package com.soltador.common.service.state.shaftalignment;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.DeviceValue;
import com.soltador.common.service.state.ISensorServiceStateMachine;

/**
 * A state where the movable measuring unit is simulated to run to it's next position. This is
 * used for demonstration/test mode.
 */
public class DemoThreeState extends DemoCalibrationState {
    private static final String TAG = DemoThreeState.class.getSimpleName();
    /**
     * π radians, about 3.1416. The movable target gets -3.1416 and the stationary target gets
     * +3.1416.
     */
    private static final double TO_ANGLE = Math.toRadians(180);
    /**
     * Same targets as DemoAlignStateHorizontalRotation, which passes 3000 instead of 2000 as the
     * final argument.
     */
    private static final double MOVABLE_TO_Y1 = 32329;
    private static final double MOVABLE_TO_Y2 = 31900;
    private static final double STATIONARY_TO_Y1 = 28547;
    private static final double STATIONARY_TO_Y2 = 33002;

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
    public DemoThreeState(ISensorServiceStateMachine stateMachine, MeasuringUnit movableMU, MeasuringUnit stationaryMU,
                          DeviceValue fromMovable, DeviceValue fromStationary) {
        // Start readings come from the caller. The 2000 here equals STATE_TIME in DemoNineState
        // and DemoTwelveState.
        super(stateMachine, TAG, movableMU, stationaryMU, fromMovable,
                new DeviceValue(-TO_ANGLE, MOVABLE_TO_Y1, MOVABLE_TO_Y2),
                fromStationary, new DeviceValue(TO_ANGLE, STATIONARY_TO_Y1, STATIONARY_TO_Y2),
                2000);
    }

    @Override
    public void onEnterState() {
        // Queue the first interval which updates the state to the next one.
        getStateMachine().queueTimer(UPDATE_INTERVAL_MS);
    }

    /**
     * Removes the timer queued in onEnterState, pairing each entry with one removal.
     */
    @Override
    public void onExitState() {
        getStateMachine().removeTimer();
    }
}
