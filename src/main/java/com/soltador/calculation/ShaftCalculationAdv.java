package com.soltador.calculation;

import com.soltador.calculation.calibration.RollInclinationResult;
import com.soltador.math.FloatMath;
import com.soltador.utilities.Log;

/**
 * Shaft alignment with two laser units: the stationary unit (S) sits on the stationary shaft at
 * distance ldsOfs in front of the coupling center, the movable unit (M) on the movable shaft at
 * distance ldmOfs behind it. Each unit sends its beam to the other unit's detector, which lies
 * SENSORDEPTH inside the unit. The detectors measure along the direction the units point to:
 * roll 0 is 12 o'clock, +90 degrees 9 o'clock and -90 degrees 3 o'clock.
 * <p>
 * With the movable shaft's center line at offset d and slope a at the coupling center (per plane:
 * vertical positive up, horizontal positive toward 3 o'clock), lds and ldm the detector distances
 * from the coupling center and w(roll) = (-sin(roll), cos(roll)) the (horizontal, vertical)
 * direction, the readings over the roll are
 * <pre>
 *   S: yS(roll) = cS + (d - a * lds) . w(roll)
 *   M: yM(roll) = cM + (d + a * ldm) . w(roll)
 * </pre>
 * Three readings at three rolls give each unit's zero point c and its amplitude per plane
 * (GloiEquations.calculateRollInclinationWithRollArray), and with L = lds + ldm, per plane:
 * <pre>
 *   ratio  = (M - S) / L
 *   offset = (S * ldm + M * lds) / L
 * </pre>
 * The feet distances are counted from the movable unit, so a foot's value is
 * offset + ratio * (ldmOfs + foot distance): the position of the movable shaft's center line at
 * that foot, relative to the stationary shaft's line. Angles are in radians (atan of the ratio).
 * Results are given relative to the target values (thermal growth).
 */
public class ShaftCalculationAdv extends ShaftCalculation implements ICalculation
{
	private static final String TAG = "ShaftCalculationAdv";

	/**
	 * Number of measuring positions.
	 */
	private static final int MEASUREMENTS = 3;

	/**
	 * Depth of the detector inside a unit, added to each unit's distance to the coupling center.
	 */
	private static final double SENSORDEPTH = 0.009;

	/**
	 * Target offsets and ratios; the results are the measured values minus these.
	 */
	private double mTargetHorizontalRatio;
	private double mTargetHorizontalOffset;
	private double mTargetVerticalRatio;
	private double mTargetVerticalOffset;

	/**
	 * Current amplitudes of the readings of each unit: h toward 3 o'clock, v toward 12 o'clock.
	 * Set by the three-position fit, then updated by live readings in their plane.
	 */
	private double mStationaryH;
	private double mStationaryV;
	private double mMovableH;
	private double mMovableV;

	/**
	 * Clears the readings and the distances; the target values go back to zero.
	 */
	@Override
	public ShaftCalculationAdv init()
	{
		super.init();
		mTargetHorizontalRatio = 0.0;
		mTargetHorizontalOffset = 0.0;
		mTargetVerticalRatio = 0.0;
		mTargetVerticalOffset = 0.0;
		mStationaryH = Double.NaN;
		mStationaryV = Double.NaN;
		mMovableH = Double.NaN;
		mMovableV = Double.NaN;
		return this;
	}

	/**
	 * @param ldsOfs distance from the stationary unit to the coupling center
	 * @param ldmOfs distance from the coupling center to the movable unit
	 * @param frontFootOfs distance from the movable unit to the front foot
	 * @param backFootOfs distance from the movable unit to the back foot
	 */
	@Override
	public void setLDSOfs(double ldsOfs, double ldmOfs, double frontFootOfs, double backFootOfs)
	{
		Log.v(TAG, "setLDSOfs() lds: " + ldsOfs + " ldm: " + ldmOfs + " front: " + frontFootOfs + " back: " + backFootOfs);
		mLDSCenterOffset = ldsOfs;
		mLDMCenterOffset = ldmOfs;
		mFrontFootCenterOffset = frontFootOfs;
		mBackFootCenterOffset = backFootOfs;
	}

	/**
	 * Target (thermal growth) values of the coupling: angles in radians, offsets in meters.
	 */
	public void setTargetValues(double horizontalAngle, double horizontalOffset, double verticalAngle, double verticalOffset)
	{
		mTargetHorizontalRatio = Math.tan(horizontalAngle);
		mTargetHorizontalOffset = horizontalOffset;
		mTargetVerticalRatio = Math.tan(verticalAngle);
		mTargetVerticalOffset = verticalOffset;
	}

	/**
	 * The units are turned together, so the reading is stored at the mean of their rolls.
	 */
	@Override
	public void setValuesForSC(double sYPos, double mYPos, double rollS, double rollM)
	{
		setValuesForSC(sYPos, mYPos, (rollS + rollM) * 0.5);
	}

	/**
	 * Stores one reading of both units at the roll (radians). The third reading computes the
	 * results; further readings before restartMeasurement() are ignored.
	 */
	@Override
	public void setValuesForSC(double sYPos, double mYPos, double rollAngle)
	{
		Log.v(TAG, "setValuesForSC() mMeasureState: " + mMeasureState + " sYPos: " + sYPos + " mYPos: " + mYPos + " rollAngle: " + rollAngle);
		if (mMeasureState >= MEASUREMENTS)
		{
			Log.w(TAG, "setValuesForSC() all positions are measured already");
			return;
		}
		mStationaryYPos[mMeasureState] = sYPos;
		mMovableYPos[mMeasureState] = mYPos;
		mRoll[mMeasureState] = Math.toDegrees(rollAngle);
		mMeasureState++;

		if (mMeasureState == MEASUREMENTS)
		{
			calculateOffsetsAndAngles();
		}
	}

	/**
	 * Fits each unit's three readings over the rolls and derives offsets, ratios and feet. The
	 * live values start from the results.
	 */
	@Override
	public void calculateOffsetsAndAngles()
	{
		Log.v(TAG, "calculateOffsetsAndAngles()");
		RollInclinationResult stationary = fit(mStationaryYPos);
		RollInclinationResult movable = fit(mMovableYPos);

		mLDSZeroPoint = stationary.a;
		mLDMZeroPoint = movable.a;
		// b is the cos term (12 o'clock, vertical), c the sin term (9 o'clock, so minus horizontal).
		mStationaryV = stationary.b;
		mStationaryH = -stationary.c;
		mMovableV = movable.b;
		mMovableH = -movable.c;

		fillResults(mMeasuredData);
		fillResults(mLiveData);
	}

	/**
	 * A live reading of both units. Between 45 and 135 degrees of roll to either side it gives the
	 * horizontal plane, otherwise the vertical one; the other plane keeps its last values.
	 */
	@Override
	public void setLiveValuesForS(double sYPos, double mYPos, double rollS, double rollM)
	{
		double roll = (rollS + rollM) * 0.5;
		if (((roll > FloatMath.PI * 0.25f) && (roll < (FloatMath.PI * 3.0f) / 4.0))
				|| ((roll < -FloatMath.PI * 0.25f) && (roll > (-FloatMath.PI * 3.0f) / 4.0)))
		{
			double stationaryH = -(sYPos - mLDSZeroPoint - mStationaryV * Math.cos(rollS)) / Math.sin(rollS);
			double movableH = -(mYPos - mLDMZeroPoint - mMovableV * Math.cos(rollM)) / Math.sin(rollM);
			mLiveData.horizontalRatio = ratio(stationaryH, movableH) - mTargetHorizontalRatio;
			mLiveData.horizontalAngle = Math.atan(mLiveData.horizontalRatio);
			mLiveData.horizontalOffset = offset(stationaryH, movableH) - mTargetHorizontalOffset;
			mLiveData.frontFootMove = footValue(mLiveData.horizontalOffset, mLiveData.horizontalRatio, mFrontFootCenterOffset);
			mLiveData.backFootMove = footValue(mLiveData.horizontalOffset, mLiveData.horizontalRatio, mBackFootCenterOffset);
			// Only finite amplitudes are kept for the other plane's next live reading.
			if (!Double.isNaN(stationaryH) && !Double.isNaN(movableH))
			{
				mStationaryH = stationaryH;
				mMovableH = movableH;
			}
		}
		else
		{
			double stationaryV = (sYPos - mLDSZeroPoint + mStationaryH * Math.sin(rollS)) / Math.cos(rollS);
			double movableV = (mYPos - mLDMZeroPoint + mMovableH * Math.sin(rollM)) / Math.cos(rollM);
			mLiveData.verticalRatio = ratio(stationaryV, movableV) - mTargetVerticalRatio;
			mLiveData.verticalAngle = Math.atan(mLiveData.verticalRatio);
			mLiveData.verticalOffset = offset(stationaryV, movableV) - mTargetVerticalOffset;
			mLiveData.frontFootShims = footValue(mLiveData.verticalOffset, mLiveData.verticalRatio, mFrontFootCenterOffset);
			mLiveData.backFootShims = footValue(mLiveData.verticalOffset, mLiveData.verticalRatio, mBackFootCenterOffset);
			if (!Double.isNaN(stationaryV) && !Double.isNaN(movableV))
			{
				mStationaryV = stationaryV;
				mMovableV = movableV;
			}
		}
	}

	private void fillResults(DataObject data)
	{
		data.horizontalRatio = ratio(mStationaryH, mMovableH) - mTargetHorizontalRatio;
		data.horizontalOffset = offset(mStationaryH, mMovableH) - mTargetHorizontalOffset;
		data.verticalRatio = ratio(mStationaryV, mMovableV) - mTargetVerticalRatio;
		data.verticalOffset = offset(mStationaryV, mMovableV) - mTargetVerticalOffset;
		data.horizontalAngle = Math.atan(data.horizontalRatio);
		data.verticalAngle = Math.atan(data.verticalRatio);

		data.frontFootMove = footValue(data.horizontalOffset, data.horizontalRatio, mFrontFootCenterOffset);
		data.backFootMove = footValue(data.horizontalOffset, data.horizontalRatio, mBackFootCenterOffset);
		data.frontFootShims = footValue(data.verticalOffset, data.verticalRatio, mFrontFootCenterOffset);
		data.backFootShims = footValue(data.verticalOffset, data.verticalRatio, mBackFootCenterOffset);
	}

	/**
	 * Slope of the movable shaft from the two units' amplitudes in one plane.
	 */
	private double ratio(double stationary, double movable)
	{
		return (movable - stationary) / (mLDSCenterOffset + mLDMCenterOffset + 2 * SENSORDEPTH);
	}

	/**
	 * Offset of the movable shaft at the coupling center from the two units' amplitudes.
	 */
	private double offset(double stationary, double movable)
	{
		return (stationary * (mLDMCenterOffset + SENSORDEPTH) + movable * (mLDSCenterOffset + SENSORDEPTH))
				/ (mLDSCenterOffset + mLDMCenterOffset + 2 * SENSORDEPTH);
	}

	private double footValue(double offset, double ratio, double footDistance)
	{
		return offset + ratio * (mLDMCenterOffset + footDistance);
	}

	/**
	 * Fits readings = a + b * cos(roll) + c * sin(roll) over the stored rolls. Rolls too close
	 * together give NaN results.
	 */
	private RollInclinationResult fit(double[] readings)
	{
		try
		{
			return GloiEquations.calculateRollInclinationWithRollArray(mRoll, readings);
		}
		catch (Exception e)
		{
			Log.w(TAG, "fit() no result for the rolls: " + e);
			return new RollInclinationResult(Double.NaN, Double.NaN, Double.NaN);
		}
	}
}
