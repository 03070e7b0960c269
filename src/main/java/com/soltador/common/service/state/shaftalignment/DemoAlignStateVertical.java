package com.soltador.common.service.state.shaftalignment;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.DeviceValue;
import com.soltador.common.service.state.ISensorServiceStateMachine;

/**
 * A state where the movable measuring unit is simulated to run to it's vertical position. This is
 * used for demonstration/test mode.
 */
public class DemoAlignStateVertical extends DemoCalibrationState {
    private static final String TAG = DemoAlignStateVertical.class.getSimpleName();
    /**
     * π/2, about 1.5708 rad. The movable target gets -1.5708 and the stationary target gets
     * +1.5708.
     */
    private static final double TO_ANGLE = Math.toRadians(90);
    /**
     * Same target readings as DemoAlignStateHorizontal and DemoAlignStateHorizontalNine; only the
     * angle differs.
     */
    private static final double MOVABLE_TO_Y1 = 32590;
    private static final double MOVABLE_TO_Y2 = 30670;
    private static final double STATIONARY_TO_Y1 = 29397;
    private static final double STATIONARY_TO_Y2 = 33515;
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
    public DemoAlignStateVertical(ISensorServiceStateMachine stateMachine, MeasuringUnit movableMU, MeasuringUnit stationaryMU,
                                  DeviceValue fromMovable, DeviceValue fromStationary) {
        // Start readings come from the caller. The final argument 5000 is larger than the 3000 of
        // the horizontal states and the 2000 of DemoNineState, DemoThreeState and DemoTwelveState.
        super(stateMachine, TAG, movableMU, stationaryMU, fromMovable,
                new DeviceValue(-TO_ANGLE, MOVABLE_TO_Y1, MOVABLE_TO_Y2),
                fromStationary, new DeviceValue(TO_ANGLE, STATIONARY_TO_Y1, STATIONARY_TO_Y2),
                5000);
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
