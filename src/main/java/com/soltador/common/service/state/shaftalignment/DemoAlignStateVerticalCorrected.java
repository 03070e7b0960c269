package com.soltador.common.service.state.shaftalignment;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.DeviceValue;
import com.soltador.common.service.state.ISensorServiceStateMachine;

/**
 * A state where the movable measuring unit is simulated to run to it's vertical position. This is
 * used for demonstration/test mode.
 */
public class DemoAlignStateVerticalCorrected extends DemoCalibrationState {
    private static final String TAG = DemoAlignStateVerticalCorrected.class.getSimpleName();
    /**
     * π/2, about 1.5708 rad. It is negated to -1.5708 for the movable unit and kept positive for
     * the stationary one.
     */
    private static final double TO_ANGLE = Math.toRadians(90);
    private static final double MOVABLE_TO_Y1 = 31580;
    private static final double MOVABLE_TO_Y2 = 29232;
    private static final double STATIONARY_TO_Y1 = 29047;
    private static final double STATIONARY_TO_Y2 = 33092;

    private static final int UPDATE_INTERVAL_MS = 100;

    /**
     * Constructs a new state, with the information needed to create the actual demo values.
     *
     * @param stateMachine the state machine that controls this state
     * @param movableMU the movable measuring unit part of this demo
     * @param stationaryMU the stationary measuring unit part of this demo
     * @param maxAngle not used
     */
    public DemoAlignStateVerticalCorrected(ISensorServiceStateMachine stateMachine, MeasuringUnit movableMU, MeasuringUnit stationaryMU, double maxAngle) {
        // Start and target readings repeat the same constants, so each unit starts and ends on
        // identical values. The maxAngle parameter is never read. The final argument 5000 matches
        // DemoAlignStateVertical.
        super(stateMachine, TAG, movableMU, stationaryMU,
                new DeviceValue(-TO_ANGLE, MOVABLE_TO_Y1, MOVABLE_TO_Y2),
                new DeviceValue(-TO_ANGLE, MOVABLE_TO_Y1, MOVABLE_TO_Y2),
                new DeviceValue(TO_ANGLE, STATIONARY_TO_Y1, STATIONARY_TO_Y2),
                new DeviceValue(TO_ANGLE, STATIONARY_TO_Y1, STATIONARY_TO_Y2),
                5000);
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
