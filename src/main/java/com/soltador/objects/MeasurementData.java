/*
 * Mutable holder for one reading: pitch and roll plus two distances, all floats that default to 0.
 */
package com.soltador.objects;

public class MeasurementData {

    private float mRoll;
    private float mPitch;
    private float mDistanceA;
    private float mDistanceB;

    /**
     * Takes pitch before roll, the reverse of the field order; both distances stay 0.
     */
    public MeasurementData(float pitch, float roll){
        mRoll = roll;
        mPitch = pitch;
    }

    public MeasurementData() {

    }

    public float getRoll() {
        return mRoll;
    }

    public void setRoll(float roll) {
        this.mRoll = roll;
    }

    public float getPitch() {
        return mPitch;
    }

    public void setPitch(float pitch) {
        this.mPitch = pitch;
    }

    public float getDistanceA() {
        return mDistanceA;
    }

    public void setDistanceA(float distanceA) {
        this.mDistanceA = distanceA;
    }

    public float getDistanceB() {
        return mDistanceB;
    }

    public void setDistanceB(float distanceB) {
        this.mDistanceB = distanceB;
    }

}
