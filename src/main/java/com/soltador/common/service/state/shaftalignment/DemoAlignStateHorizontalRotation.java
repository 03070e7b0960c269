package com.soltador.common.service.state.shaftalignment;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.DeviceValue;
import com.soltador.common.service.state.ISensorServiceStateMachine;

/**
 * A state where the movable measuring unit is simulated to run to it's horizontal position. This is
 * used for demonstration/test mode.
 */
public class DemoAlignStateHorizontalRotation extends DemoCalibrationState {
    private static final String TAG = DemoAlignStateHorizontalRotation.class.getSimpleName();
    /**
     * π radians, about 3.1416. The movable target negates it to about -3.1416, while the
     * stationary target keeps +3.1416.
     */
    private static final double TO_ANGLE = Math.toRadians(180);
    /**
     * Same target readings as DemoThreeState and DemoAlignStateHorizontalRotationNine.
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
    public DemoAlignStateHorizontalRotation(ISensorServiceStateMachine stateMachine, MeasuringUnit movableMU, MeasuringUnit stationaryMU,
            DeviceValue fromMovable, DeviceValue fromStationary) {
        // Targets match DemoThreeState exactly; only the final argument differs, 3000 here against
        // 2000 there. Start readings come from the caller.
        super(stateMachine, TAG, movableMU, stationaryMU, fromMovable,
                new DeviceValue(-TO_ANGLE, MOVABLE_TO_Y1, MOVABLE_TO_Y2),
                fromStationary, new DeviceValue(TO_ANGLE, STATIONARY_TO_Y1, STATIONARY_TO_Y2),
                3000);
    }

    @Override
    public void onEnterState() {
        // Queue the first interval which updates the state to the next one.
        getStateMachine().queueTimer(UPDATE_INTERVAL_MS);
    }

    /**
     * Removes the timer queued in onEnterState, pairing every entry with one removal.
     */
    @Override
    public void onExitState() {
        getStateMachine().removeTimer();
    }
}
