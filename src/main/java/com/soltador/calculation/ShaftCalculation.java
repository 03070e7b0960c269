/*
 * Turns pairs of position readings from two sensors, taken at three roll positions, into offsets,
 * angles and per-foot corrections, and then updates those results live. setLDMOfs supplies the
 * geometry first. setValuesForSC is then called three times; its third call corrects both reading
 * arrays for roll and runs calculateOffsetsAndAngles. That fills mMeasuredData, seeds mLiveData
 * and stores the zero points that setLiveValuesForS subtracts from each later reading. Until
 * setLDMOfs has run, the center offsets are NaN, so every derived result is NaN.
 */
package com.soltador.calculation;

import com.soltador.math.FloatMath;
import com.soltador.utilities.Log;

public class ShaftCalculation
{
    private static final String TAG = "ShaftCalculation";

    /**
     * Each of these three arrays is indexed by measurement step, with mMeasureState as the write
     * index.
     */
    protected double[] mStationaryYPos = new double[3];
    protected double[] mMovableYPos = new double[3];
    /**
     * Held in degrees, although the setters take radians and getRoll returns radians.
     */
    protected double[] mRoll = new double[3];
    protected DataObject mMeasuredData = new DataObject();
    protected DataObject mLiveData;
    /**
     * Index for the next setValuesForSC call. After the third call it is 3, so a fourth call
     * without restartMeasurement throws ArrayIndexOutOfBoundsException.
     */
    protected int mMeasureState;
    /**
     * Half-width, in radians, of the window around 0, ±90 and 180 degrees in which a live roll
     * angle is accepted.
     */
    protected double mRollDiffLimit;
    protected double mLDMCenterOffset;
    protected double mLDSCenterOffset;
    protected double mFrontFootCenterOffset;
    protected double mBackFootCenterOffset;

    /**
     * Both zero points stay 0 until calculateOffsetsAndAngles sets them, so live values before a
     * full sequence are not referenced to a zero.
     */
    protected double mLDSZeroPoint;
    protected double mLDMZeroPoint;

    /**
     * Lever length that every gamma difference is divided by. The two center offsets always sum to
     * it.
     */
    private static final double PROBEDISTANCE = 0.0666;
    private static final double PROBEOFFSET = 0.01;

    public ShaftCalculation()
    {
        init();
    }

    /**
     * Returns this so a caller can chain it after construction. Offsets go back to NaN and both
     * result holders are replaced, which drops earlier results.
     */
    public ShaftCalculation init()
    {
        Log.v(TAG, "init()");
        restartMeasurement();
        mRollDiffLimit = Math.toRadians(5.0);

        mLDMCenterOffset = Double.NaN;
        mLDSCenterOffset = Double.NaN;
        mFrontFootCenterOffset = Double.NaN;
        mBackFootCenterOffset = Double.NaN;

        mMeasuredData = new DataObject();
        mLiveData = new DataObject();

        return this;
    }

    /**
     * Clears only the readings and the step counter. Measured results, live results and zero
     * points survive until the next full sequence.
     */
    public void restartMeasurement()
    {
        Log.v(TAG, "restartMeasurement()");
        mMeasureState = 0;
        mStationaryYPos = new double[3];
        mMovableYPos = new double[3];
        mRoll = new double[3];
    }

    /**
     * For example, ldmOfs = 0.03 gives an LDM center offset of 0.02 and an LDS offset of 0.0666 -
     * 0.02 = 0.0466. These become the weights in the offset interpolation.
     */
    public void setLDMOfs(double ldmOfs, double fFootOfs, double bFootOfs)
    {
        Log.v(TAG, "setLDMOfs() ldmOfs: " + ldmOfs + " fFootOfs: " + fFootOfs + " bFootOfs: " + bFootOfs);
        mLDMCenterOffset = ldmOfs - PROBEOFFSET;
        mLDSCenterOffset = PROBEDISTANCE - mLDMCenterOffset;
        mFrontFootCenterOffset = fFootOfs;
        mBackFootCenterOffset = bFootOfs;
    }

    /**
     * Stores one reading at the current step. On the third call (state 2), both arrays are
     * replaced by their roll-corrected versions before calculating, so the getters then return
     * corrected values.
     */
    public void setValuesForSC(double sYPos, double mYPos, double rollAngle)
    {
        Log.v(TAG, "setValuesForSC() mMeasureState: " + mMeasureState + " sYPos: " + sYPos + " mYPos: " + mYPos + " rollAngle: " + rollAngle);
        mStationaryYPos[mMeasureState] = sYPos;
        mMovableYPos[mMeasureState] = mYPos;
        mRoll[mMeasureState] = Math.toDegrees(rollAngle);

        if (mMeasureState == 2)
        {
            mStationaryYPos = CalculationUtil.calculateOffsetsAndAnglesWithRoll(mStationaryYPos, mRoll);
            mMovableYPos = CalculationUtil.calculateOffsetsAndAnglesWithRoll(mMovableYPos, mRoll);
            calculateOffsetsAndAngles();
        }
        mMeasureState++;
    }

    /**
     * Readings are first referenced to the zero points from the last full calculation. The roll
     * angle then picks a horizontal branch, a vertical branch or neither.
     */
    public void setLiveValuesForS(double sYPos, double mYPos, double rollAngle)
    {
        Log.v(TAG, "setLiveValuesForS() sYPos: " + sYPos + " mYPos: " + mYPos + " rollAngle: " + rollAngle);
        sYPos -= mLDSZeroPoint;
        mYPos -= mLDMZeroPoint;

        double gamma = sYPos - mYPos;

        // horizontal
        if ((rollAngle > (FloatMath.HALF_PI - mRollDiffLimit) && rollAngle < (FloatMath.HALF_PI + mRollDiffLimit)) // around 90 deg
                || (rollAngle < (-FloatMath.HALF_PI + mRollDiffLimit) && rollAngle > (-FloatMath.HALF_PI - mRollDiffLimit))) // around -90 deg
        {
            // At +90 degrees sin is 1 and at -90 degrees it is -1, which flips the sign. For gamma
            // = 0.000666, atan2 gives 0.01 rad, about 0.573 degrees. The ratio converts that back
            // to 0.01.
            mLiveData.horizontalAngle = Math.atan2(gamma, PROBEDISTANCE) * Math.sin(rollAngle) * 180.0 / Math.PI;
            mLiveData.horizontalRatio = mLiveData.horizontalAngle * Math.PI / 180.0;
            mLiveData.horizontalOffset = -((sYPos * mLDMCenterOffset + mYPos * mLDSCenterOffset) / PROBEDISTANCE) * Math.sin(rollAngle);
            mLiveData.frontFootMove = mLiveData.horizontalOffset + (mLiveData.horizontalRatio * mFrontFootCenterOffset);
            mLiveData.backFootMove = mLiveData.horizontalOffset + (mLiveData.horizontalRatio * mBackFootCenterOffset);

            // Vertical angle and vertical offset keep their previous values here. Only the ratio
            // and the shims are blanked.
            mLiveData.verticalRatio = Double.NaN;
            mLiveData.frontFootShims = Double.NaN;
            mLiveData.backFootShims = Double.NaN;
        }
        // vertical
        else if ((rollAngle > -mRollDiffLimit && rollAngle < mRollDiffLimit) // around 0 deg
                || (rollAngle < (-FloatMath.PI + mRollDiffLimit) || rollAngle > (FloatMath.PI - mRollDiffLimit))) // around 180 deg, approached from either sign
        {
            // cos gives 1 near 0 degrees and -1 near 180 degrees. The test on the 180 side accepts
            // angles just past either +π or -π.
            mLiveData.verticalAngle = Math.atan2(-gamma, PROBEDISTANCE) * Math.cos(rollAngle) * 180.0 / Math.PI;
            mLiveData.verticalRatio = mLiveData.verticalAngle * Math.PI / 180.0;
            mLiveData.verticalOffset = (sYPos * mLDMCenterOffset + mYPos * mLDSCenterOffset) / PROBEDISTANCE * Math.cos(rollAngle);
            mLiveData.frontFootShims = mLiveData.verticalOffset + (mLiveData.verticalRatio * mFrontFootCenterOffset);
            mLiveData.backFootShims = mLiveData.verticalOffset + (mLiveData.verticalRatio * mBackFootCenterOffset);

            mLiveData.horizontalRatio = Double.NaN;
            mLiveData.frontFootMove = Double.NaN;
            mLiveData.backFootMove = Double.NaN;
        }
        // roll angle outside all measuring positions
        else
        {
            // Horizontal and vertical angles are not touched here and keep their last values.
            mLiveData.horizontalRatio = Double.NaN;
            mLiveData.horizontalOffset = Double.NaN;
            mLiveData.frontFootMove = Double.NaN;
            mLiveData.backFootMove = Double.NaN;
            mLiveData.verticalRatio = Double.NaN;
            mLiveData.verticalOffset = Double.NaN;
            mLiveData.frontFootShims = Double.NaN;
            mLiveData.backFootShims = Double.NaN;
        }
    }

    /**
     * Steps 0 and 2 feed the horizontal results and step 1 the vertical ones. The average of steps
     * 0 and 2 serves as each sensor's zero point.
     */
    public void calculateOffsetsAndAngles()
    {
        Log.v(TAG, "calculateOffsetAndAngles()");

        // horizontal angle
        double deltaGammaHor50_25 = mStationaryYPos[2] - mStationaryYPos[0];
        double deltaGammaHor25_0 = mMovableYPos[2] - mMovableYPos[0];
        double deltaGammaHor = deltaGammaHor50_25 - deltaGammaHor25_0;

        // Halved because the difference spans two opposite readings. For example, a deltaGammaHor
        // of 0.00666 gives tan 0.05, about 2.86 degrees.
        double tanbetaHor = deltaGammaHor / 2.0 / PROBEDISTANCE;
        mMeasuredData.horizontalAngle = Math.toDegrees(Math.atan(tanbetaHor));

        // horizontal ofs
        mMeasuredData.horizontalOffset = -(((mStationaryYPos[2] - mStationaryYPos[0]) * mLDMCenterOffset + (mMovableYPos[2] - mMovableYPos[0]) * mLDSCenterOffset) / 2.0) / PROBEDISTANCE;

        //zero points for later vertical calculation
        mLDSZeroPoint = (mStationaryYPos[0] + mStationaryYPos[2]) / 2.0;
        mLDMZeroPoint = (mMovableYPos[0] + mMovableYPos[2]) / 2.0;

        // vertical angle
        double deltaGammaVer = mMovableYPos[1] - mLDMZeroPoint - (mStationaryYPos[1] - mLDSZeroPoint);

        // atan2 with a positive second argument equals atan of the ratio, so this matches the
        // horizontal form.
        mMeasuredData.verticalAngle = Math.toDegrees(Math.atan2(deltaGammaVer, PROBEDISTANCE));

        // vertical offset
        mMeasuredData.verticalOffset = ((mStationaryYPos[1] - mLDSZeroPoint) * mLDMCenterOffset + (mMovableYPos[1] - mLDMZeroPoint) * mLDSCenterOffset) / PROBEDISTANCE;

        mMeasuredData.horizontalRatio = Math.toRadians(mMeasuredData.horizontalAngle);
        mMeasuredData.verticalRatio = Math.toRadians(mMeasuredData.verticalAngle);

        // Each foot correction is the offset plus the angle in radians times that foot's distance
        // from center. This is a small-angle linear projection.
        mMeasuredData.frontFootMove = mMeasuredData.horizontalOffset + (mMeasuredData.horizontalRatio * mFrontFootCenterOffset);
        mMeasuredData.backFootMove = mMeasuredData.horizontalOffset + (mMeasuredData.horizontalRatio * mBackFootCenterOffset);
        mMeasuredData.frontFootShims = mMeasuredData.verticalOffset + (mMeasuredData.verticalRatio * mFrontFootCenterOffset);
        mMeasuredData.backFootShims = mMeasuredData.verticalOffset + (mMeasuredData.verticalRatio * mBackFootCenterOffset);

        // Seeds the live values so the live getters start at the measured result. Live ratios are
        // not copied and keep their earlier values.
        mLiveData.horizontalOffset = mMeasuredData.horizontalOffset;
        mLiveData.verticalOffset = mMeasuredData.verticalOffset;
        mLiveData.horizontalAngle = mMeasuredData.horizontalAngle;
        mLiveData.verticalAngle = mMeasuredData.verticalAngle;

        mLiveData.frontFootMove = mMeasuredData.frontFootMove;
        mLiveData.backFootMove = mMeasuredData.backFootMove;
        mLiveData.frontFootShims = mMeasuredData.frontFootShims;
        mLiveData.backFootShims = mMeasuredData.backFootShims;
    }

    /**
     * Converts to degrees to match the other entries in mRoll.
     */
    public void setRoll(int index, double roll)
    {
        mRoll[index] = Math.toDegrees(roll);
    }

    public double getHorizontalOffset()
    {
        return mMeasuredData.horizontalOffset;
    }

    public double getVerticalOffset()
    {
        return mMeasuredData.verticalOffset;
    }

    public double getHorizontalAngle()
    {
        return mMeasuredData.horizontalAngle;
    }

    public double getVerticalAngle()
    {
        return mMeasuredData.verticalAngle;
    }

    public double getHorizontalRatio()
    {
        return mMeasuredData.horizontalRatio;
    }

    public double getVerticalRatio()
    {
        return mMeasuredData.verticalRatio;
    }

    public double getFrontFootMove()
    {
        return mMeasuredData.frontFootMove;
    }

    public double getBackFootMove()
    {
        return mMeasuredData.backFootMove;
    }

    public double getFrontFootShims()
    {
        return mMeasuredData.frontFootShims;
    }

    public double getBackFootShims()
    {
        return mMeasuredData.backFootShims;
    }

    public double getHorizontalOffsetLive()
    {
        return mLiveData.horizontalOffset;
    }

    public double getVerticalOffsetLive()
    {
        return mLiveData.verticalOffset;
    }

    public double getHorizontalAngleLive()
    {
        return mLiveData.horizontalAngle;
    }

    public double getVerticalAngleLive()
    {
        return mLiveData.verticalAngle;
    }

    public double getHorizontalRatioLive()
    {
        return mLiveData.horizontalRatio;
    }

    public double getVerticalRatioLive()
    {
        return mLiveData.verticalRatio;
    }

    public double getFrontFootMoveLive()
    {
        return mLiveData.frontFootMove;
    }

    public double getBackFootMoveLive()
    {
        return mLiveData.backFootMove;
    }

    public double getFrontFootShimsLive()
    {
        return mLiveData.frontFootShims;
    }

    public double getBackFootShimsLive()
    {
        return mLiveData.backFootShims;
    }

    public int getMeasureState()
    {
        return mMeasureState;
    }

    /**
     * After the third reading these return roll-corrected values, not the raw input.
     */
    public double getStationaryPos(int index)
    {
        return mStationaryYPos[index];
    }

    public double getMovablePos(int index)
    {
        return mMovableYPos[index];
    }

    public double getRoll(int index)
    {
        return Math.toRadians(mRoll[index]);
    }

    /**
     * Writes a reading directly, without advancing mMeasureState or triggering a calculation.
     */
    public void setStationaryYPos(int index, double value)
    {
        mStationaryYPos[index] = value;
    }

    public void setMovableYPos(int index, double value)
    {
        mMovableYPos[index] = value;
    }

    /**
     * Any value outside 0 to 2 makes the next setValuesForSC call throw.
     */
    public void setMeasureState(int state)
    {
        mMeasureState = state;
    }

    /**
     * Angles are stored in degrees and ratios in radians. Unset fields default to 0.
     */
    protected class DataObject
    {
        protected double horizontalOffset;
        protected double verticalOffset;
        protected double horizontalRatio;
        protected double verticalRatio;
        protected double horizontalAngle;
        protected double verticalAngle;
        protected double frontFootMove;
        protected double backFootMove;
        protected double frontFootShims;
        protected double backFootShims;
    }
}
