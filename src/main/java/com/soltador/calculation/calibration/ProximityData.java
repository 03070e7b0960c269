/*
 * Holds one calibration record: a timestamp and three parallel float arrays of eleven entries,
 * giving a reference value and two raw channel readings per sample. It is Parcelable, and equality
 * and hash code follow the timestamp only.
 */
package com.soltador.calculation.calibration;

import android.os.Parcel;
import android.os.Parcelable;

public class ProximityData extends AlignmentData implements Parcelable {
    public static final int NO_OF_INDUCTIVE_MEASUREMENTS = 11;

    private int timestamp;
    private float refValues[] = new float[NO_OF_INDUCTIVE_MEASUREMENTS];
    private float rawValuesA[] = new float[NO_OF_INDUCTIVE_MEASUREMENTS];
    private float rawValuesB[] = new float[NO_OF_INDUCTIVE_MEASUREMENTS];

    public ProximityData() {
    }

    protected ProximityData(Parcel in) {
        timestamp = in.readInt();
        // readFloatArray fills the preallocated arrays and throws if the parcel holds a different
        // length, so only arrays of NO_OF_INDUCTIVE_MEASUREMENTS entries survive a round trip.
        in.readFloatArray(refValues);
        in.readFloatArray(rawValuesA);
        in.readFloatArray(rawValuesB);
    }

    @Override
    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public float[] getRefValues() {
        return refValues;
    }

    /**
     * Stores the caller's array as is; a length other than eleven is accepted here but breaks
     * reading the parcel back.
     */
    public void setRefValues(float[] refValues) {
        this.refValues = refValues;
    }

    public float[] getRawValuesA() {
        return rawValuesA;
    }

    public void setRawValuesA(float[] rawValuesA) {
        this.rawValuesA = rawValuesA;
    }

    public float[] getRawValuesB() {
        return rawValuesB;
    }

    public void setRawValuesB(float[] rawValuesB) {
        this.rawValuesB = rawValuesB;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written through the getters in the order the parcel constructor reads them.
        dest.writeInt(getTimestamp());
        dest.writeFloatArray(getRefValues());
        dest.writeFloatArray(getRawValuesA());
        dest.writeFloatArray(getRawValuesB());
    }

    public static final Parcelable.Creator<ProximityData> CREATOR = new Parcelable.Creator<ProximityData>() {
        @Override
        public ProximityData createFromParcel(Parcel in) {
            return new ProximityData(in);
        }

        @Override
        public ProximityData[] newArray(int size) {
            return new ProximityData[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProximityData)) return false;

        ProximityData that = (ProximityData) o;

        // Sample arrays are not compared, so two records with the same timestamp are
        // interchangeable in sets and maps.
        return timestamp == that.timestamp;

    }

    @Override
    public int hashCode() {
        return timestamp;
    }


}
