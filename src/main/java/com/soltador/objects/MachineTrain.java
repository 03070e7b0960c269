/*
 * Deprecated Machine subclass with further length fields (F2ToA through SToB) and a separate B set
 * of angle tolerance, offset tolerance, RPM string and coupling diameter. The A accessors hold no
 * state of their own; they read and write the inherited Machine tolerance, RPM and
 * coupling-diameter values. The no-argument constructor fills defaults. The Parcel constructor
 * instead restores every value from the stream, in the order writeToParcel writes it.
 */
package com.soltador.objects;

import android.os.Parcel;
import android.os.Parcelable;

@Deprecated
public class MachineTrain extends Machine {


    /**
     * The F1ToF2 length is not declared here; its getter and setter come from the superclass.
     */
    private double mLengthF2ToA;
    private double mLengthAToF3;
    private double mLengthF3ToF4;
    private double mLengthF4ToB;
    private double mLengthBToF5;
    private double mLengthF5ToF6;
    private double mLengthMToA;
    private double mLengthMToB;
    private double mLengthSToA;
    private double mLengthSToB;
    private double mAngleToleranceB;
    private double mOffsetToleranceB;
    private String mToleranceRpmB;
    private double mCouplingDiameterB;

    /**
     * Starts from defaultValues, so every length field here begins at .1.
     */
    public MachineTrain() {
        defaultValues();
    }

    /**
     * Does not call defaultValues, so every value comes from the parcel. They are read after the
     * superclass part and in the same order writeToParcel uses.
     */
    public MachineTrain(Parcel parcel) {
        super(parcel);
        // The first length goes through the superclass setter, matching the getter writeToParcel
        // uses for it.
        setLengthF1ToF2(parcel.readDouble());
        mLengthF2ToA = parcel.readDouble();
        mLengthAToF3 = parcel.readDouble();
        mLengthF3ToF4 = parcel.readDouble();
        mLengthF4ToB = parcel.readDouble();
        mLengthBToF5 = parcel.readDouble();
        mLengthF5ToF6 = parcel.readDouble();
        mLengthMToA = parcel.readDouble();
        mLengthMToB = parcel.readDouble();
        mLengthSToA = parcel.readDouble();
        mLengthSToB = parcel.readDouble();
        setAngleToleranceB(parcel.readDouble());
        setOffsetToleranceB(parcel.readDouble());
        setToleranceRpmB(parcel.readString());
        setCouplingDiameterB(parcel.readDouble());
    }

    @Override
    public void defaultValues() {
        // Superclass defaults must run first, because the B coupling diameter below copies the
        // inherited coupling diameter.
        super.defaultValues();
        setLengthF1ToF2(.1);
        mLengthF2ToA = .1;
        mLengthAToF3 = .1;
        mLengthF3ToF4 = .1;
        mLengthF4ToB = .1;
        mLengthBToF5 = .1;
        mLengthF5ToF6 = .1;
        mLengthMToA = .1;
        mLengthMToB = .1;
        mLengthSToA = .1;
        mLengthSToB = .1;
        setAngleToleranceB(.0008);
        setOffsetToleranceB(.000101);
        setToleranceRpmB("1000-2000");
        // This is a one-time copy, so later changes to the A diameter leave B unchanged.
        setCouplingDiameterB(getCouplingDiameter());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor: 15 values after the superclass part, 14
        // doubles plus the RPM string in 14th place.
        super.writeToParcel(dest, flags);
        dest.writeDouble(getLengthF1ToF2());
        dest.writeDouble(getLengthF2ToA());
        dest.writeDouble(getmLengthAToF3());
        dest.writeDouble(getLengthF3ToF4());
        dest.writeDouble(getLengthF4ToB());
        dest.writeDouble(getLengthBToF5());
        dest.writeDouble(getLengthF5ToF6());
        dest.writeDouble(getLengthMToA());
        dest.writeDouble(getLengthMToB());
        dest.writeDouble(getLengthSToA());
        dest.writeDouble(getLengthSToB());
        dest.writeDouble(getAngleToleranceB());
        dest.writeDouble(getOffsetToleranceB());
        dest.writeString(getToleranceRpmB());
        dest.writeDouble(getCouplingDiameterB());
    }

    /**
     * Lets Android rebuild instances from a Parcel through the Parcel constructor.
     */
    public static Parcelable.Creator<MachineTrain> CREATOR = new Parcelable.Creator<MachineTrain>() {

        @Override
        public MachineTrain createFromParcel(Parcel source) {
            return new MachineTrain(source);
        }

        @Override
        public MachineTrain[] newArray(int size) {
            return new MachineTrain[size];
        }
    };

    /**
     * Getter for the AToF3 length. It keeps the m prefix that its setter drops, and writeToParcel
     * calls it by this name.
     */
    public double getmLengthAToF3() {
        return mLengthAToF3;
    }


    public void setLengthAToF3(double mLengthAToF3) {
        this.mLengthAToF3 = mLengthAToF3;
    }


    public double getLengthBToF5() {
        return mLengthBToF5;
    }


    public void setLengthBToF5(double mLengthBToF5) {
        this.mLengthBToF5 = mLengthBToF5;
    }


    public double getLengthF2ToA() {
        return mLengthF2ToA;
    }


    public void setLengthF2ToA(double mLengthF2ToA) {
        this.mLengthF2ToA = mLengthF2ToA;
    }


    public double getLengthF3ToF4() {
        return mLengthF3ToF4;
    }


    public void setLengthF3ToF4(double mLengthF3ToF4) {
        this.mLengthF3ToF4 = mLengthF3ToF4;
    }


    public double getLengthF4ToB() {
        return mLengthF4ToB;
    }


    public void setLengthF4ToB(double mLengthF4ToB) {
        this.mLengthF4ToB = mLengthF4ToB;
    }


    public double getLengthF5ToF6() {
        return mLengthF5ToF6;
    }


    public void setLengthF5ToF6(double mLengthF5ToF6) {
        this.mLengthF5ToF6 = mLengthF5ToF6;
    }


    public double getLengthMToA() {
        return mLengthMToA;
    }


    public void setLengthMToA(double mLengthMToA) {
        this.mLengthMToA = mLengthMToA;
    }


    public double getLengthMToB() {
        return mLengthMToB;
    }


    public void setLengthMToB(double mLengthMToB) {
        this.mLengthMToB = mLengthMToB;
    }


    public double getLengthSToA() {
        return mLengthSToA;
    }


    public void setLengthSToA(double mLengthSToA) {
        this.mLengthSToA = mLengthSToA;
    }


    public double getLengthSToB() {
        return mLengthSToB;
    }


    public void setLengthSToB(double mLengthSToB) {
        this.mLengthSToB = mLengthSToB;
    }


    public double getAngleToleranceB() {
        return mAngleToleranceB;
    }


    public void setAngleToleranceB(double mAngleToleranceB) {
        this.mAngleToleranceB = mAngleToleranceB;
    }


    public double getOffsetToleranceB() {
        return mOffsetToleranceB;
    }


    public void setOffsetToleranceB(double mOffsetToleranceB) {
        this.mOffsetToleranceB = mOffsetToleranceB;
    }

    //Aliases
    public double getAngleToleranceA() {
        return getAcceptableAngleTolerance();
    }

    /**
     * The A setters write straight into the inherited Machine fields, so setting an A value is the
     * same as setting the base value.
     */
    public void setAngleToleranceA(double angleToleranceA) {
        setAcceptableAngleTolerance(angleToleranceA);
    }

    public double getOffsetToleranceA() {
        return getAcceptableOffsetTolerance();
    }

    public void setOffsetToleranceA(double offsetToleranceA) {
        setAcceptableOffsetTolerance(offsetToleranceA);
    }

    public String getToleranceRpmA() {
        return getToleranceRpm();
    }

    public void setToleranceRpmA(String toleranceRpmA) {
        setToleranceRpm(toleranceRpmA);
    }

    /**
     * The B values from here on are stored only in this class.
     */
    public String getToleranceRpmB() {
        return mToleranceRpmB;
    }

    public void setToleranceRpmB(String toleranceRpmB) {
        mToleranceRpmB = toleranceRpmB;
    }

    public double getCouplingDiameterB() {
        return mCouplingDiameterB;
    }

    public void setCouplingDiameterB(double couplingDiameterB) {
        mCouplingDiameterB = couplingDiameterB;
    }

    /**
     * Alias for the inherited coupling diameter. The B diameter copied from it in defaultValues is
     * not updated by this setter.
     */
    public void setCouplingDiameterA(double couplingDiameterA) {
        setCouplingDiameter(couplingDiameterA);
    }

    public double getCouplingDiameterA() {
        return getCouplingDiameter();
    }
}
