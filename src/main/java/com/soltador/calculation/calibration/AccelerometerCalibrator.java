/*
 * Fits an affine calibration for a three-axis accelerometer from six reference readings and
 * applies it to raw samples. The data constructor runs the fit once: it subtracts per-axis
 * offsets, appends a 1 to each reading, solves a least-squares system against the six target
 * vectors in mCalibrationOrder, and keeps the resulting matrix. calibratedValue then multiplies
 * each raw sample, as the row [x y z 1], by that matrix, reusing a caller-supplied holder when one
 * is given.
 */
package com.soltador.calculation.calibration;

import com.soltador.calculation.GloiEquations;
import com.soltador.calculation.LinearEquationSystem;
import com.soltador.utilities.Log;

public class AccelerometerCalibrator {
    private static String TAG = AccelerometerCalibrator.class.getSimpleName();

    public class CalibratedData {
        protected double x;
        protected double y;
        protected double z;

        public CalibratedData(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        public double getZ() {
            return z;
        }

        public void set(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    private double[][] mCalibrationMatrix;
    /**
     * Target vectors for the fit: row i is the value the i-th stored sample is mapped towards.
     */
    private double[][] mCalibrationOrder = {{0,0,-1},{0,1,0},{-1,0,0},{0,-1,0},{1,0,0},{0,0,1}};
    private AccelerometerData mCalibrationData;

    private double mOffsetX;
    private double mOffsetY;
    private double mOffsetZ;

    public AccelerometerCalibrator() {
    }

    public AccelerometerCalibrator(AccelerometerData accelerometerData) {
        mCalibrationData = accelerometerData;
        calculateCalibration();
    }

    private CalibratedData calibrateX(CalibratedData accData) {
        // Without calibration data, as after the no-argument constructor, the sample is returned
        // unchanged.
        if (mCalibrationData != null) {

            if (mRemoveOffsetFirst) {
                accData.x -= mOffsetX;
                accData.y -= mOffsetY;
                accData.z -= mOffsetZ;
            }

            multiplyX(accData, mCalibrationMatrix);
        }
        return accData;
    }

    /**
     * When pool is non-null it is overwritten and returned, so callers can reuse one object across
     * many samples without allocating.
     */
    public CalibratedData calibratedValue(double x, double y, double z, CalibratedData pool) {
        if (pool == null) {
            pool = new CalibratedData(x, y, z);
        } else {
            pool.set(x, y, z);
        }
        calibrateX(pool);
        return pool;
    }

    private void multiplyX(CalibratedData vector, double[][] multiplicator) {
        // The trailing 1 makes the fourth matrix row act as a constant added to every result,
        // which is how the fitted offset is applied.
        double[][] measureMatrix = {{vector.x, vector.y, vector.z, 1.0f }};
        try {
            double[][] resultMatrix = GloiEquations.multiply(measureMatrix, multiplicator);
            vector.x = resultMatrix[0][0];
            vector.y = resultMatrix[0][1];
            vector.z = resultMatrix[0][2];
        } catch (Exception e) {
            Log.e(TAG, "Failed to multiply matrices");
        }
    }

    private double[][] calibrationMatrixForMeasurements(double[][] measurements) {
        // Homogeneous coordinates: each measurement row gets a trailing 1
        double[][] abMatrix = new double[measurements.length][4];

        for (int i = 0; i < measurements.length; ++i) {
            abMatrix[i] = new double[]{measurements[i][0], measurements[i][1], measurements[i][2], 1.0f};
        }

        // Stays null if the least-squares step throws, which makes this method return null.
        LinearEquationSystem linearEquationSystem = null;
        try {
            linearEquationSystem = GloiEquations.leastSquareTransform(abMatrix, mCalibrationOrder);
        } catch (Exception e) {
            Log.e(TAG, "Failed to perform leastSquareTransform");
        }

        if (linearEquationSystem != null) {
            double[][] matrixA = linearEquationSystem.getA();
            double[][] matrixB = linearEquationSystem.getB();

            return GloiEquations.solveLinear(matrixA, matrixB);
        } else {
            return null;
        }
    }

    private void calculateCalibration() {
        // The data arrays must hold at least six entries per axis; only the first six are read.
        int noMeasurements = 6;
        double x,y,z;

        if (mRemoveOffsetFirst) {
            x = 0;
            y = 0;
            z = 0;

            for (int i = 0; i < noMeasurements; ++i) {
                // A sample whose reading on one axis exceeds 0.6 in magnitude adds its other two
                // axes to that axis's sum, and each sum is then divided by 4.
                if (Math.abs(mCalibrationData.getxValues()[i]) > 0.6) {
                    x = x + mCalibrationData.getyValues()[i] + mCalibrationData.getzValues()[i];
                }
                if (Math.abs(mCalibrationData.getyValues()[i]) > 0.6) {
                    y = y + mCalibrationData.getxValues()[i] + mCalibrationData.getzValues()[i];
                }
                if (Math.abs(mCalibrationData.getzValues()[i]) > 0.6) {
                    z = z + mCalibrationData.getxValues()[i] + mCalibrationData.getyValues()[i];
                }
            }

            this.mOffsetX = x / 4.0;
            this.mOffsetY = y / 4.0;
            this.mOffsetZ = z / 4.0;
        } else {
            this.mOffsetX = 0.0f;
            this.mOffsetY = 0.0f;
            this.mOffsetZ = 0.0f;
        }

        double[][] values = new double[noMeasurements][3];
        for (int i = 0; i < noMeasurements; ++i) {
            values[i] = new double[3];
            values[i][0] = mCalibrationData.getxValues()[i] - mOffsetX;
            values[i][1] = mCalibrationData.getyValues()[i] - mOffsetY;
            values[i][2] = mCalibrationData.getzValues()[i] - mOffsetZ;
        }

        double[][] calibrationMatrix = calibrationMatrixForMeasurements(values);
        // A failed solve keeps whatever matrix was set before, which is null on first use.
        if (calibrationMatrix != null) {
            mCalibrationMatrix = calibrationMatrix;
        }
    }


    /**
     * Read by calibrateX on every call and by calculateCalibration, which runs only inside the
     * data constructor, before this setter can be reached.
     */
    private boolean mRemoveOffsetFirst;

    public boolean isRemoveOffsetFirst() {
        return mRemoveOffsetFirst;
    }

    public void setRemoveOffsetFirst(boolean removeOffsetFirst) {
        this.mRemoveOffsetFirst = removeOffsetFirst;
    }
}
