package com.soltador.common.service.state.shaftalignment;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.DeviceValue;
import com.soltador.common.service.state.ISensorServiceStateMachine;

/**
 * A state where the movable measuring unit is simulated to run to it's next position. This is
 * used for demonstration/test mode.
 */
public class DemoNineStateCorrected extends DemoCalibrationState {
    private static final String TAG = DemoNineStateCorrected.class.getSimpleName();
    /**
     * Plain 0.0. The movable target's -TO_ANGLE makes it -0.0, which equals 0.0 under ==.
     */
    private static final double TO_ANGLE = 0.0;
    /**
     * Same target readings as DemoAlignStateHorizontalCorrected, DemoThreeStateCorrected and
     * DemoTwelveStateCorrected; only the angle changes.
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
    public DemoNineStateCorrected(ISensorServiceStateMachine stateMachine, MeasuringUnit movableMU, MeasuringUnit stationaryMU,
                                  DeviceValue fromMovable, DeviceValue fromStationary) {
        // Unlike DemoAlignStateHorizontalCorrected, start readings come from the caller, so start
        // and target can differ.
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
