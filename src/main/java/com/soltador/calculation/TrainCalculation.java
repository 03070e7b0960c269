/*
 * Models a chain of components joined by couplings and computes the 3D positions of each
 * component's two coupling points and two feet. Measured results per coupling (offsets and angles)
 * are stored through setResultOffset, which lays the chain out along z and rotates everything
 * downstream of each coupling around it. updateLockedFeetConditionally then re-expresses that raw
 * geometry relative to one or two locked feet and derives each component's offsets and angles. A
 * dirty flag, lockedFeetNeedsUpdate, limits this to after the geometry or the locks change. Live
 * values for the selected coupling move only the selected motor component, in separate live
 * points, and the whole state travels through an Android Parcel.
 */
package com.soltador.calculation;

import android.os.Parcel;
import android.os.Parcelable;

import com.soltador.utilities.Log;

//----------------------------------------------------------------------------------------------------------------------

public class TrainCalculation implements Parcelable {

private static final String TAG = TrainCalculation.class.getSimpleName();

/**
 * Android calls this to rebuild instances through the private Parcel constructor and to allocate
 * typed arrays of them.
 */
public static final Parcelable.Creator<TrainCalculation> CREATOR = new Parcelable.Creator<TrainCalculation>() {
	public TrainCalculation createFromParcel(Parcel in) {
		return new TrainCalculation(in);
	}

	public TrainCalculation[] newArray(int size) {
		return new TrainCalculation[size];
	}
};

//----------------------------------------------------------------------------------------------------------------------

private static final int DEFAULT_COUPLINGS = 2, DEFAULT_LOCKED_FOOT_1 = 0, DEFAULT_LOCKED_FOOT_2 = 1;
/**
 * Defaults lock both feet of component 0 (foot indices 0 and 1). UNLOCKED (-1) marks a locked-foot
 * slot holding no foot; because -1 >> 1 stays -1, it also maps to a negative component in
 * updateLockedFeetConditionally.
 */
private static final int FIRST_MOTOR = 0, UNLOCKED = -1;

/**
 * coupling indexes couplings and motor indexes components; together they pick what
 * updateFeetPositionsLive moves. Locked feet are global foot indices, component index times two
 * plus 0 for foot1 or 1 for foot2, so foot 5 is component 2's foot2; -1 means none.
 */
private int coupling, motor, lockedFoot1, lockedFoot2;
private double verticalOffset, verticalAngle, horizontalOffset, horizontalAngle;
private double frontFootHLive, backFootHLive, frontFootVLive, backFootVLive, frontFootShim, backFootShim, motorVOffsetLive, motorVAngleLive, motorHOffsetLive, motorHAngleLive;
/**
 * Set whenever the raw geometry or a locked foot changes, and cleared only at the end of
 * updateLockedFeetConditionally.
 */
private boolean lockedFeetNeedsUpdate;
/**
 * For N couplings there are N+1 components, and coupling i joins component i to component i+1.
 */
private TrainCoupling[] couplings;
private TrainComponent[] components;

//----------------------------------------------------------------------------------------------------------------------

public TrainCalculation() {
	// Two couplings, hence three components and six feet.
	initWithNumberOfCouplings(DEFAULT_COUPLINGS);
}

//----------------------------------------------------------------------------------------------------------------------

@Override
public int describeContents() {
	// No file descriptors are written, so no content flags are reported.
	return 0;
}

@Override
public void writeToParcel(Parcel out, int flags) {
	// This write order is the wire format, and the Parcel constructor reads in exactly the same
	// sequence. A field added or moved in only one place shifts every later value into the wrong
	// field.
	out.writeTypedArray(this.components, flags);
	out.writeTypedArray(this.couplings, flags);
	out.writeInt(this.coupling);
	out.writeInt(this.motor);
	out.writeDouble(this.frontFootHLive);
	out.writeDouble(this.backFootHLive);
	out.writeDouble(this.frontFootVLive);
	out.writeDouble(this.backFootVLive);
	out.writeDouble(this.frontFootShim);
	out.writeDouble(this.backFootShim);
	out.writeDouble(this.motorVOffsetLive);
	out.writeDouble(this.motorVAngleLive);
	out.writeDouble(this.motorHOffsetLive);
	out.writeDouble(this.motorHAngleLive);
	out.writeDouble(this.verticalOffset);
	out.writeDouble(this.verticalAngle);
	out.writeDouble(this.horizontalOffset);
	out.writeDouble(this.horizontalAngle);
	out.writeInt(this.lockedFoot1);
	out.writeInt(this.lockedFoot2);
	// The boolean is stored as a byte, 1 or 0, and read back as true for any nonzero byte.
	out.writeByte((byte) (this.lockedFeetNeedsUpdate ? 1 : 0));
}

/**
 * Reached only through CREATOR; it mirrors writeToParcel field for field.
 */
private TrainCalculation(Parcel in) {
	this.components = in.createTypedArray(TrainComponent.CREATOR);
	this.couplings = in.createTypedArray(TrainCoupling.CREATOR);
	this.coupling = in.readInt();
	this.motor = in.readInt();
	this.frontFootHLive = in.readDouble();
	this.backFootHLive = in.readDouble();
	this.frontFootVLive = in.readDouble();
	this.backFootVLive = in.readDouble();
	this.frontFootShim = in.readDouble();
	this.backFootShim = in.readDouble();
	this.motorVOffsetLive = in.readDouble();
	this.motorVAngleLive = in.readDouble();
	this.motorHOffsetLive = in.readDouble();
	this.motorHAngleLive = in.readDouble();
	this.verticalOffset = in.readDouble();
	this.verticalAngle = in.readDouble();
	this.horizontalOffset = in.readDouble();
	this.horizontalAngle = in.readDouble();
	this.lockedFoot1 = in.readInt();
	this.lockedFoot2 = in.readInt();
	this.lockedFeetNeedsUpdate = in.readByte() != 0;
}

//----------------------------------------------------------------------------------------------------------------------

private void initWithNumberOfCouplings(int numberOfCouplings) {
	Log.v(TAG, "initWithNumberOfCouplings() " + numberOfCouplings);
	lockedFoot1 = DEFAULT_LOCKED_FOOT_1;
	lockedFoot2 = DEFAULT_LOCKED_FOOT_2;
	// Forces the first updateLockedFeetConditionally call to build the locked frame for the fresh
	// geometry.
	lockedFeetNeedsUpdate = true;
	coupling = 0;
	motor = FIRST_MOTOR;

	// One component more than couplings, so zero couplings gives a single component; a negative
	// count makes Java throw NegativeArraySizeException. Every slot is filled below, so later
	// loops never meet null entries.
	couplings = new TrainCoupling[numberOfCouplings];
	components = new TrainComponent[numberOfCouplings + 1];
	for (int i = 0; i < numberOfCouplings; i++) {
		couplings[i] = new TrainCoupling();
	}
	for (int i = 0; i < numberOfCouplings + 1; i++) {
		components[i] = new TrainComponent();
	}
}

//----------------------------------------------------------------------------------------------------------------------

// Rotate Point Around origo
private Point3d rotatePoint(Point3d rotPoint, Point3d origo, double hRotation, double vRotation) {
	// The horizontal turn rotates the point about origo in the x-z plane. The vertical turn then
	// rotates that result in the y-z plane, using the z already changed by the first turn, so the
	// order of the two steps affects the result.
	Point3d p = rotPoint;
	if (!Double.isNaN(hRotation)) {
		// Example: hRotation = π/2, origo (0,0,0), point (0,0,1) gives x = sin(π/2)·1 = 1 and z =
		// cos(π/2)·1 ≈ 0, so the point becomes (1,0,0).
		p = Point3dMake(
				origo.x + Math.cos(hRotation) * (rotPoint.x - origo.x) + Math.sin(hRotation) * (rotPoint.z - origo.z),
				rotPoint.y,
				origo.z - Math.sin(hRotation) * (rotPoint.x - origo.x) + Math.cos(hRotation) * (rotPoint.z - origo.z)
		);
	}
	if (!Double.isNaN(vRotation)) {
		p = Point3dMake(
				p.x,
				origo.y + Math.cos(vRotation) * (p.y - origo.y) + Math.sin(vRotation) * (p.z - origo.z),
				origo.z - Math.sin(vRotation) * (p.y - origo.y) + Math.cos(vRotation) * (p.z - origo.z)
		);
	}

	// A NaN angle skips its rotation and then sets the matching coordinate to NaN (x for
	// horizontal, y for vertical), so an unknown angle shows up in the result rather than passing
	// as zero. Every path builds a new Point3d, so the input point is left unchanged.
	if (Double.isNaN(hRotation)) {
		p = Point3dMake(Double.NaN, p.y, p.z);
	}

	if (Double.isNaN(vRotation)) {
		p = Point3dMake(p.x, Double.NaN, p.z);
	}
	return p;
}

//----------------------------------------------------------------------------------------------------------------------

private void updateFeetPositionsFromResult() {
	Log.v(TAG, "updateFeetPositionsFromResult()");
	{
		// The first pass lays the chain out straight along z from the stored lengths. With every
		// length 0.1, component 0 gets coupling1 z 0, foot1 0.1, foot2 0.2, coupling2 0.3, and
		// component 1 starts at z 0.3.
		double horizontalOffset = 0, verticalOffset = 0, lastCz = 0;
		int i = 0;
		for (TrainComponent component : components) {
			// Each component starts at the previous coupling2 z, shifted in x and y by the summed
			// offsets of all couplings before it; component 2, for example, carries the offsets of
			// couplings 0 and 1.
			component.coupling1 = Point3dMake(horizontalOffset, verticalOffset, lastCz);
			component.foot1 = Point3dMake(
					component.coupling1.x,
					component.coupling1.y,
					component.coupling1.z + component.lengthCToF1
			);
			component.foot2 = Point3dMake(
					component.foot1.x,
					component.foot1.y,
					component.foot1.z + component.lengthF1ToF2
			);
			component.coupling2 = Point3dMake(
					component.foot2.x,
					component.foot2.y,
					component.foot2.z + component.lengthF2ToC
			);
			// components has one entry more than couplings, so the last component adds no coupling
			// offset.
			if (i < couplings.length) {
				horizontalOffset += couplings[i].horizontalOffset;
				verticalOffset += couplings[i].verticalOffset;
				lastCz = component.coupling2.z;
				i++;
			}
		}
	}

	// Rotate every component after each coupling around that coupling's point
	int i = 1;
	for (TrainCoupling coupling : couplings) {
		double ah = coupling.horizontalAngle;
		double av = coupling.verticalAngle;
		// The pivot is captured before the inner loop, so all four points of every affected
		// component turn about the same point even though the loop replaces
		// components[i].coupling1.
		Point3d coupling1 = components[i].coupling1;

		for (int j = i; j < components.length; j++) {
			TrainComponent component = components[j];
			component.coupling1 = rotatePoint(component.coupling1, coupling1, ah, av);
			component.foot1 = rotatePoint(component.foot1, coupling1, ah, av);
			component.foot2 = rotatePoint(component.foot2, coupling1, ah, av);
			component.coupling2 = rotatePoint(component.coupling2, coupling1, ah, av);
		}

		i++;
	}

	// The raw coordinates are no longer in the locked-feet frame, so the next
	// updateLockedFeetConditionally must redo it.
	lockedFeetNeedsUpdate = true;
}

//----------------------------------------------------------------------------------------------------------------------

private void updateFeetPositionsLive() {
	Log.v(TAG, "updateFeetPositionsLive()");

	// Reads the coupling selected by setCoupling, not the index passed to setLiveCouplingOffset.
	TrainCoupling coupling = couplings[this.coupling];

	// Each delta is the live value minus the last stored result: dx and dy are offsets, ah and da
	// are angles. Example: a live horizontal offset of 0.003 against a result of 0.001 gives dx =
	// 0.002.
	double dy = coupling.verticalOffsetLive - coupling.verticalOffset;
	double da = coupling.verticalAngleLive - coupling.verticalAngle;
	double dx = coupling.horizontalOffsetLive - coupling.horizontalOffset;
	double ah = coupling.horizontalAngleLive - coupling.horizontalAngle;

	TrainComponent component = components[motor];

	// motor == coupling means the motor is the component ahead of the joint (its coupling2 is the
	// joint), and motor == coupling + 1 means the one after it. Any other motor leaves the live
	// points untouched. The ++cpld changes only this local copy.
	int cpld = this.coupling;
	if (motor == cpld) {
		// The component ahead is shifted by the negated deltas and turned by the negated angles
		// about its own coupling2Live, which is not rotated because it is the pivot. With dx =
		// 0.002, every point moves by -0.002 in x.
		component.coupling1Live = Point3dMake(component.coupling1.x - dx, component.coupling1.y - dy, component.coupling1.z);
		component.foot1Live = Point3dMake(component.foot1.x - dx, component.foot1.y - dy, component.foot1.z);
		component.foot2Live = Point3dMake(component.foot2.x - dx, component.foot2.y - dy, component.foot2.z);
		component.coupling2Live = Point3dMake(component.coupling2.x - dx, component.coupling2.y - dy, component.coupling2.z);
		// The live points come from the non-live points, so they sit in the locked frame only if
		// updateLockedFeetConditionally has run since the last result change.
		component.coupling1Live = rotatePoint(component.coupling1Live, component.coupling2Live, -ah, -da);
		component.foot1Live = rotatePoint(component.foot1Live, component.coupling2Live, -ah, -da);
		component.foot2Live = rotatePoint(component.foot2Live, component.coupling2Live, -ah, -da);

		// Offsets are read at the joint, and the angles follow the foot1 to coupling2 line, the
		// same convention used for component 0 in updateLockedFeetConditionally.
		component.hOffset = component.coupling2Live.x;
		component.vOffset = component.coupling2Live.y;
		component.hAngle = Math.atan2(component.coupling2Live.x - component.foot1Live.x, component.coupling2Live.z - component.foot1Live.z);
		component.vAngle = Math.atan2(component.coupling2Live.y - component.foot1Live.y, component.coupling2Live.z - component.foot1Live.z);
	}
	else if (motor == ++cpld) {
		// The component after the joint moves with the positive deltas, turns about its
		// coupling1Live, and is then measured from coupling1 to foot2, like components 1 onward in
		// the locked-frame pass.
		component.coupling1Live = Point3dMake(component.coupling1.x + dx, component.coupling1.y + dy, component.coupling1.z);
		component.foot1Live = Point3dMake(component.foot1.x + dx, component.foot1.y + dy, component.foot1.z);
		component.foot2Live = Point3dMake(component.foot2.x + dx, component.foot2.y + dy, component.foot2.z);
		component.coupling2Live = Point3dMake(component.coupling2.x + dx, component.coupling2.y + dy, component.coupling2.z);
		component.foot1Live = rotatePoint(component.foot1Live, component.coupling1Live, ah, da);
		component.foot2Live = rotatePoint(component.foot2Live, component.coupling1Live, ah, da);
		component.coupling2Live = rotatePoint(component.coupling2Live, component.coupling1Live, ah, da);

		component.hOffset = component.coupling1Live.x;
		component.vOffset = component.coupling1Live.y;
		component.hAngle = Math.atan2(component.foot2Live.x - component.coupling1Live.x, component.foot2Live.z - component.coupling1Live.z);
		component.vAngle = Math.atan2(component.foot2Live.y - component.coupling1Live.y, component.foot2Live.z - component.coupling1Live.z);
	}
}

//----------------------------------------------------------------------------------------------------------------------

private void offsetTrain(Point3d offset) {
	// Only x and y are shifted; z is kept, so points keep their positions along the chain.
	Log.v(TAG, "offsetTrain() " + offset.toString());
	for (TrainComponent component : components) {
		component.coupling1 = Point3dMake(component.coupling1.x - offset.x, component.coupling1.y - offset.y, component.coupling1.z);
		component.foot1 = Point3dMake(component.foot1.x - offset.x, component.foot1.y - offset.y, component.foot1.z);
		component.foot2 = Point3dMake(component.foot2.x - offset.x, component.foot2.y - offset.y, component.foot2.z);
		component.coupling2 = Point3dMake(component.coupling2.x - offset.x, component.coupling2.y - offset.y, component.coupling2.z);
	}
}

//----------------------------------------------------------------------------------------------------------------------

private void rotateTrainAround(Point3d rotationpoint, double hRotation, double vRotation) {
	// Turns all four points of every component about one shared point.
	Log.v(TAG, "rotateTrainAround() point: " + rotationpoint.toString() + " hAngle: " + hRotation + " vAngle: " + vRotation);
	for (TrainComponent component : components) {
		component.coupling1 = rotatePoint(component.coupling1, rotationpoint, hRotation, vRotation);
		component.foot1 = rotatePoint(component.foot1, rotationpoint, hRotation, vRotation);
		component.foot2 = rotatePoint(component.foot2, rotationpoint, hRotation, vRotation);
		component.coupling2 = rotatePoint(component.coupling2, rotationpoint, hRotation, vRotation);
	}
}

//----------------------------------------------------------------------------------------------------------------------

public static Point3d Point3dMake(double x, double y, double z) {
	// Each call creates a new Point3d, so callers replace points instead of mutating ones that
	// other fields may reference.
	Point3d point3d = new Point3d();
	point3d.x = x;
	point3d.y = y;
	point3d.z = z;
	return point3d;
}

//----------------------------------------------------------------------------------------------------------------------

public void setCoupling(int newCoupling) {
	Log.v(TAG, "setCoupling() coupling: " + newCoupling);
	// An index at or above the coupling count is ignored without notice, and no recalculation
	// follows either way.
	if (newCoupling < couplings.length) {
		coupling = newCoupling;
	}
}

//----------------------------------------------------------------------------------------------------------------------

public void setMotor(int mot) {
	Log.v(TAG, "setMotor() motor: " + mot);
	// An index at or above the component count is ignored; the new motor takes effect at the next
	// setLiveCouplingOffset.
	if (mot < components.length) {
		motor = mot;
	}
}

//----------------------------------------------------------------------------------------------------------------------

public boolean isMotorLocked(int mot) {
	// Motor 1 owns feet 2 and 3, and it counts as locked only when slot 1 holds 2 and slot 2 holds
	// 3. setLockedFeet keeps the smaller foot in slot 1, which makes this ordered test sufficient.
	int foot1 = mot * 2;
	int foot2 = foot1 + 1;
	boolean ret = (lockedFoot1 == foot1) && (lockedFoot2 == foot2);
	Log.d(TAG, "isMotorLocked() motor: " + mot + " isLocked: " + ret + " foot1 " + foot1 + " foot2 " + foot2 + " lockedfoot1 " + lockedFoot1 + " lockedfoot2 " + lockedFoot2);
	return ret;
}

//----------------------------------------------------------------------------------------------------------------------

public void setLockedFeet(int foot1, int foot2) {
	Log.d(TAG, "setLockedFeet() foot1: " + foot1 + " foot2: " + foot2);

	// Each component has two feet, so three components give maxfeet 6. Each slot takes a new value
	// only if it differs and is below maxfeet, and a changed slot marks the geometry dirty.
	int maxfeet = components.length * 2;

	// Set new values if in range and not same value, mark locked feet as changed (lockedFeetNeedsUpdate)
	if ((lockedFoot1 != foot1) && (foot1 < maxfeet)) {
		lockedFoot1 = foot1;
		lockedFeetNeedsUpdate = true;
	}

	if ((lockedFoot2 != foot2) && (foot2 < maxfeet)) {
		lockedFoot2 = foot2;
		lockedFeetNeedsUpdate = true;
	}

	// Normalization: (-1, 3) becomes (3, -1), so a single locked foot always sits in slot 1, and
	// (5, 2) is swapped to (2, 5). Both slots at -1 stay as they are.
	if ((lockedFoot1 != UNLOCKED) || (lockedFoot2 == UNLOCKED)) {
		// Swap if 0<=lockedfoot2<lockedfoot1 - lockedfoot1 must be smaller than lockedfoot2
		if ((UNLOCKED < lockedFoot2) && (lockedFoot2 < lockedFoot1)) {
			int previousFoot1 = lockedFoot1;
			lockedFoot1 = lockedFoot2;
			lockedFoot2 = previousFoot1;
		}
	}
	else {
		// Only the first foot is unlocked: move the locked one first
		lockedFoot1 = lockedFoot2;
		lockedFoot2 = UNLOCKED;
	}

	// Recomputes at once; this does nothing if neither slot changed.
	updateLockedFeetConditionally();
}

//----------------------------------------------------------------------------------------------------------------------

public boolean areLockedFeetValid() {
	return true;
}

//----------------------------------------------------------------------------------------------------------------------

public void updateLockedFeetConditionally() {
	Log.v(TAG, "updateLockedFeetConditionally() lockedFeetNeedsUpdate: " + lockedFeetNeedsUpdate);
	// Skipped when clean, so repeated calls after one change cost one recomputation.
	if (lockedFeetNeedsUpdate) {
		// Raw geometry is rebuilt first because the previous pass already moved and rotated the
		// stored points, and transforming them again would compound the shifts.
		updateFeetPositionsFromResult();

		Point3d foot1Pos;
		double ah = 0.0D, av = 0.0D;


		// The shift maps a foot index to its component and the low bit picks the foot: lockedFoot1
		// = 3 gives component 1, foot2. An unlocked slot 1 (-1) falls back to component 0's foot1.
		int foot1comp = lockedFoot1 >> 1;
		if (foot1comp < 0) {
			foot1Pos = components[0].foot1;
		}
		else {
			if ((lockedFoot1 & 1) == 0) {
				foot1Pos = components[foot1comp].foot1;
			}
			else {
				foot1Pos = components[foot1comp].foot2;
			}
		}

		// With no second locked foot, both angles stay 0 and the train is only translated.
		int foot2comp = lockedFoot2 >> 1;
		if (foot2comp >= 0) {
			Point3d foot2Pos;
			if ((lockedFoot2 & 1) == 0) {
				foot2Pos = components[foot2comp].foot1;
			}
			else {
				foot2Pos = components[foot2comp].foot2;
			}

			// atan2(dx, dz) is the angle of the foot1 to foot2 line from the z axis in the x-z
			// plane, and av is the same in y-z. Foot 2 lying 0.1 further along z and 0.001 further
			// in x gives ah ≈ 0.01 rad.
			ah = Math.atan2(foot2Pos.x - foot1Pos.x, foot2Pos.z - foot1Pos.z);
			av = Math.atan2(foot2Pos.y - foot1Pos.y, foot2Pos.z - foot1Pos.z);
		}

		// Translating puts locked foot 1 at x = y = 0, and the negated horizontal turn about (0,
		// 0, foot1 z) then brings locked foot 2 to x = 0. foot1Pos still refers to the point
		// before the offset, but only its z is used, and offsetTrain leaves z unchanged.
		offsetTrain(foot1Pos);
		rotateTrainAround(Point3dMake(0, 0, foot1Pos.z), -ah, -av);

		// Must come after updateFeetPositionsFromResult, which set the flag back to true.
		lockedFeetNeedsUpdate = false;

		// Each component is measured at a joint: component 0 at its coupling2, which joins
		// coupling 0, with angles along foot1 to coupling2. Every later component is measured at
		// its coupling1, with angles along coupling1 to foot2.
		components[0].hOffset = components[0].coupling2.x;
		components[0].vOffset = components[0].coupling2.y;
		components[0].hAngle = Math.atan2(components[0].coupling2.x - components[0].foot1.x, components[0].coupling2.z - components[0].foot1.z);
		components[0].vAngle = Math.atan2(components[0].coupling2.y - components[0].foot1.y, components[0].coupling2.z - components[0].foot1.z);
		for (int i = 1; i < components.length; i++) {
			components[i].hOffset = components[i].coupling1.x;
			components[i].vOffset = components[i].coupling1.y;
			components[i].hAngle = Math.atan2(components[i].foot2.x - components[i].coupling1.x, components[i].foot2.z - components[i].coupling1.z);
			components[i].vAngle = Math.atan2(components[i].foot2.y - components[i].coupling1.y, components[i].foot2.z - components[i].coupling1.z);
		}
	}
}

//----------------------------------------------------------------------------------------------------------------------

public double getVerticalOffset() {
	return verticalOffset;
}

//----------------------------------------------------------------------------------------------------------------------

public double getVerticalAngle() {
	return verticalAngle;
}

//----------------------------------------------------------------------------------------------------------------------

public double getHorizontalOffset() {
	return horizontalOffset;
}

//----------------------------------------------------------------------------------------------------------------------

public double getHorizontalAngle() {
	return horizontalAngle;
}

//----------------------------------------------------------------------------------------------------------------------

public double getFrontFootHLive() {
	return frontFootHLive;
}

//----------------------------------------------------------------------------------------------------------------------

public double getBackFootHLive() {
	return backFootHLive;
}

//----------------------------------------------------------------------------------------------------------------------

public double getFrontFootVLive() {
	return frontFootVLive;
}

//----------------------------------------------------------------------------------------------------------------------

public double getBackFootVLive() {
	return backFootVLive;
}

//----------------------------------------------------------------------------------------------------------------------

public double getFrontFootShim() {
	return frontFootShim;
}

//----------------------------------------------------------------------------------------------------------------------

public double getBackFootShim() {
	return backFootShim;
}

//----------------------------------------------------------------------------------------------------------------------

public double getMotorVOffsetLive() {
	return motorVOffsetLive;
}

//----------------------------------------------------------------------------------------------------------------------

public double getMotorVAngleLive() {
	return motorVAngleLive;
}

//----------------------------------------------------------------------------------------------------------------------

public double getMotorHOffsetLive() {
	return motorHOffsetLive;
}

//----------------------------------------------------------------------------------------------------------------------

public double getMotorHAngleLive() {
	return motorHAngleLive;
}

//----------------------------------------------------------------------------------------------------------------------

public int getNbrOfCouplings() {
	// The component count is always one more than this.
	return couplings.length;
}

//----------------------------------------------------------------------------------------------------------------------

public int getLockedFoot1() {
	return lockedFoot1;
}

//----------------------------------------------------------------------------------------------------------------------

public int getLockedFoot2() {
	return lockedFoot2;
}

//----------------------------------------------------------------------------------------------------------------------

public void setResultOffset(final int coupling, final double horizontalOffset, final double verticalOffset, final double horizontalAngle, final double verticalAngle) {
	Log.d(TAG, "setResultOffset() coupling: " + coupling + " hOffset: " + horizontalOffset + " vOffset: " + verticalOffset + " hAngle: " + horizontalAngle + " vAngle: " + verticalAngle);

	// An index outside 0 to count minus 1 throws ArrayIndexOutOfBoundsException.
	TrainCoupling c = couplings[coupling];
	c.horizontalOffset = horizontalOffset;
	c.verticalOffset = verticalOffset;
	c.horizontalAngle = horizontalAngle;
	c.verticalAngle = verticalAngle;

	// Rebuilds the raw geometry and marks it dirty but does not re-reference it. Call
	// updateLockedFeetConditionally before reading component offsets or angles.
	updateFeetPositionsFromResult();
}

//----------------------------------------------------------------------------------------------------------------------

public void setLiveCouplingOffset(final int coupling, final double horizontalOffset, final double verticalOffset, final double horizontalAngle, final double verticalAngle) {
	Log.v(TAG, "setLiveCouplingOffset() coupling: " + coupling + " hOffset: " + horizontalOffset + " vOffset: " + verticalOffset + " hAngle: " + horizontalAngle + " vAngle: " + verticalAngle);

	// Stored under the given index, but the live update below reads the coupling chosen by
	// setCoupling, so the two should match.
	TrainCoupling c = couplings[coupling];
	c.horizontalOffsetLive = horizontalOffset;
	c.verticalOffsetLive = verticalOffset;
	c.horizontalAngleLive = horizontalAngle;
	c.verticalAngleLive = verticalAngle;

	updateFeetPositionsLive();
}


//----------------------------------------------------------------------------------------------------------------------

public void setCouplingsCount(final int couplingsCount) {
	Log.v(TAG, "setCouplingsCount() couplingsCount: " + couplingsCount);

	// The same count keeps everything. A different count discards all lengths, results and locks,
	// and resets the selection to coupling 0 and motor 0.
	if (couplingsCount != couplings.length) {
		initWithNumberOfCouplings(couplingsCount);
	}
}

//----------------------------------------------------------------------------------------------------------------------

public double getLengthCtoF1(int index) {
	return components[index].lengthCToF1;
}

//----------------------------------------------------------------------------------------------------------------------

public void setLengthCtoF1(final int motor, final double newDistance) {
	Log.d(TAG, "setLengthCtoF1() motor: " + motor + " newDistance: " + newDistance);

	// Setting a length does not recompute positions or set the dirty flag. It takes effect at the
	// next updateFeetPositionsFromResult, such as the one inside setResultOffset.
	components[motor].lengthCToF1 = newDistance;
}

//----------------------------------------------------------------------------------------------------------------------

public double getLengthF1toF2(int index) {
	return components[index].lengthF1ToF2;
}

//----------------------------------------------------------------------------------------------------------------------

public void setLengthF1toF2(final int motor, final double newDistance) {
	Log.v(TAG, "setLengthF1toF2() motor: " + motor + " newDistance: " + newDistance);
	components[motor].lengthF1ToF2 = newDistance;
}

//----------------------------------------------------------------------------------------------------------------------

public double getLengthF2toC(int index) {
	return components[index].lengthF2ToC;
}

//----------------------------------------------------------------------------------------------------------------------

public void setLengthF2toC(final int motor, final double newDistance) {
	Log.v(TAG, "setLengthF2toC() motor: " + motor + " newDistance: " + newDistance);

	components[motor].lengthF2ToC = newDistance;
}

//----------------------------------------------------------------------------------------------------------------------

public double getLengthStoC(int index) {
	return couplings[index].lengthSUToC;
}

//----------------------------------------------------------------------------------------------------------------------

public void setLengthStoC(final int coupling, final double newDistance) {
	Log.v(TAG, "setLengthStoC() coupling: " + coupling + " newDistance: " + newDistance);

	couplings[coupling].lengthSUToC = newDistance;
}

//----------------------------------------------------------------------------------------------------------------------

public double getLengthMtoC(int index) {
	return couplings[index].lengthMUToC;
}

//----------------------------------------------------------------------------------------------------------------------

public void setLengthMtoC(final int coupling, final double newDistance) {
	Log.v(TAG, "setLengthMtoC() coupling: " + coupling + " newDistance: " + newDistance);

	couplings[coupling].lengthMUToC = newDistance;
}

//----------------------------------------------------------------------------------------------------------------------

public TrainComponent getComponent(int index) {
	// Returns the stored component itself, so a caller's changes act directly on this calculation.
	return components[index];
}

//----------------------------------------------------------------------------------------------------------------------

public boolean[] getLockedFeet() {
	// One entry per foot, indexed like lockedFoot1. With six components there are 12 entries, and
	// lock (3, -1) sets only entry 3.
	boolean[] result = new boolean[components.length * 2];
	if (lockedFoot1 != TrainCalculation.UNLOCKED) {
		result[lockedFoot1] = true;
	}

	if (lockedFoot2 != TrainCalculation.UNLOCKED) {
		result[lockedFoot2] = true;
	}

	return result;
}

//----------------------------------------------------------------------------------------------------------------------

public static TrainCalculation generateFakeCalculation() {
	Log.v(TAG, "generateFakeCalculation()");

	// Five couplings give six components. Component 0's coupling-to-foot1 length and component 5's
	// foot2-to-coupling length keep their TrainComponent defaults.
	TrainCalculation result = new TrainCalculation();

	result.setCouplingsCount(5);

	result.setLengthF1toF2(0, .1d);
	result.setLengthF2toC(0, .1d);

	result.setLengthCtoF1(1, .1d);
	result.setLengthF1toF2(1, .1d);
	result.setLengthF2toC(1, .1d);

	result.setLengthCtoF1(2, .1d);
	result.setLengthF1toF2(2, .1d);
	result.setLengthF2toC(2, .1d);

	result.setLengthCtoF1(3, .1d);
	result.setLengthF1toF2(3, .1d);
	result.setLengthF2toC(3, .1d);

	result.setLengthCtoF1(4, .1d);
	result.setLengthF1toF2(4, .1d);
	result.setLengthF2toC(4, .1d);

	result.setLengthCtoF1(5, .1d);
	result.setLengthF1toF2(5, .1d);

	result.setLengthMtoC(0, .1d);
	result.setLengthStoC(0, .1d);

	result.setLengthMtoC(1, .1d);
	result.setLengthStoC(1, .1d);

	result.setLengthMtoC(2, .1d);
	result.setLengthStoC(2, .1d);

	result.setLengthMtoC(3, .1d);
	result.setLengthStoC(3, .1d);

	result.setLengthMtoC(4, .1d);
	result.setLengthStoC(4, .1d);


	// Runs with no results stored yet and the default locks on feet 0 and 1.
	result.updateLockedFeetConditionally();

	result.setCoupling(0);
	// Each coupling gets its result in turn. The last setResultOffset leaves the dirty flag set,
	// so the first updateLockedFeetConditionally on the returned object re-references the chain to
	// the locked feet.
	result.setResultOffset(0, 0.00019900838728631416, 0.0003322703987711378, 0.0009841792467645619, -0.003265037569680551);
	result.updateFeetPositionsFromResult();

	result.setCoupling(1);
	result.setResultOffset(1, 0.00019900854097378864, 0.00033119140560976804, 0.0009841783218133774, -0.003258573018445343);
	result.updateFeetPositionsFromResult();

	result.setCoupling(2);
	result.setResultOffset(2, 0.00019900838728631416, 0.0003322703987711378, 0.0009841792467645619, -0.003265037569680551);
	result.updateFeetPositionsFromResult();

	result.setCoupling(3);
	result.setResultOffset(3, 0.00019900838728631416, 0.000332270398771124, 0.0009841792467645619, -0.003265037569680551);
	result.updateFeetPositionsFromResult();

	result.setCoupling(4);
	result.setResultOffset(4, 0.00019900838728631416, 0.0003322703987711378, 0.0009841792467645619, -0.003265037569680551);
	result.updateFeetPositionsFromResult();

	return result;
}

//----------------------------------------------------------------------------------------------------------------------

}

//----------------------------------------------------------------------------------------------------------------------
