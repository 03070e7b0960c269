package com.soltador.calculation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltador.calculation.calibration.AccelerometerCalibrator;
import com.soltador.calculation.calibration.PsdData;
import com.soltador.calculation.calibration.ShaftLaserCalibrator;
import com.soltador.common.measurement.helper.DeviceDistanceHelper;
import com.soltador.common.measurement.helper.DeviceRotationHelper;
import com.soltador.common.service.DeviceType;
import com.soltador.train.measurement.MachineTrainMeasurementManager;
import com.soltador.train.objects.MachineComponent;
import com.soltador.train.objects.MachineCoupling;
import com.soltador.train.objects.MachineTrain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The three-position measurement of a three-component train through MachineTrainMeasurementManager:
 * unit values (detector Y1/Y2 and accelerometer) go through the calibrators, the filters and
 * ShaftCalculationAdv into TrainCalculation. The misalignment and readings are the ones worked
 * out in TrainCalculationTest (coupling 0: h 0.2 mm / 1 mm/m, v -0.1 mm / -0.5 mm/m; coupling 1:
 * h -0.3 mm / 0.4 mm/m, v 0.15 mm / 0.8 mm/m). Layout along the train: component 0 feet at 0 and
 * 0.4, coupling 0 at 0.6, component 1 feet at 0.9 and 1.4, coupling 1 at 1.6, component 2 feet at
 * 1.85 and 2.35.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TrainMeasurementTest {

    private static final double EPS = 1e-8;
    private static final double HALF_PI = Math.PI / 2;

    /**
     * Detector calibration with Ks = 10 mm: a reading of y meters is q = (y1 - y2) / (y1 + y2) = 100 y.
     */
    private static PsdData psdData() {
        PsdData data = new PsdData();
        data.setTimestamp(5000);
        for (int i = 0; i < 9; i++) {
            double ref = -2 + 0.5 * i;
            data.getRefValues()[i] = (float) ref;
            data.getRawValuesY1()[i] = (float) (30000 * (1 + ref / 10));
            data.getRawValuesY2()[i] = (float) (30000 * (1 - ref / 10));
        }
        return data;
    }

    private static void position(MachineTrainMeasurementManager manager, double roll, double s, double m) throws Exception {
        DeviceDistanceHelper stationary = manager.getDeviceDistanceHelper(DeviceType.STATIONARY);
        DeviceDistanceHelper movable = manager.getDeviceDistanceHelper(DeviceType.MOVABLE);
        DeviceRotationHelper stationaryRotation = manager.getDeviceRotationHelper(DeviceType.STATIONARY);
        DeviceRotationHelper movableRotation = manager.getDeviceRotationHelper(DeviceType.MOVABLE);
        // One second of samples (12) fills the measurement filters.
        for (int i = 0; i < 12; i++) {
            stationary.onPhotoDiodeValue(DeviceType.STATIONARY, 30000 * (1 + 100 * s), 30000 * (1 - 100 * s), 40);
            movable.onPhotoDiodeValue(DeviceType.MOVABLE, 30000 * (1 + 100 * m), 30000 * (1 - 100 * m), 40);
            // The stationary unit faces the other way: its x axis is mirrored.
            stationaryRotation.onAccelerometerValue(Math.sin(roll), Math.cos(roll), 0);
            movableRotation.onAccelerometerValue(-Math.sin(roll), Math.cos(roll), 0);
        }
        assertTrue(manager.saveMeasuredValues());
    }

    @Test
    public void threePositionsPerCouplingGiveOffsetsAnglesAndFeet() throws Exception {
        MachineTrain train = MachineTrain.getInstance();
        train.addComponent(new MachineComponent(0, 0.4, 0.2));
        train.addComponent(new MachineComponent(0.3, 0.5, 0.2));
        train.addComponent(new MachineComponent(0.25, 0.5, 0));
        train.addCoupling(new MachineCoupling(0.1, 0.15));
        train.addCoupling(new MachineCoupling(0.12, 0.1));

        MachineTrainMeasurementManager manager = new MachineTrainMeasurementManager(RuntimeEnvironment.getApplication());
        manager.applyMachineSettings(train);
        for (DeviceType type : DeviceType.values()) {
            manager.getDeviceDistanceHelper(type).setCalibrator(new ShaftLaserCalibrator(psdData(), "1.2.0"));
            manager.getDeviceRotationHelper(type).setCalibrator(new AccelerometerCalibrator());
        }

        // Coupling 0 at 9, 12 and 3 o'clock.
        manager.startMeasuring(true);
        position(manager, HALF_PI, 0.000409, -0.000659);
        position(manager, 0, 0.0004545, -0.0004795);
        position(manager, -HALF_PI, 0.000591, 0.000059);

        ICalculation calculation = manager.getCalculations();
        assertEquals(0.0002, calculation.getHorizontalOffset(), EPS);
        assertEquals(0.001, calculation.getHorizontalRatio(), EPS);
        assertEquals(-0.0001, calculation.getVerticalOffset(), EPS);
        assertEquals(-0.0005, calculation.getVerticalRatio(), EPS);
        // Front foot of component 1 is 0.3 behind the coupling: 0.0002 + 0.001 * 0.3 = 0.0005,
        // -0.0001 - 0.0005 * 0.3 = -0.00025; the train puts the same numbers at that foot.
        assertEquals(0.0005, calculation.getFrontFootMove(), EPS);
        assertEquals(-0.00025, calculation.getFrontFootShims(), EPS);
        TrainComponent component1 = manager.getTrainCalculation().getComponent(1);
        assertEquals(0.0005, component1.getFoot1().getX(), EPS);
        assertEquals(-0.0005, component1.getFoot2().getY(), EPS);

        // Coupling 1, measured the other way round (3, 12, 9 o'clock).
        manager.startMeasuring(true);
        assertEquals(1, manager.getCurrentCoupling());
        position(manager, -HALF_PI, -0.0003516, -0.0002564);
        position(manager, 0, 0.0000468, 0.0002372);
        position(manager, HALF_PI, 0.0003516, 0.0002564);

        assertEquals(-0.0003, calculation.getHorizontalOffset(), EPS);
        assertEquals(0.0004, calculation.getHorizontalRatio(), EPS);
        assertEquals(0.00015, calculation.getVerticalOffset(), EPS);
        assertEquals(0.0008, calculation.getVerticalRatio(), EPS);
        // Component 1's line at coupling 1 (z 1.6): h 0.0002 + 0.001 = 0.0012, v -0.0001 - 0.0005 = -0.0006.
        // Component 2 feet 0.25 and 0.75 behind coupling 1:
        // h 0.0012 + 0.001 * 0.25 - 0.0003 + 0.0004 * 0.25 = 0.00125,
        //   0.0012 + 0.001 * 0.75 - 0.0003 + 0.0004 * 0.75 = 0.00195
        // v -0.0006 - 0.0005 * 0.25 + 0.00015 + 0.0008 * 0.25 = -0.000375,
        //   -0.0006 - 0.0005 * 0.75 + 0.00015 + 0.0008 * 0.75 = -0.000225
        TrainComponent component2 = manager.getTrainCalculation().getComponent(2);
        assertEquals(0.00125, component2.getFoot1().getX(), EPS);
        assertEquals(0.00195, component2.getFoot2().getX(), EPS);
        assertEquals(-0.000375, component2.getFoot1().getY(), EPS);
        assertEquals(-0.000225, component2.getFoot2().getY(), EPS);
    }
}
