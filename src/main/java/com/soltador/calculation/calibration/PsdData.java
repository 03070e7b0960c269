/*
 * Mirrors ProximityData for nine samples: a timestamp plus parallel reference, Y1 and Y2 float
 * arrays, Parcelable and identified by timestamp alone.
 */
package com.soltador.calculation.calibration;

import android.os.Parcel;
import android.os.Parcelable;

public class PsdData extends AlignmentData implements Parcelable {
    public static final int NO_OF_PSD_MEASUREMENTS = 9;

    private int timestamp;
    /**
     * Allocated at construction so the parcel constructor can read into them; the setters may
     * replace them.
     */
    private float refValues[] = new float[NO_OF_PSD_MEASUREMENTS];
    private float rawValuesY1[] = new float[NO_OF_PSD_MEASUREMENTS];
    private float rawValuesY2[] = new float[NO_OF_PSD_MEASUREMENTS];

    public PsdData() {
    }

    protected PsdData(Parcel in) {
        timestamp = in.readInt();
        // Each array is read into its preallocated nine-entry buffer; readFloatArray throws when
        // the stored length differs.
        in.readFloatArray(refValues);
        in.readFloatArray(rawValuesY1);
        in.readFloatArray(rawValuesY2);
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

    public void setRefValues(float[] refValues) {
        this.refValues = refValues;
    }

    public float[] getRawValuesY1() {
        return rawValuesY1;
    }

    /**
     * Keeps the caller's array by reference without a length check; a parcel written from it reads
     * back only if it has NO_OF_PSD_MEASUREMENTS entries.
     */
    public void setRawValuesY1(float[] rawValuesY1) {
        this.rawValuesY1 = rawValuesY1;
    }

    public float[] getRawValuesY2() {
        return rawValuesY2;
    }

    public void setRawValuesY2(float[] rawValuesY2) {
        this.rawValuesY2 = rawValuesY2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order timestamp, reference, Y1, Y2 must match the parcel constructor.
        dest.writeInt(getTimestamp());
        dest.writeFloatArray(getRefValues());
        dest.writeFloatArray(getRawValuesY1());
        dest.writeFloatArray(getRawValuesY2());
    }

    public static final Parcelable.Creator<PsdData> CREATOR = new Parcelable.Creator<PsdData>() {
        @Override
        public PsdData createFromParcel(Parcel in) {
            return new PsdData(in);
        }

        @Override
        public PsdData[] newArray(int size) {
            return new PsdData[size];
        }
    };


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PsdData)) return false;

        PsdData that = (PsdData) o;

        // Only the timestamp decides equality, consistent with hashCode returning it directly.
        return timestamp == that.timestamp;

    }

    @Override
    public int hashCode() {
        return timestamp;
    }
}
