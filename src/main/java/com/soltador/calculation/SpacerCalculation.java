package com.soltador.calculation;

import com.soltador.math.FloatMath;

/**
 * Adds spacer angles for the shaft A and shaft B ends to the shaft calculation, kept both as
 * measured values and as live values.
 */
public class SpacerCalculation extends ShaftCalculationAdv implements ICalculation
{
	/**
	 * Length of the spacer.
	 */
	private double mSpacerLength;

	/**
	 * AnglesDataObject for angles.
	 */
	private AnglesDataObject mAnglesData;

	/**
	 * Contains live anglesData.
	 */
	private AnglesDataObject mLiveAngles;

	/**
	 * Compulsive Init, pure constructor for inheritance.
	 */
	@Override
	public SpacerCalculation init()
	{
		super.init();
		// spacerAngle divides by this length, so every spacer angle is NaN until the five-argument
		// setLDSOfs sets it.
		this.mSpacerLength = Double.NaN;
		this.mAnglesData = new AnglesDataObject();
		this.mLiveAngles = new AnglesDataObject();
		return this;
	}

	/**
	 * Method to set offsets and the spacer length.
	 * @param ldsOfs dist from S - Shaft to ldsCenter
	 * @param ldmOfs dist from M - Shaft to ldmCenter
	 * @param frontFootOfs Foot 1 or first foot.
	 * @param backFootOfs Foot 2 or last foot.
	 * @param spacerLength length of the spacer between couplings
	 */
	public void setLDSOfs(double ldsOfs, double ldmOfs, double frontFootOfs,
			double backFootOfs, double spacerLength)
	{
		super.setLDSOfs(ldsOfs, ldmOfs, frontFootOfs, backFootOfs);
		this.mSpacerLength = spacerLength;
	}

	@Override
	public void setLiveValuesForS(double yPosStationaryOnShaftS, double yPosMovableOnShaftM, double rollS, double rollM)
	{
		// The averaged roll only selects the plane; the base class still receives both rolls. Roll
		// is in radians, and exactly ±45 or ±135 degrees falls to the vertical branch.
		double roll = (rollS + rollM) * 0.5;
		super.setLiveValuesForS(yPosStationaryOnShaftS, yPosMovableOnShaftM, rollS, rollM);

		// Roll between 45 and 135 degrees to either side gives the horizontal plane, otherwise vertical
		if (((roll > FloatMath.PI * 0.25f) && (roll < (FloatMath.PI * 3.0f) / 4.0))
				|| ((roll < -FloatMath.PI * 0.25f) && (roll > (-FloatMath.PI * 3.0f) / 4.0)))
		{
			// Only the horizontal results are computed in this plane. The vertical ones are set to
			// NaN rather than kept from an earlier reading.
			this.mLiveData.frontFootMove = this.mLiveData.horizontalRatio * this.mFrontFootCenterOffset + this.mLiveData.horizontalOffset;
			this.mLiveData.backFootMove = this.mLiveData.horizontalRatio * this.mBackFootCenterOffset + this.mLiveData.horizontalOffset;
			this.mLiveData.frontFootShims = Double.NaN;
			this.mLiveData.backFootShims = Double.NaN;
			this.mLiveAngles.spacerAHAngle = spacerAngle(this.mSpacerLength, this.mLiveData.horizontalRatio, this.mLiveData.horizontalOffset);
			// B is the remainder of the ratio after A, so A + B always equals the ratio.
			this.mLiveAngles.spacerBHAngle = this.mLiveData.horizontalRatio - this.mLiveAngles.spacerAHAngle;
			this.mLiveAngles.spacerAVAngle = Double.NaN;
			this.mLiveAngles.spacerBVAngle = Double.NaN;
		}
		else
		{
			this.mLiveData.frontFootShims = this.mLiveData.verticalRatio * this.mFrontFootCenterOffset + this.mLiveData.verticalOffset;
			this.mLiveData.backFootShims = this.mLiveData.verticalRatio * this.mBackFootCenterOffset + this.mLiveData.verticalOffset;
			this.mLiveData.frontFootMove = Double.NaN;
			this.mLiveData.backFootMove = Double.NaN;
			this.mLiveAngles.spacerAVAngle = spacerAngle(this.mSpacerLength, this.mLiveData.verticalRatio, this.mLiveData.verticalOffset);
			this.mLiveAngles.spacerBVAngle = this.mLiveData.verticalRatio - this.mLiveAngles.spacerAVAngle;
			this.mLiveAngles.spacerAHAngle = Double.NaN;
			this.mLiveAngles.spacerBHAngle = Double.NaN;
		}
	}

	@Override
	public void calculateOffsetsAndAngles()
	{
		// The base class fills mMeasuredData first. The foot values are then recomputed from its
		// ratios and offsets, using this class's foot offsets.
		super.calculateOffsetsAndAngles();

		// Recalculate Vertical/Horizontal
		this.mMeasuredData.frontFootMove = this.mMeasuredData.horizontalRatio * this.mFrontFootCenterOffset + this.mMeasuredData.horizontalOffset;
		this.mMeasuredData.backFootMove = this.mMeasuredData.horizontalRatio * this.mBackFootCenterOffset + this.mMeasuredData.horizontalOffset;
		this.mMeasuredData.frontFootShims = this.mMeasuredData.verticalRatio * this.mFrontFootCenterOffset + this.mMeasuredData.verticalOffset;
		this.mMeasuredData.backFootShims = this.mMeasuredData.verticalRatio * this.mBackFootCenterOffset + this.mMeasuredData.verticalOffset;

		// Copy this to liveData
		this.mLiveData.frontFootMove = this.mMeasuredData.frontFootMove;
		this.mLiveData.backFootMove = this.mMeasuredData.backFootMove;
		this.mLiveData.frontFootShims = this.mMeasuredData.frontFootShims;
		this.mLiveData.backFootShims = this.mMeasuredData.backFootShims;

		// Measured angles cover both planes, whereas a live update fills only one plane.
		this.mAnglesData.spacerAHAngle = spacerAngle(this.mSpacerLength, this.mMeasuredData.horizontalRatio, this.mMeasuredData.horizontalOffset);
		this.mAnglesData.spacerBHAngle = this.mMeasuredData.horizontalRatio - this.mAnglesData.spacerAHAngle;
		this.mAnglesData.spacerAVAngle = spacerAngle(this.mSpacerLength, this.mMeasuredData.verticalRatio, this.mMeasuredData.verticalOffset);
		this.mAnglesData.spacerBVAngle = this.mMeasuredData.verticalRatio - this.mAnglesData.spacerAVAngle;

		// The live angles hold the measured ones until the next setLiveValuesForS call.
		this.mLiveAngles.spacerAHAngle = this.mAnglesData.spacerAHAngle;
		this.mLiveAngles.spacerBHAngle = this.mAnglesData.spacerBHAngle;
		this.mLiveAngles.spacerAVAngle = this.mAnglesData.spacerAVAngle;
		this.mLiveAngles.spacerBVAngle = this.mAnglesData.spacerBVAngle;
	}

	/**
	 * Returns the Horizontal Rotation of the ShaftA spacer.
	 * @return the Horizontal Angle of ShaftA.
	 */
	public double getHorizontalAAngle()
	{
		return this.mAnglesData.spacerAHAngle;
	}

	/**
	 * Returns the Horizontal Rotation of the ShaftB spacer.
	 * @return the Horizontal Angle of ShaftB.
	 */
	public double getHorizontalBAngle()
	{
		return this.mAnglesData.spacerBHAngle;
	}

	/**
	 * Returns the Vertical Rotation of the ShaftA spacer.
	 * @return the Vertical Angle of ShaftA.
	 */
	public double getVerticalAAngle()
	{
		return this.mAnglesData.spacerAVAngle;
	}

	/**
	 * Returns the Vertical Rotation of the ShaftB spacer.
	 * @return the Vertical Angle of ShaftB.
	 */
	public double getVerticalBAngle()
	{
		return this.mAnglesData.spacerBVAngle;
	}

	public double getHorizontalAAngleLive()
	{
		return this.mLiveAngles.spacerAHAngle;
	}

	public double getHorizontalBAngleLive()
	{
		return this.mLiveAngles.spacerBHAngle;
	}

	public double getVerticalAAngleLive()
	{
		return this.mLiveAngles.spacerAVAngle;
	}

	public double getVerticalBAngleLive()
	{
		return this.mLiveAngles.spacerBVAngle;
	}

	/**
	 * Returns the Angle for ShaftA between the Alignment parallel planes.
	 */
	private double spacerAngle(double spacerLength, double flatAngle, double flatOffset)
	{
		// Example: a length of 0.5, a ratio of 0.001 and an offset of 0.0002 give (0.00025 +
		// 0.0002) / 0.5 = 0.0009. A zero length yields an infinite or NaN result.
		return ((flatAngle * (spacerLength / 2.0) + flatOffset) / spacerLength);
	}

	/**
	 * Returns the Angle for ShaftA between the Alignment parallel planes
	 * with spacerlength.
	 */
	public static double spacerAngle2(double spacerLength, double flatAngle, double flatOffset)
	{
		// This uses the same formula as spacerAngle but needs no instance.
		return ((flatAngle * (spacerLength / 2.0) + flatOffset) / spacerLength);
	}

	/**
	 * Inner class for data of SpacerCalculation.
	 */
	private class AnglesDataObject
	{
		/**
		 * The horizontal angle of the spacer on ShaftA.
		 */
		protected double spacerAHAngle;

		/**
		 * The horizontal angle of the spacer on ShaftB.
		 */
		protected double spacerBHAngle;

		/**
		 * The vertical angle of the spacer on ShaftA.
		 */
		protected double spacerAVAngle;

		/**
		 * The vertical angle of the spacer on ShaftB.
		 */
		protected double spacerBVAngle;
	}
}
