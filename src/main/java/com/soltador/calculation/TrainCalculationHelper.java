package com.soltador.calculation;

/**
 * Helper Class for TrainCalculation.
 * @deprecated
 */
@Deprecated
public class TrainCalculationHelper
{

	/**
	 * To rotate a point around an origin by the given angles.
	 * @param point Object to be rotated
	 * @param origin the rotation center
	 * @param hAngle the horizontal angle to be rotated
	 * @param vAngle the vertical angle to be rotated
	 */
	protected void rotateAround(Point3d point, Point3d origin, double hAngle, double vAngle)
	{
		// A NaN angle skips the rotation in that plane.
		if (!Double.isNaN(hAngle))
		{
			// Rotates in the x-z plane around origin; y is left as it is.
			point.set(
					origin.x + Math.cos(hAngle) * (point.x - origin.x) + Math.sin(hAngle) * (point.z - origin.z),
					point.y,
					origin.z - Math.sin(hAngle) * (point.x - origin.x) + Math.cos(hAngle) * (point.z - origin.z));
		}

		if (!Double.isNaN(vAngle))
		{
			// This uses x and z as already changed by the horizontal step, so the order of the two
			// steps matters.
			point.set(
					point.x,
					origin.y + Math.cos(vAngle) * (point.y - origin.y) + Math.sin(vAngle) * (point.z - origin.z),
					origin.z - Math.sin(vAngle) * (point.y - origin.y) + Math.cos(vAngle) * (point.z - origin.z));
		}

		// This is to set undefined angles as undefined offsets
		if (Double.isNaN(hAngle))
		{
			point.set(Double.NaN, point.y, point.z);
		}
		if (Double.isNaN(vAngle))
		{
			point.set(point.x, Double.NaN, point.z);
		}
	}

	/**
	 * To place a point at the origin shifted by the given offsets.
	 * @param m Point3D to be shifted
	 * @param origin the back foot point offset
	 * @param hOffset the horizontal offset to shift
	 * @param vOffset the vertical offset to shift
	 */
	protected void shift(Point3d m, Point3d origin, double hOffset, double vOffset)
	{
		// The result ignores m's previous coordinates, and z is copied from origin.
		m.set(
				origin.x + hOffset,
				origin.y + vOffset,
				origin.z);
	}

	/**
	 * Updates angle and offset with the given two points m1 and m2.
	 * @param offsetData is where we store the offset data
	 * @param m1 is the first point to get angle from
	 * @param m2 is the second point to get angle from
	 * @param deconstruct true to measure from m1 towards m2, false from m2 towards m1
	 */
	protected void updateAngleAndOffset(OffsetData offsetData, Point3d m1, Point3d m2, boolean deconstruct)
	{
		// The offsets are m1's raw coordinates, not values relative to m2.
		offsetData.horizontalOffset = m1.x;
		offsetData.verticalOffset = m1.y;
		if (deconstruct)
		{
			// dy/dx = (m2.x-m1.x)/(m2.z-m1.z)
			offsetData.horizontalAngle = Math.atan2(m2.x - m1.x, m2.z - m1.z);
			// dy/dx = (m2.y-m1.y)/(m2.z-m1.z);
			offsetData.verticalAngle = Math.atan2(m2.y - m1.y, m2.z - m1.z);
		}
		else
		{
			// Both differences are negated, so each angle differs by pi from the deconstruct
			// branch.
			offsetData.horizontalAngle = Math.atan2(m1.x - m2.x, m1.z - m2.z);
			offsetData.verticalAngle = Math.atan2(m1.y - m2.y, m1.z - m2.z);
		}
	}
}
