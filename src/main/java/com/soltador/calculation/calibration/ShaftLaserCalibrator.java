package com.soltador.calculation.calibration;

import com.soltador.calculation.GloiEquations;
import com.soltador.utilities.Log;
import com.soltador.utilities.VersionUtil;

/**
 * The {@link ShaftLaserCalibrator} calculates calibrated values from
 * {@link ShaftlaserDetectorValue} using the calibration information in the
 * provided {@link PsdData}s
 */
public class ShaftLaserCalibrator {
    private static final String TAG = "ShaftLaserCalibrator";
    protected PsdData mCalibrationData;
    private String mFirmwareVersion;
    protected double mKs;
    /**
     * With the default of 1.0 the calibrated value reduces to Ks * (y1 - y2) / (y1 + y2), the same
     * ratio that calculateKs fits against.
     */
    protected double mKb = 1.0;
    private double mYZeroOffset;

    public ShaftLaserCalibrator() {

    }

    /**
     * Creates a new instance using the provided calibration data and the ShaftLaser firmware version.
     *
     * @param data            calibration data for a ShaftLaser device
     * @param firmwareVersion firmware version for the ShaftLaser device
     */
    public ShaftLaserCalibrator(PsdData data, String firmwareVersion) {
        mCalibrationData = data;
        mFirmwareVersion = firmwareVersion;
        // Ks and the zero offset are computed once, here, so data must not be null. The fitted Ks
        // is then only re-read through getKs().
        calculateConstants(mCalibrationData.getRefValues(), mCalibrationData.getRawValuesY1(), mCalibrationData.getRawValuesY2());
    }

    /**
     * Calculates a calibrated Y value based on the provided detector values.
     *
     * @return The calibrated Y value, or {@link Double#NaN} if the detector values are invalid.
     */
    public double calibratedValue(ShaftlaserDetectorValue detectorValue) {
        // check for NaN values, ignore if found
        if (detectorValue.y1 != detectorValue.y1 || detectorValue.y2 != detectorValue.y2) {
            return Double.NaN;
        }
        // check for too low  values, ignore if found
        if (detectorValue.y1 < 240 || detectorValue.y2 < 240) {
            return Double.NaN;
        }
        // check for too high values, ignore if found
        if (detectorValue.y1 > 62976 || detectorValue.y2 > 62976) {
            return Double.NaN;
        }
        // check if sum is smaller than 35000
        if (detectorValue.y1 + detectorValue.y2 < 35000) {
            return Double.NaN;
        }
        // check if sum is larger than 73000
        if (detectorValue.y1 + detectorValue.y2 > 73000) {
            return Double.NaN;
        }
        // Only readings with each channel in 240..62976 and a sum in 35000..73000 reach this
        // point. Example: y1 = 30000, y2 = 20000, Kb = 1, Ks = 10 gives 10 * 10000 / 50000 = 2.0,
        // minus the zero offset.
        return ShaftlaserCalibratorCalibratedYFromDetectorValue(detectorValue, getKb(), getKs(), getYZeroOffset());
    }

    /**
     * Indicates if the current calibration is valid.
     *
     * @return {@code true} if the stored calibration information is valid, {@code false} otherwise.
     */
    public boolean isCalibrationValid() {
        // A Ks of 0.0 from missing arrays, or a timestamp of 1000 or less, makes the calibration
        // invalid.
        return mCalibrationData != null && mCalibrationData.getTimestamp() > 1000 && Math.abs(mKs) > 5.0;
    }

    protected double ShaftlaserCalibratorCalibratedYFromDetectorValue(ShaftlaserDetectorValue value, double kb, double ks, double yZeroOffset) {
        // If y1 + kb * y2 is zero the division yields an infinity or NaN. calibratedValue only
        // passes readings whose channels are at least 240 each.
        return (ks * (value.getY1() - kb * value.getY2()) / (value.getY1() + kb * value.getY2())) - yZeroOffset;
    }

    protected double[][] transposedPolynomFromSolution(double[][] targetSolution) {
        // Empty input returns null instead of being passed to the transpose.
        if (targetSolution.length > 0 && targetSolution[0].length > 0) {
            return GloiEquations.transposed(targetSolution);
        }
        return null;
    }

    protected void calculateConstants(float[] yZeroValues, float[] raw1, float[] raw2) {
        if (yZeroValues == null || raw1 == null || raw2 == null) {
            Log.w(TAG, "null arguments in calculateConstants()");
            // Zeroing Ks here makes isCalibrationValid() report false.
            setKs(0.0);
            setYZeroOffset(0.0);
            return;
        }
        double ks = calculateKs(yZeroValues, raw1, raw2);
        Log.d(TAG, "Ks " + ks);
        if (mFirmwareVersion == null || mFirmwareVersion.equals("N/A")) {
            setKs(ks);
        } else {
            // For firmware older than 1.0.0 the fitted slope has its sign flipped. A null or "N/A"
            // version keeps it as fitted.
            if (VersionUtil.versionCompare(mFirmwareVersion, "1.0.0") == -1) {
                ks = -ks;
            }
            setKs(ks);
        }
        // Must run after setKs, because calculateOffset reads mKs from the field rather than
        // taking it as a parameter.
        double offset = calculateOffset(yZeroValues, raw1, raw2);
        Log.d(TAG, "Y Zero offset " + offset);
        setYZeroOffset(offset);
    }

    /**
     * raw1 and raw2 must be at least as long as yZeroValues, or the loop below throws
     * ArrayIndexOutOfBoundsException.
     */
    protected double calculateKs(float[] yZeroValues, float[] raw1, float[] raw2) {
        if (yZeroValues == null || raw1 == null || raw2 == null) {
            Log.w(TAG, "null arguments in calculateKs()");
            return 0.0;
        }
        int arraySize = yZeroValues.length;
        double[] r = new double[arraySize];
        for (int i = 0; i < arraySize; ++i) {
            r[i] = yZeroValues[i];
        }
        double[] q = new double[arraySize];
        for (int i = 0; i < arraySize; ++i) {
            double r1 = raw1[i];
            double r2 = raw2[i];
            // Example: r1 = 300, r2 = 100 gives 200 / 400 = 0.5.
            q[i] = (r1 - r2) / (r1 + r2);
        }
        double[][] t = GloiEquations.transposed(r);
        double[][] solutionMatrix = GloiEquations.polynomForFittingMeasuredValues(q, t, 1);
        // Returns element [1][0] of the first-degree fit of the ratios against the reference
        // values.
        return solutionMatrix[1][0];
    }

    protected double calculateOffset(float[] yZeroValues, float[] raw1, float[] raw2) {
        // use middle calibration point
        if (yZeroValues == null || raw1 == null || raw2 == null) {
            Log.w(TAG, "null arguments in calculateKs()");
            return 0.0;
        }
        // Length 9 gives index 4; an even length picks the upper of the two middle points. An
        // empty array throws here.
        int calibrationIndex = yZeroValues.length / 2;
        ShaftlaserDetectorValue value = new ShaftlaserDetectorValue(
                raw1[calibrationIndex],
                raw2[calibrationIndex],
                0.0);
        // Evaluated with a zero offset, so later subtraction of this value makes the middle
        // calibration point read 0.
        return ShaftlaserCalibratorCalibratedYFromDetectorValue(value, mKb, mKs, 0.0);
    }

    protected void setKs(double ks) {
        mKs = ks;
    }

    protected double getKs() {
        return mKs;
    }

    protected void setYZeroOffset(double offset) {
        mYZeroOffset = offset;
    }

    protected double getYZeroOffset() {
        return mYZeroOffset;
    }

    public double getKb() {
        return mKb;
    }

    public void setKb(double kb) {
        mKb = kb;
    }
}
