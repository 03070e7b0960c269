package com.soltador.common.service.state.shaftalignment;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.DeviceValue;
import com.soltador.common.service.state.ISensorServiceStateMachine;

/**
 * A state where the movable measuring unit is simulated to run to it's horizontal position. This is
 * used for demonstration/test mode.
 */
public class DemoAlignStateHorizontalCorrected extends DemoCalibrationState {
    private static final String TAG = DemoAlignStateHorizontalCorrected.class.getSimpleName();
    /**
     * Math.toRadians(0) is 0.0, so the -TO_ANGLE below gives -0.0, which still equals 0.0 under
     * ==.
     */
    private static final double TO_ANGLE = Math.toRadians(0);
    private static final double MOVABLE_TO_Y1 = 32610;
    private static final double MOVABLE_TO_Y2 = 30730;
    private static final double STATIONARY_TO_Y1 = 29327;
    private static final double STATIONARY_TO_Y2 = 33515;

    private static final int UPDATE_INTERVAL_MS = 100;

    /**
     * Constructs a new state, with the information needed to create the actual demo values.
     *
     * @param stateMachine the state machine that controls this state
     * @param movableMU the movable measuring unit part of this demo
     * @param stationaryMU the stationary measuring unit part of this demo
     * @param maxAngle not used
     */
    public DemoAlignStateHorizontalCorrected(ISensorServiceStateMachine stateMachine, MeasuringUnit movableMU, MeasuringUnit stationaryMU,
                                             double maxAngle) {
        // Start and target readings are built from the same constants, so each unit starts and
        // ends on identical values. No start readings are taken from the caller, and maxAngle is
        // never read.
        super(stateMachine, TAG, movableMU, stationaryMU,
                new DeviceValue(-TO_ANGLE, MOVABLE_TO_Y1, MOVABLE_TO_Y2),
                new DeviceValue(-TO_ANGLE, MOVABLE_TO_Y1, MOVABLE_TO_Y2),
                new DeviceValue(TO_ANGLE, STATIONARY_TO_Y1, STATIONARY_TO_Y2),
                new DeviceValue(TO_ANGLE, STATIONARY_TO_Y1, STATIONARY_TO_Y2),
                3000);
    }

    @Override
    public void onEnterState() {
        // Queue the first interval which updates the state to the next one.
        getStateMachine().queueTimer(UPDATE_INTERVAL_MS);
    }

    /**
     * Pairs with onEnterState: every entry queues a timer and every exit removes it.
     */
    @Override
    public void onExitState() {
        getStateMachine().removeTimer();
    }
}
