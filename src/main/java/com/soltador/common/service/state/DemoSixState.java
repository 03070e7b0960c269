/*
 * Demo calibration step with fixed targets: DemoCalibrationState receives the caller's start
 * points, target DeviceValues built here and a 2000 ms state time. Entering queues a 100 ms timer
 * and leaving removes it; what happens on each tick is left to the base class.
 */
package com.soltador.common.service.state;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.math.FloatMath;

public class DemoSixState extends DemoCalibrationState {

    private static final String TAG = DemoSixState.class.getSimpleName();

    /**
     * Negative half pi in radians; the movable target uses its negation, +π/2, and the stationary
     * target uses it as is, -π/2.
     */
    private static final double TO_ANGLE = -FloatMath.HALF_PI;

    /**
     * Second and third components of the movable target DeviceValue; the stationary pair below
     * fills the same slots of its target.
     */
    private static final double MOVABLE_TO_Y1 = 32520;
    private static final double MOVABLE_TO_Y2 = 30932;
    private static final double STATIONARY_TO_Y1 = 28047;
    private static final double STATIONARY_TO_Y2 = 34902;

    /**
     * Length passed to the base class; at the 100 ms interval below it spans 2000 / 100 = 20
     * intervals.
     */
    private static final int STATE_TIME = 2000;
    private static final int UPDATE_INTERVAL_MS = 100;

    /**
     * Constructor
     *
     * @param stateMachine        instance handling the current state machine
     * @param movable
     * @param stationary
     * @param adjacencyFixedPoint
     * @param oppositeFixedPoint
     */
    public DemoSixState(ISensorServiceStateMachine stateMachine,
                        MeasuringUnit movable,
                        MeasuringUnit stationary,
                        DeviceValue adjacencyFixedPoint,
                        DeviceValue oppositeFixedPoint) {
        super(stateMachine,
                TAG,
                movable,
                stationary,
                adjacencyFixedPoint,
                new DeviceValue(-TO_ANGLE, MOVABLE_TO_Y1, MOVABLE_TO_Y2),
                oppositeFixedPoint,
                new DeviceValue(TO_ANGLE, STATIONARY_TO_Y1, STATIONARY_TO_Y2),
                STATE_TIME);
    }

    @Override
    public void onEnterState() {
        getStateMachine().queueTimer(UPDATE_INTERVAL_MS);
    }

    @Override
    public void onExitState() {
        getStateMachine().removeTimer();
    }
}
