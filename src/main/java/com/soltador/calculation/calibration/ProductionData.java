/*
 * Parcelable record of a version number and a timestamp whose identity is the timestamp alone.
 */
package com.soltador.calculation.calibration;

import android.os.Parcel;
import android.os.Parcelable;

public class ProductionData implements Parcelable {

    private int version;
    private int timestamp;

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public ProductionData() {
    }

    /**
     * Reads version then timestamp, the same order writeToParcel writes them.
     */
    protected ProductionData(Parcel in) {
        version = in.readInt();
        timestamp = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(version);
        dest.writeInt(timestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProductionData> CREATOR = new Creator<ProductionData>() {
        @Override
        public ProductionData createFromParcel(Parcel in) {
            return new ProductionData(in);
        }

        @Override
        public ProductionData[] newArray(int size) {
            return new ProductionData[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProductionData)) return false;

        ProductionData that = (ProductionData) o;

        // Version is ignored: two records with equal timestamps but different versions are equal
        // and collapse into one entry of a HashSet.
        return timestamp == that.timestamp;

    }

    @Override
    public int hashCode() {
        int result = 0;
        // With the start value 0 this is just the timestamp, e.g. 1234 hashes to 1234, consistent
        // with equals.
        result = 31 * result + timestamp;
        return result;
    }
}
