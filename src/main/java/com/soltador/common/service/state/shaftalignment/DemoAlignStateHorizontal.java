package com.soltador.common.service.state.shaftalignment;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.DeviceValue;
import com.soltador.common.service.state.ISensorServiceStateMachine;

/**
 * A state where the movable measuring unit is simulated to run to it's horizontal position. This is
 * used for demonstration/test mode.
 */
public class DemoAlignStateHorizontal extends DemoCalibrationState {
    private static final String TAG = DemoAlignStateHorizontal.class.getSimpleName();
    /**
     * Target angle in radians: Math.toRadians(180) is π, about 3.1416.
     */
    private static final double TO_ANGLE = Math.toRadians(180);
    /**
     * Same target readings as DemoAlignStateVertical and DemoAlignStateHorizontalNine.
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
    public DemoAlignStateHorizontal(ISensorServiceStateMachine stateMachine, MeasuringUnit movableMU, MeasuringUnit stationaryMU,
            DeviceValue fromMovable, DeviceValue fromStationary) {
        // Start readings come from the caller and only the targets are fixed here. Unlike the
        // sibling states, the movable target gets +TO_ANGLE and the stationary target gets
        // -TO_ANGLE.
        super(stateMachine, TAG, movableMU, stationaryMU, fromMovable,
                new DeviceValue(TO_ANGLE, MOVABLE_TO_Y1, MOVABLE_TO_Y2),
                fromStationary, new DeviceValue(-TO_ANGLE, STATIONARY_TO_Y1, STATIONARY_TO_Y2),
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
