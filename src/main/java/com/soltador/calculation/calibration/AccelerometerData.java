/*
 * Carries one accelerometer calibration record, a timestamp with six x, y and z readings, between
 * Android components as a Parcelable; writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.soltador.calculation.calibration;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Calibration record of the accelerometer: x, y and z readings taken in the six static poses that
 * AccelerometerCalibrator fits against.
 */
public class AccelerometerData implements Parcelable {
    private static final int NO_OF_ACCELEROMETER_MEASUREMENTS = 6;

    private int timestamp;
    /**
     * Preallocated at length 6 so the decoders and the Parcel constructor can fill them in place.
     */
    private float xValues[] = new float[NO_OF_ACCELEROMETER_MEASUREMENTS];
    private float yValues[] = new float[NO_OF_ACCELEROMETER_MEASUREMENTS];
    private float zValues[] = new float[NO_OF_ACCELEROMETER_MEASUREMENTS];

    public AccelerometerData() {
    }

    /**
     * Reads back in the order writeToParcel writes: timestamp, then x, y and z. readFloatArray
     * fills the preallocated arrays in place and throws when the written length differs from
     * theirs, so a record only comes back from a Parcel while each array it was written with held
     * six values.
     */
    protected AccelerometerData(Parcel in) {
        timestamp = in.readInt();
        in.readFloatArray(xValues);
        in.readFloatArray(yValues);
        in.readFloatArray(zValues);
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns the array itself, so writes through it change this record.
     */
    public float[] getxValues() {
        return xValues;
    }

    /**
     * Stores the given reference as it is; its length is what the Parcel constructor on the
     * reading side must match.
     */
    public void setxValues(float[] xValues) {
        this.xValues = xValues;
    }

    public float[] getyValues() {
        return yValues;
    }

    public void setyValues(float[] yValues) {
        this.yValues = yValues;
    }

    public float[] getzValues() {
        return zValues;
    }

    public void setzValues(float[] zValues) {
        this.zValues = zValues;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(timestamp);
        dest.writeFloatArray(xValues);
        dest.writeFloatArray(yValues);
        dest.writeFloatArray(zValues);
    }

    public static final Parcelable.Creator<AccelerometerData> CREATOR = new Parcelable.Creator<AccelerometerData>() {
        @Override
        public AccelerometerData createFromParcel(Parcel in) {
            return new AccelerometerData(in);
        }

        @Override
        public AccelerometerData[] newArray(int size) {
            return new AccelerometerData[size];
        }
    };

    /**
     * Like PsdData and ProductionData, equality and hash use the timestamp only.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AccelerometerData)) return false;

        AccelerometerData that = (AccelerometerData) o;

        return timestamp == that.timestamp;
    }

    /**
     * Agrees with equals: equal timestamps give equal hashes, whatever the readings.
     */
    @Override
    public int hashCode() {
        return timestamp;
    }
}
