/*
 * Collects up to eight measurement points, each with a stationary Y reading, a movable Y reading
 * and a roll value, and turns them into angles, offsets and per-foot corrections. init() must run
 * first, because it allocates the arrays through restartMeasurement() and sets the default
 * geometry. setLDSOfs() can then replace that geometry before any calculation. setValuesForSC()
 * fills the points in order. calculateOffsetsAndAngles() reads only points 0, 1 and 2.
 * calculateFrameDistortionIndices() compares the four consecutive pairs of points.
 */
package com.soltador.calculation;

import com.soltador.math.FloatMath;

public class SoftFootCalculation implements ICalculation
{
	/**
	 * Sensor depth added to the LDS and LDM center offsets.
	 */
	private static final double SENSORDEPTH = 0.009;

	/**
	 * Current State of measure.
	 */
	private int mMeasureState;

	/**
	 * Current stationary Ypos per measurement point.
	 */
	private double[] mStationaryYPos;

	/**
	 * Current movable Ypos per measurement point.
	 */
	private double[] mMovableYPos;

	/**
	 * Roll at measurement point.
	 */
	private double[] mRoll;

	/**
	 * The allowed roll Difference, no more.
	 */
	private double mRollDiffLimit;

	/**
	 * Center offset of stationary LDS in respect to TOP ShaftA.
	 */
	private double mLDSCenterOffset;

	/**
	 * Center offset of movable LDM in respect to TOP ShaftB.
	 */
	private double mLDMCenterOffset;

	/**
	 * Center offset of front foots.
	 */
	private double mFrontFootCenterOffset;

	/**
	 * Center offset of back foots.
	 */
	private double mBackFootCenterOffset;

	/**
	 * Offset from shaftcenter to SCA Top end LDS Side.
	 */
	private double mLDSShaftOffset;

	/**
	 * Offset from shaftcenter to SCA Top end LDM Side.
	 */
	private double mLDMShaftOffset;

	/**
	 * Distortion Index for each case.
	 */
	private double[] mFrameDistortionIndex;

	/**
	 * Horizontal Angle.
	 */
	private double horizontalAngle;

	/**
	 * Vertical Angle.
	 */
	private double verticalAngle;

	/**
	 * horizontal Offset.
	 */
	private double horizontalOffset;

	/**
	 * vertical Offset.
	 */
	private double verticalOffset;

	/**
	 * Horizontal Ratio.
	 */
	private double horizontalRatio;

	/**
	 * vertical Ratio.
	 */
	private double verticalRatio;

	/**
	 * Front foot move.
	 */
	private double frontFootMove;

	/**
	 * Front foot Shims.
	 */
	private double frontFootShims;

	/**
	 * Back foot move.
	 */
	private double backFootMove;

	/**
	 * Back foot Shims.
	 */
	private double backFootShims;

	/**
	 * ldsZero point
	 * Real position for Y, where ldsy == 0
	 */
	private double mLDSZeroPoint;

	/**
	 * ldmZero point
	 * Real position for Y, where ldmy == 0
	 */
	private double mLDMZeroPoint;

	@Override
	public SoftFootCalculation init()
	{
		restartMeasurement();

		// Stored in radians: five degrees is about 0.0873.
		this.mRollDiffLimit = Math.toRadians(5.0);

		this.mLDMCenterOffset = 0.109;
		this.mLDSCenterOffset = 0.109;

		this.mFrontFootCenterOffset = 0.3;
		this.mBackFootCenterOffset = 0.6;

		this.mLDSShaftOffset = 0.15;
		this.mLDMShaftOffset = 0.15;
		return this;
	}

	@Override
	public void restartMeasurement()
	{
		// Zeroing the counter makes the next setValuesForSC() write to slot 0. The fresh arrays
		// drop every earlier reading, and slots that are never filled read as 0.0.
		this.mMeasureState = 0;

		this.mStationaryYPos = new double[8];
		this.mMovableYPos = new double[8];
		this.mRoll = new double[8];
		// Holds one index for each pair of points (0,1), (2,3), (4,5) and (6,7).
		this.mFrameDistortionIndex = new double[4];
	}

	@Override
	public void setLDSOfs(double ldsOfs, double ldmOfs, double frontFootOfs,
			double backFootOfs)
	{
		// The sensor depth is added to both sensor offsets, so ldsOfs = 0.1 gives a center offset
		// of 0.109. The foot offsets are stored unchanged.
		this.mLDSCenterOffset = ldsOfs + SENSORDEPTH;
		this.mLDMCenterOffset = ldmOfs + SENSORDEPTH;
		this.mFrontFootCenterOffset = frontFootOfs;
		this.mBackFootCenterOffset = backFootOfs;
	}

	@Override
	public void setValuesForSC(double yPosSt, double yPosMov, double rollS,
			double rollM)
	{
		// The two roll readings are averaged, so 0.2 and 0.4 are stored as 0.3.
		double roll = (rollS + rollM) * 0.5;
		this.setValuesForSC(yPosSt, yPosMov, roll);
	}

	public void setValuesForSC(double yPosSt, double yPosMov, double roll)
	{
		// mMeasureState is both the count of captured points and the next slot to write. Once
		// eight points are stored, further calls are ignored without an error.
		if (this.mMeasureState < 8)
		{
			this.mStationaryYPos[this.mMeasureState] = yPosSt;
			this.mMovableYPos[this.mMeasureState] = yPosMov;
			this.mRoll[this.mMeasureState] = roll;
			this.mMeasureState++;
		}
	}

	@Override
	public void calculateOffsetsAndAngles()
	{
		// Calculate for Y Axis
		{
			// This baseline between the two sensor centers is 0.218 with the init() defaults.
			double lengthofMoveC = this.mLDSCenterOffset + this.mLDMCenterOffset;

			// StationaryY //

			double diffSDist = (this.mStationaryYPos[2] - this.mStationaryYPos[0])
							   - (this.mMovableYPos[2] - this.mMovableYPos[0]);
			// Half the difference between the two sensors' changes from point 0 to point 2,
			// divided by the baseline. For example, a stationary change of 0.002 and a movable
			// change of -0.002 give 0.004 * 0.5 / 0.218 ≈ 0.00917.
			double ratiopS = diffSDist * 0.5 / lengthofMoveC;

			// The arctangent is in radians. Multiplying by 180 and dividing by FloatMath.PI turns
			// it into degrees, about 0.525 for the example above.
			double angle = Math.atan(ratiopS) * 180.0;
			this.horizontalAngle = angle / FloatMath.PI;

			// Each sensor's change is weighted by the other sensor's center offset. With equal
			// offsets this reduces to -(dS + dM) / 4, so the example above gives an offset of 0.
			double offsetLR = ((this.mStationaryYPos[2] - this.mStationaryYPos[0]) * this.mLDMCenterOffset
							   + (this.mMovableYPos[2] - this.mMovableYPos[0]) * this.mLDSCenterOffset);
			double offset = -(offsetLR * 0.5) / lengthofMoveC;

			// LDS and LDM Zeropoints
			double ldsShaft = this.mLDSShaftOffset;
			double ldmShaft = this.mLDMShaftOffset;
			
			// The radian angle is needed again for the cosine steps that follow.
			double angleR = Math.atan(ratiopS);
			
			// Dividing the shaft offset by the cosine gives the length along the tilted line. The
			// part beyond the plain shaft offset is the tilt's extra length, which is 0 at zero
			// angle.
			double ldsLength = ldsShaft / Math.cos(angleR);
			double ldmLength = ldmShaft / Math.cos(angleR);
			// Each zero point is the mean of readings 0 and 2, shifted by the tilt's extra length:
			// subtracted for the stationary sensor and added for the movable one.
			this.mLDSZeroPoint = (this.mStationaryYPos[0] + this.mStationaryYPos[2]) / 2.0 - (ldmLength - ldmShaft);
			this.mLDMZeroPoint = (this.mMovableYPos[0] + this.mMovableYPos[2]) / 2.0 + (ldsLength - ldsShaft);

			//////////////////////
			// Vertical Angles ///

			double yOnDriven = this.mStationaryYPos[1] - this.mLDSZeroPoint;
			// Point 1 is measured against the zero points found from points 0 and 2, so those must
			// be computed first.
			double yOnDrivenMoved = this.mMovableYPos[1] - this.mLDMZeroPoint;

			double shiftStationary = (yOnDrivenMoved - yOnDriven);
			double magnitudeCompensation = ldsShaft + ldmShaft;
			// The shift is lengthened by both shaft offsets. Since the magnitudeCompensation above
			// is that same sum, a zero shift gives 0.3 against a baseline of 0.218 with the
			// defaults.
			double movCLenH = shiftStationary + ldsShaft + ldmShaft;
			
			double angleA = Math.atan2(movCLenH, lengthofMoveC) * 180.0;

			// Math.acos returns NaN when the ratio is above 1. With the defaults this happens for
			// a shift of -0.3, because the hypotenuse then shrinks to 0.218, which is less than
			// 0.3.
			double angleB = (Math.acos(magnitudeCompensation / Math.sqrt((Math.pow(movCLenH, 2) + Math.pow(lengthofMoveC, 2)))) * 180);

			// With zero shift, angleA ≈ 54.0° and angleB ≈ 36.0° add up to 90, so the vertical
			// angle is 0.
			this.verticalAngle = -(angleB / FloatMath.PI + angleA / FloatMath.PI - 90);

			// Compensate for shaft, ZeroPoint refers to TransmitterP, not Shaftcenter
			double ldmShaftLL =  ldmShaft / Math.cos(this.verticalAngle * FloatMath.PI / 180) - ldmShaft;
			double ldsShaftLL =  ldsShaft / Math.cos(this.verticalAngle * FloatMath.PI / 180) - ldsShaft;
			
			// The vertical offset uses the same cross-weighting of the two sensors as the
			// horizontal one, applied to the corrected point 1 readings.
			double offsetV = -((this.mStationaryYPos[1] + ldmShaftLL - this.mLDSZeroPoint) * this.mLDMCenterOffset
					+ (this.mMovableYPos[1] - ldsShaftLL - this.mLDMZeroPoint) * this.mLDSCenterOffset) / lengthofMoveC;

			// //////////////////////
			// Fitting the offsets ///
			
			this.horizontalOffset = offset;
			this.verticalOffset = offsetV;

			// The stored degrees are converted back to radians because the helper takes radians.
			this.horizontalRatio = CalculationUtil.convertRadianToRatio(this.horizontalAngle * FloatMath.PI / 180.0);

			this.verticalRatio = CalculationUtil.convertRadianToRatio(this.verticalAngle * FloatMath.PI / 180.0);

			// Each foot value is ratio times the foot's distance plus the offset. For example, a
			// ratio of 0.001, an offset of 0.0002 and a front foot at 0.3 give 0.0005.
			this.frontFootMove = this.horizontalRatio * this.mFrontFootCenterOffset + this.horizontalOffset;
			this.backFootMove = this.horizontalRatio * this.mBackFootCenterOffset + this.horizontalOffset;

			this.frontFootShims = this.verticalRatio * this.mFrontFootCenterOffset + this.verticalOffset;
			this.backFootShims = this.verticalRatio * this.mBackFootCenterOffset + this.verticalOffset;
		}
	}

	public void calculateFrameDistortionIndices()
	{
		// The spacing between the back foot and the front foot is 0.3 with the init() defaults.
		double distDC = this.mBackFootCenterOffset - this.mFrontFootCenterOffset;
		double distFactor = (this.mLDSCenterOffset + this.mLDMCenterOffset);
		for (int i = 0; i < 4; i++)
		{
			// Pair i uses slots 2i and 2i+1, so all eight slots are read. Unfilled slots still
			// hold 0.0 from restartMeasurement().
			double distDSt = (this.mStationaryYPos[i * 2 + 1] - this.mStationaryYPos[i * 2]);
			double distDMv = (this.mMovableYPos[i * 2 + 1] - this.mMovableYPos[i * 2]);
			// For example, the defaults with a stationary difference of 0.001 and a movable
			// difference of -0.001 give 0.3 * (0.002 / 0.218) * 2 ≈ 0.0055.
			this.mFrameDistortionIndex[i] = (distDC * ((distDSt - distDMv) / distFactor) * 2);
		}
	}

	public double getFrameDistortionIndex(int dcase)
	{
		// dcase must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
		return this.mFrameDistortionIndex[dcase];
	}

	@Override
	public double getBackFootMove()
	{
		return backFootMove;
	}

	public void setBackFootMove(double backFootMove)
	{
		this.backFootMove = backFootMove;
	}

	@Override
	public double getBackFootShims()
	{
		return backFootShims;
	}

	/**
	 * Returns the stored stationary Y position for a measurement point.
	 * @param index the measurement point
	 * @return the stationary Y position.
	 */
	@Override
	public double getStationaryPos(int index)
	{
		// index must be 0 to 7.
		return this.mStationaryYPos[index];
	}
	
	@Override
	public double getMovablePos(int index)
	{
		return this.mMovableYPos[index];
	}
	
	@Override
	public double getRoll(int measurePoint)
	{
		return 0;
	}

	@Override
	public double getFrontFootMove()
	{
		return frontFootMove;
	}

	@Override
	public double getFrontFootShims()
	{
		return frontFootShims;
	}

	@Override
	public double getHorizontalAngle()
	{
		return horizontalAngle;
	}

	@Override
	public double getVerticalAngle()
	{
		return 0;
	}

	@Override
	public double getHorizontalOffset()
	{
		return horizontalOffset;
	}

	@Override
	public double getVerticalOffset()
	{
		return 0;
	}

	@Override
	public double getHorizontalRatio()
	{
		return horizontalRatio;
	}

	@Override
	public double getVerticalRatio()
	{
		return 0;
	}

	@Override
	public int getMeasureState()
	{
		return mMeasureState;
	}

	/**
	 * This moves the slot that the next setValuesForSC() writes to. A value of 8 or more blocks
	 * further captures, and a negative value makes the next capture throw.
	 */
	public void setMeasureState(int mMeasureState)
	{
		this.mMeasureState = mMeasureState;
	}

	/**
	 * Writes directly into a slot without touching the capture counter.
	 */
	public void setStationaryYPos(int index, double mStationaryYPos)
	{
		this.mStationaryYPos[index] = mStationaryYPos;
	}

	public void setMovableYPos(int index, double mMovableYPos)
	{
		this.mMovableYPos[index] = mMovableYPos;
	}

	public void setRoll(int index, double mRoll)
	{
		this.mRoll[index] = mRoll;
	}

	@Override
	public void setLiveValuesForS(double sYPos, double mYPos, double rollAngleS, double rollAngleM)
	{
	}

	@Override
	public double getHorizontalAngleLive()
	{
		return 0;
	}

	@Override
	public double getVerticalAngleLive()
	{
		return 0;
	}

	@Override
	public double getHorizontalOffsetLive()
	{
		return 0;
	}

	@Override
	public double getVerticalOffsetLive()
	{
		return 0;
	}

	@Override
	public double getHorizontalRatioLive()
	{
		return 0;
	}

	@Override
	public double getVerticalRatioLive()
	{
		return 0;
	}

	@Override
	public double getBackFootMoveLive()
	{
		return 0;
	}

	@Override
	public double getFrontFootMoveLive()
	{
		return 0;
	}

	@Override
	public double getBackFootShimsLive()
	{
		return 0;
	}

	@Override
	public double getFrontFootShimsLive()
	{
		return 0;
	}
}
