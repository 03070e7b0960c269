package com.soltador.common.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Which of the two measuring units a value or listener belongs to. Parcelled by ordinal (as
 * MeasuringUnit does), so the order of the values must stay as it is.
 */
public enum DeviceType implements Parcelable {
    STATIONARY,
    MOVABLE;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(ordinal());
    }

    public static final Parcelable.Creator<DeviceType> CREATOR = new Parcelable.Creator<DeviceType>() {
        @Override
        public DeviceType createFromParcel(Parcel parcel) {
            return DeviceType.values()[parcel.readInt()];
        }

        @Override
        public DeviceType[] newArray(int size) {
            return new DeviceType[size];
        }
    };
}
