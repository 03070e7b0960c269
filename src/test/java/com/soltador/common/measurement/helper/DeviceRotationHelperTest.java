package com.soltador.common.measurement.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltador.calculation.calibration.AccelerometerCalibrator;
import com.soltador.calculation.calibration.AccelerometerData;
import com.soltador.common.measurement.listener.IDeviceRotationListener;
import com.soltador.common.measurement.listener.IToleranceLimitListener;
import com.soltador.common.measurement.listener.IToleranceLimitListener.ToleranceState;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.FreeMeasuringState;
import com.soltador.common.service.DeviceType;
import com.soltador.math.FloatMath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Roll from the accelerometer and its tolerance against the state's target: the rules the
 * Record button and the turn arrows follow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceRotationHelperTest {

    /** Six calibration poses as the Demo units report them; the stationary unit faces the other way. */
    private static AccelerometerCalibrator calibrator(float sign) {
        AccelerometerData data = new AccelerometerData();
        float[] x = {0, 0, -sign, 0, sign, 0};
        float[] y = {0, sign, 0, -sign, 0, 0};
        float[] z = {-1, 0, 0, 0, 0, 1};
        System.arraycopy(x, 0, data.getxValues(), 0, 6);
        System.arraycopy(y, 0, data.getyValues(), 0, 6);
        System.arraycopy(z, 0, data.getzValues(), 0, 6);
        return new AccelerometerCalibrator(data);
    }

    /** Feeds a second of values of a unit turned to the Demo angle. */
    private static void turn(DeviceRotationHelper helper, double angle) throws Exception {
        for (int i = 0; i < 12; i++) {
            helper.onAccelerometerValue(-Math.cos(angle), -Math.sin(angle), 0);
        }
    }

    @Test
    public void bothUnitsGiveTheSameRollAtNineTwelveAndThreeOClock() throws Exception {
        DeviceRotationHelper movable = new DeviceRotationHelper(DeviceType.MOVABLE, false);
        movable.setCalibrator(calibrator(1));
        DeviceRotationHelper stationary = new DeviceRotationHelper(DeviceType.STATIONARY, false);
        stationary.setCalibrator(calibrator(-1));

        // The Demo turns the movable unit to 0, -PI/2, -PI and the stationary unit the other way
        double[] movableAngles = {0, -Math.PI / 2, -Math.PI};
        float[] rolls = {FloatMath.HALF_PI, 0, -FloatMath.HALF_PI};
        for (int i = 0; i < 3; i++) {
            turn(movable, movableAngles[i]);
            turn(stationary, -movableAngles[i]);
            assertEquals(rolls[i], movable.getMeasuredRoll(), 1e-3);
            assertEquals(rolls[i], stationary.getMeasuredRoll(), 1e-3);
        }
    }

    @Test
    public void toleranceFollowsTheDistanceFromTheTargetRollAndNoValuesGiveNaN() throws Exception {
        DeviceRotationHelper helper = new DeviceRotationHelper(DeviceType.MOVABLE, false);
        helper.setCalibrator(calibrator(1));
        List<ToleranceState> states = new ArrayList<>();
        List<Float> feedback = new ArrayList<>();
        helper.addToleranceListener(new IToleranceLimitListener() {
            @Override public void onToleranceLimitReached(Class source, DeviceType type, ToleranceState state) {
                assertEquals(DeviceRotationHelper.class, source);
                states.add(state);
            }
            @Override public void onMeasurementComplete() { }
        });
        helper.addRotationListener(new IDeviceRotationListener() {
            @Override public void onRotationMeasurementValue(DeviceType type, float roll, float pitch) { }
            @Override public void onRotationFeedbackValue(DeviceType type, float roll, float pitch) { feedback.add(roll); }
            @Override public void onMeasurementComplete() { }
        });
        BaseStateMachine machine = new BaseStateMachine();
        machine.addListener(helper);
        // Position 1 at 9 o'clock (+PI/2)
        machine.setState(new FreeMeasuringState(machine, 2, null, FloatMath.HALF_PI, 0, "", 0));

        turn(helper, 0);                 // at 9 o'clock
        helper.reapplyMeasuredValues();
        turn(helper, -0.5);              // 0.5 rad short of it
        helper.reapplyMeasuredValues();
        turn(helper, -Math.PI / 2);      // at 12 o'clock, 90 degrees off
        helper.reapplyMeasuredValues();
        turn(helper, Math.PI / 2);       // at 6 o'clock from the other side
        helper.reapplyMeasuredValues();
        assertEquals(List.of(ToleranceState.EXCELLENT, ToleranceState.ACCEPTABLE_NEG,
                ToleranceState.WRONG_NEG, ToleranceState.WRONG_POS), states);
        assertEquals(FloatMath.PI, Math.abs(feedback.get(feedback.size() - 1)), 1e-3);

        // The third position takes any roll inside the window its state was given
        DeviceRotationHelper.setUseThirdStateException();
        FreeMeasuringState third = new FreeMeasuringState(machine, 4, null, -FloatMath.HALF_PI, 0, "", 0);
        third.setPreviousMeasurements(new float[] {FloatMath.HALF_PI, 0});
        third.setAcceptableDeviance(1.9f);
        machine.setState(third);
        turn(helper, -Math.PI + 1.0);    // 1 rad short of 3 o'clock
        helper.reapplyMeasuredValues();
        assertEquals(ToleranceState.EXCELLENT, states.get(states.size() - 1));

        // Without values for more than half a second the feedback is NaN
        Thread.sleep(600);
        helper.reapplyMeasuredValues();
        assertTrue(Float.isNaN(feedback.get(feedback.size() - 1)));
    }
}
