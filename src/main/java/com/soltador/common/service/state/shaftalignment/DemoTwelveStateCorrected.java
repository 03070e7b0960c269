package com.soltador.common.service.state.shaftalignment;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.DeviceValue;
import com.soltador.common.service.state.ISensorServiceStateMachine;

/**
 * A state where the movable measuring unit is simulated to run to it's next position. This is
 * used for demonstration/test mode.
 */
public class DemoTwelveStateCorrected extends DemoCalibrationState {
    private static final String TAG = DemoTwelveStateCorrected.class.getSimpleName();
    /**
     * π/2, about 1.5708 rad. It is negated for the movable target and kept positive for the
     * stationary one.
     */
    private static final double TO_ANGLE = Math.toRadians(90);
    /**
     * Same readings as the other Corrected states; only the angle changes, π/2 here.
     */
    private static final double MOVABLE_TO_Y1 = 32610;
    private static final double MOVABLE_TO_Y2 = 30730;
    private static final double STATIONARY_TO_Y1 = 29327;
    private static final double STATIONARY_TO_Y2 = 33515;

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
    public DemoTwelveStateCorrected(ISensorServiceStateMachine stateMachine, MeasuringUnit movableMU, MeasuringUnit stationaryMU,
                                    DeviceValue fromMovable, DeviceValue fromStationary) {
        // Start readings come from the caller. This differs from DemoAlignStateVerticalCorrected,
        // which shares this angle but fixes start equal to target.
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
     * Removes the timer queued in onEnterState, pairing each entry with one removal.
     */
    @Override
    public void onExitState() {
        getStateMachine().removeTimer();
    }
}
