/*
 * Carries one train component's offsets, angles and segment lengths, together with measured and
 * live positions of two couplings and two feet held as Point3d objects. It can be passed between
 * Android components as a Parcelable. The default constructor builds all eight points at the
 * origin. writeToParcel() and the Parcel constructor must agree on one order: the three lengths,
 * then the vertical pair, the horizontal pair, the four measured points and the four live points.
 */
package com.soltador.calculation;

import android.os.Parcel;
import android.os.Parcelable;

public class TrainComponent implements Parcelable
{
	public double hOffset;
	public double hAngle;
	public double vOffset;
	public double vAngle;

	public double lengthCToF1;
	public double lengthF1ToF2;
	
	public double lengthF2ToC;

	// Positions of couplings and feet.
	public Point3d coupling1;
	public Point3d foot1;
	public Point3d foot2;
	public Point3d coupling2;

	// Live positions of couplings and feet.
	public Point3d coupling1Live;
	public Point3d foot1Live;
	public Point3d foot2Live;
	public Point3d coupling2Live;

	/**
	 * Every position starts at (0, 0, 0), so each point field holds an object before any
	 * calculation writes to it.
	 */
	public TrainComponent()
	{
		this.coupling1 = TrainCalculation.Point3dMake(0, 0, 0);
		this.foot1 = TrainCalculation.Point3dMake(0, 0, 0);
		this.foot2 = TrainCalculation.Point3dMake(0, 0, 0);
		this.coupling2 = TrainCalculation.Point3dMake(0, 0, 0);
		this.coupling1Live = TrainCalculation.Point3dMake(0, 0, 0);
		this.foot1Live = TrainCalculation.Point3dMake(0, 0, 0);
		this.foot2Live = TrainCalculation.Point3dMake(0, 0, 0);
		this.coupling2Live = TrainCalculation.Point3dMake(0, 0, 0);
	}

	/**
	 * Fields are read in exactly the order writeToParcel() writes them; changing the order in only
	 * one place would shift every later value. Point3d's class loader is needed to rebuild the
	 * nested points.
	 */
	protected TrainComponent(Parcel in)
	{
		lengthCToF1 = in.readDouble();
		lengthF1ToF2 = in.readDouble();
		lengthF2ToC = in.readDouble();

		vOffset = in.readDouble();
		vAngle = in.readDouble();

		hOffset = in.readDouble();
		hAngle = in.readDouble();
		
		coupling1 = in.readParcelable(Point3d.class.getClassLoader());
		foot1 = in.readParcelable(Point3d.class.getClassLoader());
		foot2 = in.readParcelable(Point3d.class.getClassLoader());
		coupling2 = in.readParcelable(Point3d.class.getClassLoader());
		
		coupling1Live = in.readParcelable(Point3d.class.getClassLoader());
		foot1Live = in.readParcelable(Point3d.class.getClassLoader());
		foot2Live = in.readParcelable(Point3d.class.getClassLoader());
		coupling2Live = in.readParcelable(Point3d.class.getClassLoader());
	}

	/**
	 * Android looks up this static CREATOR to unmarshal instances. newArray() returns an array
	 * whose entries are all null.
	 */
	public static final Creator<TrainComponent> CREATOR = new Creator<TrainComponent>()
	{
		@Override
		public TrainComponent createFromParcel(Parcel in)
		{
			return new TrainComponent(in);
		}

		@Override
		public TrainComponent[] newArray(int size)
		{
			return new TrainComponent[size];
		}
	};

	@Override
	public int describeContents()
	{
		// Returning 0 means the parcel carries no special objects such as file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeDouble(lengthCToF1);
		dest.writeDouble(lengthF1ToF2);
		dest.writeDouble(lengthF2ToC);

		dest.writeDouble(vOffset);
		dest.writeDouble(vAngle);

		dest.writeDouble(hOffset);
		dest.writeDouble(hAngle);

		// Parcel.writeParcelable writes a null marker for a null point, so a null point comes back
		// as null.
		dest.writeParcelable(coupling1, flags);
		dest.writeParcelable(foot1, flags);
		dest.writeParcelable(foot2, flags);
		dest.writeParcelable(coupling2, flags);
		
		dest.writeParcelable(coupling1Live, flags);
		dest.writeParcelable(foot1Live, flags);
		dest.writeParcelable(foot2Live, flags);
		dest.writeParcelable(coupling2Live, flags);
	}

	/**
	 * Each getter returns the stored Point3d itself, so a caller that changes the returned point
	 * changes this component.
	 */
	public Point3d getCoupling1()
	{
		return this.coupling1;
	}

	public Point3d getFoot1()
	{
		return this.foot1;
	}

	public Point3d getFoot2()
	{
		return this.foot2;
	}

	public Point3d getCoupling2()
	{
		return this.coupling2;
	}

	public Point3d getCoupling1Live()
	{
		return this.coupling1Live;
	}

	public Point3d getFoot1Live()
	{
		return this.foot1Live;
	}

	public Point3d getFoot2Live()
	{
		return this.foot2Live;
	}

	public Point3d getCoupling2Live()
	{
		return this.coupling2Live;
	}
}
