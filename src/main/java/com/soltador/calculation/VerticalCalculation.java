/*
 * Adds per-bolt shim values to the base shaft calculation: each run of calculateOffsetsAndAngles
 * projects the measured horizontal and vertical ratios onto bolts spaced evenly around a flange.
 */
package com.soltador.calculation;

import com.soltador.math.FloatMath;

public class VerticalCalculation extends ShaftCalculationAdv {

    private double mFlangeDiameter;
    private int mBoltCount;
    private double[] mBoltResult;

    public VerticalCalculation() {
        init();
    }

    @Override
    public VerticalCalculation init() {
        restartMeasurement();
        super.init();
        mFlangeDiameter = 0.3;
        mBoltCount = 4;
        return this;
    }

    @Override
    public void setLDSOfs(double ds, double dm, double dFlangeDiameter, double dBoltCount) {
        super.setLDSOfs(ds, dm, 0.0, 0.0);
        mFlangeDiameter = dFlangeDiameter;
        mBoltCount = (int) dBoltCount;
    }

    @Override
    public void calculateOffsetsAndAngles() {
        super.calculateOffsetsAndAngles();
        calculateBoltShims();
    }

    private void calculateBoltShims() {
        mBoltResult = new double[mBoltCount];
        for (int i = 0 ; i < mBoltCount; ++i) {
            // Bolt i sits at angle 2*pi*i/n on radius diameter/2; e.g. n=4, horizontalRatio=0.001,
            // verticalRatio=0, diameter 0.3 gives 0.00015, 0, -0.00015, 0, which the shift below
            // turns into 0, -0.00015, -0.0003, -0.00015.
            mBoltResult[i] = (mMeasuredData.horizontalRatio * Math.cos(FloatMath.TWO_PI * i / mBoltCount) - mMeasuredData.verticalRatio * Math.sin(FloatMath.TWO_PI * i / mBoltCount)) * (mFlangeDiameter / 2);
        }
        double max = -Float.MAX_VALUE;
        for (int i = 0; i < mBoltCount; ++i) {
            if (max < mBoltResult[i]) {
                max = mBoltResult[i];
            }
        }
        // Shift so that the highest bolt needs no shim
        for (int i = 0; i < mBoltCount; ++i) {
            mBoltResult[i] -= max;
        }
    }

    /**
     * Returns the internal array itself; it is null until calculateOffsetsAndAngles has run.
     */
    public double[] getBoltResult() {
        return mBoltResult;
    }
}
