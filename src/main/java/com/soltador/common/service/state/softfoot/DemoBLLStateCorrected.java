package com.soltador.common.service.state.softfoot;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.DeviceValue;
import com.soltador.common.service.state.ISensorServiceStateMachine;

/**
 * A soft foot state where the back left foot, left side of the movable machine is simulated tightened again after shimming, leaving only a small residual shift. The units stay
 * at the 12 o'clock position and only the detector readings of the movable unit run to their new
 * values. This is used for demonstration/test mode.
 */
public class DemoBLLStateCorrected extends DemoCalibrationState {
    private static final String TAG = DemoBLLStateCorrected.class.getSimpleName();
    /**
     * π/2, the 12 o'clock position. It is negated for the movable unit and kept positive for the
     * stationary one, as in DemoTwelveState.
     */
    private static final double TO_ANGLE = Math.toRadians(90);
    private static final double MOVABLE_TO_Y1 = 32636;
    private static final double MOVABLE_TO_Y2 = 30706;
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
    public DemoBLLStateCorrected(ISensorServiceStateMachine stateMachine, MeasuringUnit movableMU, MeasuringUnit stationaryMU,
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
