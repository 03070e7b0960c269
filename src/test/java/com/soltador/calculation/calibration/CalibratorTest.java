package com.soltador.calculation.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The calibrators turn raw unit values into calibrated ones as the calibration data says.
 */
public class CalibratorTest {

    /**
     * Nine reference points -2..2 mm. The detector ratio q = (y1 - y2) / (y1 + y2) is
     * ref / 10 + shift, with y1 + y2 = 60000, so the fitted Ks is 10 mm.
     */
    private static PsdData psdData(double shift) {
        PsdData data = new PsdData();
        data.setTimestamp(5000);
        for (int i = 0; i < 9; i++) {
            double ref = -2 + 0.5 * i;
            double q = ref / 10 + shift;
            data.getRefValues()[i] = (float) ref;
            data.getRawValuesY1()[i] = (float) (30000 * (1 + q));
            data.getRawValuesY2()[i] = (float) (30000 * (1 - q));
        }
        return data;
    }

    /**
     * A TKSA 71 record as the unit sends it (216 bytes, little-endian): version, timestamps and
     * checksum, then the accelerometer timestamp and 6 x, 6 y, 6 z at 28, the PSD timestamp at 100
     * and 9 ref, 9 Y1, 9 Y2 floats at 108. The accelerometer read raw = scale * g + bias with scale
     * (1.1, 0.9, 1.05) and bias (0.02, -0.03, 0.01) in the six poses the calibrator expects; the
     * PSD part is psdData(0).
     */
    private static Tksa71CalibrationData tksa71Record() {
        double[][] poses = {{0, 0, -1}, {0, 1, 0}, {-1, 0, 0}, {0, -1, 0}, {1, 0, 0}, {0, 0, 1}};
        ByteBuffer buffer = ByteBuffer.allocate(216).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(0, 3).putInt(4, 4000).putInt(8, 4100).putInt(20, 4200).putInt(24, 4300);
        for (int i = 0; i < 6; i++) {
            buffer.putFloat(28 + 4 * i, (float) (1.1 * poses[i][0] + 0.02));
            buffer.putFloat(52 + 4 * i, (float) (0.9 * poses[i][1] - 0.03));
            buffer.putFloat(76 + 4 * i, (float) (1.05 * poses[i][2] + 0.01));
        }
        PsdData psd = psdData(0);
        buffer.putInt(100, 5000);
        for (int i = 0; i < 9; i++) {
            buffer.putFloat(108 + 4 * i, psd.getRefValues()[i]);
            buffer.putFloat(144 + 4 * i, psd.getRawValuesY1()[i]);
            buffer.putFloat(180 + 4 * i, psd.getRawValuesY2()[i]);
        }
        return new Tksa71CalibrationData(buffer.array());
    }

    @Test
    public void shaftLaserUsesKsAndTheMiddlePointAsZero() {
        // Shift 0.01: the middle point (ref 0) reads q = 0.01, so zero offset = 10 * 0.01 = 0.1 mm.
        // y1 = 31800, y2 = 28200: q = 3600 / 60000 = 0.06 -> 10 * 0.06 - 0.1 = 0.5 mm.
        ShaftLaserCalibrator calibrator = new ShaftLaserCalibrator(psdData(0.01), "1.2.0");
        assertTrue(calibrator.isCalibrationValid());
        assertEquals(0.5, calibrator.calibratedValue(new ShaftlaserDetectorValue(31800, 28200, 0)), 1e-4);

        // Firmware before 1.0.0 flips Ks: -10 * 0.06 + 0.1 = -0.5 mm.
        ShaftLaserCalibrator old = new ShaftLaserCalibrator(psdData(0.01), "0.9.1");
        assertEquals(-0.5, old.calibratedValue(new ShaftlaserDetectorValue(31800, 28200, 0)), 1e-4);

        // Readings outside the detector's range give no value: a channel under 240, a sum under 35000.
        assertTrue(Double.isNaN(calibrator.calibratedValue(new ShaftlaserDetectorValue(200, 40000, 0))));
        assertTrue(Double.isNaN(calibrator.calibratedValue(new ShaftlaserDetectorValue(17000, 17000, 0))));

        // An old timestamp means never calibrated.
        PsdData uncalibrated = psdData(0);
        uncalibrated.setTimestamp(1000);
        assertFalse(new ShaftLaserCalibrator(uncalibrated, null).isCalibrationValid());
    }

    @Test
    public void tksa71ScalesByAmplificationAndCorrectsByItsTable() {
        Tksa71Calibrator calibrator = new Tksa71Calibrator((PsdData) tksa71Record().getAlignmentData(), "1.2.0");
        // y1 = 30300, y2 = 29700: q = 0.01, times Ks 10 and, at amp 10, -0.0005969924106 * 10 + 1.012507757
        // = 1.006537833 gives 0.1006537833. The table maps raw 0..0.10069 to 0..0.10001:
        // 0.1006537833 / 0.10069 * 0.10001 = 0.0999740.
        assertEquals(0.0999740, calibrator.calibratedValue(new ShaftlaserDetectorValue(30300, 29700, 10)), 1e-6);
        assertEquals(-0.0999740, calibrator.calibratedValue(new ShaftlaserDetectorValue(29700, 30300, 10)), 1e-6);
        // Amp 100: 2.05167941 / (0.01 + 2.035173767) * 1.00439577805037 * 10 * 0.02 = 0.2015181; between
        // raw 0.20141 and 0.299382 -> 0.20001 + (0.2015181 - 0.20141) / 0.097972 * 0.09998 = 0.2001204.
        assertEquals(0.2001204, calibrator.calibratedValue(new ShaftlaserDetectorValue(30600, 29400, 100)), 1e-6);
        // Amp 2000 and more is out of range.
        assertTrue(Double.isNaN(calibrator.calibratedValue(new ShaftlaserDetectorValue(30300, 29700, 2000))));
    }

    @Test
    public void accelerometerFitRemovesScaleAndBias() {
        // The record's six poses (see tksa71Record) fit the map back from raw to g.
        AccelerometerCalibrator calibrator = new AccelerometerCalibrator(tksa71Record().getAccelerometerData());

        // g = (0.6, 0.8, 0) reads (0.68, 0.69, 0.01).
        AccelerometerCalibrator.CalibratedData value = calibrator.calibratedValue(0.68, 0.69, 0.01, null);
        assertEquals(0.6, value.getX(), 1e-6);
        assertEquals(0.8, value.getY(), 1e-6);
        assertEquals(0.0, value.getZ(), 1e-6);

        // Without calibration data the value passes unchanged.
        value = new AccelerometerCalibrator().calibratedValue(0.68, 0.69, 0.01, null);
        assertEquals(0.68, value.getX(), 0);
    }

    @Test
    public void proximityPolynomialsMapRawToReference() {
        // Eleven reference points 0..10 mm; channel A reads 1 + ref, channel B 2 + ref / 2.
        ProximityData data = new ProximityData();
        data.setTimestamp(5000);
        for (int i = 0; i < 11; i++) {
            data.getRefValues()[i] = i;
            data.getRawValuesA()[i] = 1f + i;
            data.getRawValuesB()[i] = 2f + i * 0.5f;
        }
        ProximityCalibrator calibrator = new ProximityCalibrator(data);
        assertTrue(calibrator.isCalibrationValid());

        // A 4.5 -> 4.5 - 1 = 3.5 mm; B 4 -> (4 - 2) * 2 = 4 mm.
        ProximityCalibrator.CalibratedData value = calibrator.calibratedValue(4.5f, 4.0f, null);
        assertEquals(3.5, value.getA(), 1e-4);
        assertEquals(4.0, value.getB(), 1e-4);
    }
}
