/*
 * Carries a modification timestamp, a certification timestamp and a checksum byte array as a
 * Parcelable with plain accessors.
 */
package com.soltador.calculation.calibration;

import android.os.Parcel;
import android.os.Parcelable;

public class ExtendedProductionData implements Parcelable {

    public static final long IOS_EPOCH = 978307200L;

    /**
     * A default-constructed instance reports -1 here while modificationTimestamp starts at 0; the
     * parcel constructor overwrites both.
     */
    private int certificationTimestamp = -1;
    private int modificationTimestamp;

    private byte[] checksum;

    public ExtendedProductionData() {
    }

    protected ExtendedProductionData(Parcel in) {
        // The order is modification, checksum, certification, not declaration order, and must stay
        // identical to writeToParcel.
        modificationTimestamp = in.readInt();
        // A null checksum written by writeByteArray comes back as null here.
        checksum = in.createByteArray();
        certificationTimestamp = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(modificationTimestamp);
        dest.writeByteArray(checksum);
        dest.writeInt(certificationTimestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ExtendedProductionData> CREATOR = new Creator<ExtendedProductionData>() {
        @Override
        public ExtendedProductionData createFromParcel(Parcel in) {
            return new ExtendedProductionData(in);
        }

        @Override
        public ExtendedProductionData[] newArray(int size) {
            return new ExtendedProductionData[size];
        }
    };

    public int getModificationTimestamp() {
        return modificationTimestamp;
    }

    public void setModificationTimestamp(int modificationTimestamp) {
        this.modificationTimestamp = modificationTimestamp;
    }

    /**
     * Hands out the stored array itself, so changes made by the caller alter this object.
     */
    public byte[] getChecksum() {
        return checksum;
    }

    public void setChecksum(byte[] checksum) {
        this.checksum = checksum;
    }

    public int getCertificationTimestamp() {
        return certificationTimestamp;
    }

    public void setCertificationTimestamp(int certificationTimestamp) {
        this.certificationTimestamp = certificationTimestamp;
    }
}
