package com.soltador.common.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Connection status of the measuring unit pair, as the service's states report it to the
 * IConnectionListeners. Parcelled by ordinal.
 */
public enum SensorState implements Parcelable {
    IDLE,
    SCANNING,
    CONNECTING,
    CONNECTED,
    DISCONNECTING;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(ordinal());
    }

    public static final Parcelable.Creator<SensorState> CREATOR = new Parcelable.Creator<SensorState>() {
        @Override
        public SensorState createFromParcel(Parcel parcel) {
            return SensorState.values()[parcel.readInt()];
        }

        @Override
        public SensorState[] newArray(int size) {
            return new SensorState[size];
        }
    };
}
