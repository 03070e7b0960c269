/*
 * Lets four doubles travel through an Android Parcel: writeToParcel writes them and CREATOR
 * rebuilds an instance through the Parcel constructor, which reads them back.
 */
package com.soltador.calculation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds horizontal and vertical offset and angle values.
 */
class OffsetData implements Parcelable {
    public static final Parcelable.Creator<OffsetData> CREATOR
            = new Parcelable.Creator<OffsetData>() {
        @Override
        public OffsetData createFromParcel(Parcel parcel) {
            return new OffsetData(parcel);
        }

        @Override
        public OffsetData[] newArray(int size) {
            return new OffsetData[size];
        }
    };

    double horizontalOffset;
    double horizontalAngle;
    double verticalOffset;
    double verticalAngle;

    protected OffsetData() {
    }

    protected OffsetData(Parcel in) {
        // Reads must follow the exact order writeToParcel uses, since a Parcel carries no field
        // names; reordering one side silently swaps values.
        horizontalOffset = in.readDouble();
        horizontalAngle = in.readDouble();
        verticalOffset = in.readDouble();
        verticalAngle = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(horizontalOffset);
        dest.writeDouble(horizontalAngle);
        dest.writeDouble(verticalOffset);
        dest.writeDouble(verticalAngle);
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so no content flags are set.
        return 0;
    }
}
