/*
 * Holds a TKSA 11 calibration record in three parts: production, accelerometer and proximity data.
 * A record is built empty, from a Parcel, or by decoding a raw byte array. The byte constructor
 * reads little-endian ints and floats at fixed offsets through byteToInt and byteToFloat, fills
 * the arrays that the new part objects hand out, and stores them back. writeToParcel and the
 * Parcel constructor move the same three parts in the same order. equals, hashCode and
 * doesTimestampsMatch dereference all three parts, so those calls need every part to be non-null.
 */
package com.soltador.calculation.calibration;

import android.os.Parcel;
import android.os.Parcelable;

import com.soltador.utilities.Log;

public class Tksa11CalibrationData extends CalibrationData implements Parcelable {
    /**
     * Byte offset of the proximity timestamp, which comes straight after the accelerometer block:
     * 12 plus three arrays of six 4-byte floats gives 12 + 72 = 84. Unlike the other offsets, it
     * is public.
     */
    public static final int INDUCTIVE_TIMESTAMP_OFFSET = 84;
    private static final String TAG = "Tksa11CalibrationData";

    /**
     * Byte offsets into the raw record, where every field is 4 bytes. The reference array at 88
     * holds 11 floats, so array A starts 44 bytes later at 132, B starts at 176, and the last
     * float of B ends at byte 220.
     */
    private static final int VERSION_OFFSET = 0;
    private static final int TIMESTAMP_OFFSET = 4;
    private static final int ACCELEROMETER_TIMESTAMP_OFFSET = 8;
    private static final int ACCELEROMETER_X_ARRAY_OFFSET = 12;
    private static final int ACCELEROMETER_Y_ARRAY_OFFSET = 36;
    private static final int ACCELEROMETER_Z_ARRAY_OFFSET = 60;
    private static final int INDUCTIVE_REF_ARRAY_OFFSET = 88;
    private static final int INDUCTIVE_A_ARRAY_OFFSET = 132;
    private static final int INDUCTIVE_B_ARRAY_OFFSET = 176;

    private static final int INT_BYTE_SIZE = 4;
    private static final int FLOAT_BYTE_SIZE = 4;

    /**
     * Declared as ProximityData. setAlignmentData accepts only that type, and print casts the
     * AlignmentData getter result back to it.
     */
    private ProductionData productionData;
    private AccelerometerData accelerometerData;
    private ProximityData alignmentData;

    public Tksa11CalibrationData() {
        Log.d(TAG, "CalibrationData constructor");

        productionData = new ProductionData();
        accelerometerData = new AccelerometerData();
        alignmentData = new ProximityData();
    }

    /**
     * Reads the parts in the same order that writeToParcel writes them; changing only one of the
     * two orders would hand each part's bytes to the wrong class. A part written as null comes
     * back as null.
     */
    public Tksa11CalibrationData(Parcel in) {
        Log.d(TAG, "CalibrationData constructor with parcel as argument");

        productionData = in.readParcelable(ProductionData.class.getClassLoader());
        accelerometerData = in.readParcelable(AccelerometerData.class.getClassLoader());
        alignmentData = in.readParcelable(ProximityData.class.getClassLoader());
    }

    /**
     * byteToInt does no length check here, so an array shorter than 220 bytes throws
     * ArrayIndexOutOfBoundsException partway through.
     */
    public Tksa11CalibrationData(byte[] readArray) {
        Log.d(TAG, "CalibrationData constructor with byte[] as argument");
        Log.d(TAG, "in array of " + readArray.length + " bytes");

        productionData = new ProductionData();

        productionData.setVersion(byteToInt(readArray, VERSION_OFFSET));
        productionData.setTimestamp(byteToInt(readArray, TIMESTAMP_OFFSET));

        accelerometerData = new AccelerometerData();

        accelerometerData.setTimestamp(byteToInt(readArray, ACCELEROMETER_TIMESTAMP_OFFSET));
        // The loop writes into the arrays returned by the new AccelerometerData, so each must hold
        // at least six entries; the setters below store the same arrays back.
        float[] xValues = accelerometerData.getxValues();
        float[] yValues = accelerometerData.getyValues();
        float[] zValues = accelerometerData.getzValues();

        // Entry i of each axis lies at that axis's base plus 4 * i; for i = 2, x is read at 20, y
        // at 44 and z at 68.
        for (int i = 0; i < 6; i++) {
            xValues[i] = byteToFloat(readArray, ACCELEROMETER_X_ARRAY_OFFSET + (i * FLOAT_BYTE_SIZE));
            yValues[i] = byteToFloat(readArray, ACCELEROMETER_Y_ARRAY_OFFSET + (i * FLOAT_BYTE_SIZE));
            zValues[i] = byteToFloat(readArray, ACCELEROMETER_Z_ARRAY_OFFSET + (i * FLOAT_BYTE_SIZE));
            Log.d(TAG, String.format("%.2f %.2f %.2f", xValues[i], yValues[i], zValues[i]));
        }

        accelerometerData.setxValues(xValues);
        accelerometerData.setyValues(yValues);
        accelerometerData.setzValues(zValues);

        alignmentData = new ProximityData();
        alignmentData.setTimestamp(byteToInt(readArray, INDUCTIVE_TIMESTAMP_OFFSET));
        float[] refValues = alignmentData.getRefValues();
        float[] rawValuesA = alignmentData.getRawValuesA();
        float[] rawValuesB = alignmentData.getRawValuesB();

        // Reads eleven proximity points per array; for the last one, i = 10, the reference float
        // is read at 128, A at 172 and B at 216.
        for (int i = 0; i < 11; i++) {
            refValues[i] = byteToFloat(readArray, INDUCTIVE_REF_ARRAY_OFFSET + (i * FLOAT_BYTE_SIZE));
            rawValuesA[i] = byteToFloat(readArray, INDUCTIVE_A_ARRAY_OFFSET + (i * FLOAT_BYTE_SIZE));
            rawValuesB[i] = byteToFloat(readArray, INDUCTIVE_B_ARRAY_OFFSET + (i * FLOAT_BYTE_SIZE));
        }

        alignmentData.setRefValues(refValues);
        alignmentData.setRawValuesA(rawValuesA);
        alignmentData.setRawValuesB(rawValuesB);
    }

    /**
     * Writes the three parts in the fixed order the Parcel constructor reads, passing the flags
     * through to each part.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(productionData, flags);
        dest.writeParcelable(accelerometerData, flags);
        dest.writeParcelable(alignmentData, flags);
    }

    public static final Parcelable.Creator<Tksa11CalibrationData> CREATOR
            = new Parcelable.Creator<Tksa11CalibrationData>() {
        public Tksa11CalibrationData createFromParcel(Parcel in) {
            return new Tksa11CalibrationData(in);
        }

        public Tksa11CalibrationData[] newArray(int size) {
            return new Tksa11CalibrationData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public ProductionData getProductionData() {
        return productionData;
    }

    public void setProductionData(ProductionData productionData) {
        this.productionData = productionData;
    }

    public AccelerometerData getAccelerometerData() {
        return accelerometerData;
    }

    public void setAccelerometerData(AccelerometerData accelerometerData) {
        this.accelerometerData = accelerometerData;
    }

    public AlignmentData getAlignmentData() {
        return alignmentData;
    }

    /**
     * Throws IllegalArgumentException for any other AlignmentData type and also for null, since
     * instanceof is false for null. This keeps the casts in print valid.
     */
    public void setAlignmentData(AlignmentData alignmentData) {
        if (!(alignmentData instanceof ProximityData)) {
            throw new IllegalArgumentException("TKSA 11 Requires ProximityData");
        }
        this.alignmentData = (ProximityData) alignmentData;
    }

    /**
     * Two records are equal only when all three parts are equal by their own equals; a null part
     * in this object throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        // If the object is compared with itself then return true
        if (this == o) {
            return true;
        }
        if (!(o instanceof Tksa11CalibrationData)) {
            return false;
        }

        Tksa11CalibrationData that = (Tksa11CalibrationData) o;
        if (!this.productionData.equals(that.productionData)) {
            return false;
        }
        if (!this.accelerometerData.equals(that.accelerometerData)) {
            return false;
        }
        if (!this.alignmentData.equals(that.alignmentData)) {
            return false;
        }
        return true;
    }

    /**
     * Folds the three part hashes with multiplier 31, starting from 0, over the same parts that
     * equals compares.
     */
    @Override
    public int hashCode() {
        int result = 0;

        result = 31 * result + this.productionData.hashCode();
        result = 31 * result + this.accelerometerData.hashCode();
        result = 31 * result + this.alignmentData.hashCode();

        return result;
    }

    /**
     * Assembles a little-endian int, with the byte at startIndex as the lowest 8 bits. Each mask
     * drops the sign extension that the cast to int adds to negative bytes; without the masks,
     * byte 0xFF would become 0xFFFFFFFF and overwrite the higher bytes. Example: bytes 0x10, 0x27,
     * 0x00, 0x00 give 0x2710 = 10000.
     */
    private int byteToInt(byte[] byteArray, int startIndex) {
        int intValue = 0;
        intValue |= (((int) byteArray[startIndex + 3] << 24) & 0xFF000000);
        intValue |= (((int) byteArray[startIndex + 2] << 16) & 0x00FF0000);
        intValue |= (((int) byteArray[startIndex + 1] << 8) & 0x0000FF00);
        intValue |= (((int) byteArray[startIndex] << 0) & 0x000000FF);

        return intValue;
    }

    /**
     * Reinterprets the four bytes as an IEEE 754 float bit pattern rather than converting the
     * integer's value.
     */
    private float byteToFloat(byte[] byteArray, int startIndex) {
        int val = byteToInt(byteArray, startIndex);
        return Float.intBitsToFloat(val);
    }

    public void print() {
        if (getProductionData() != null) {
            Log.d(TAG, "Production values");
            Log.d(TAG, "   Version: " + getProductionData().getVersion());
            Log.d(TAG, "   Timestamp: " + getProductionData().getTimestamp());
        } else {
            Log.w(TAG, "No production data!");
        }

        if (getAccelerometerData() != null) {
            Log.d(TAG, "Accelerometer values");
            Log.d(TAG, "   Timestamp: " + getAccelerometerData().getTimestamp());
            float[] x = getAccelerometerData().getxValues();
            float[] y = getAccelerometerData().getyValues();
            float[] z = getAccelerometerData().getzValues();
            for (int i = 0; i < 6; i++) {
                Log.d(TAG, String.format("   %.2f %.2f %.2f", x[i], y[i], z[i]));
            }
        } else {
            Log.w(TAG, "No accelerometer data!");
        }

        if (getAlignmentData() != null) {
            Log.d(TAG, "Proximity values");
            Log.d(TAG, "   Timestamp: " + getAlignmentData().getTimestamp());
            float[] zeroValues = ((ProximityData) getAlignmentData()).getRefValues();
            float[] raw1Array = ((ProximityData) getAlignmentData()).getRawValuesA();
            float[] raw2Array = ((ProximityData) getAlignmentData()).getRawValuesB();
            // Iterates over the reference array's length, so the raw A and B arrays must be at
            // least as long.
            for (int i = 0; i < zeroValues.length; i++) {
                Log.d(TAG, String.format("   %.2f %.2f %.2f", zeroValues[i], raw1Array[i], raw2Array[i]));
            }
        } else {
            Log.w(TAG, "No proximity data!");
        }
    }

    /**
     * Returns true only when the other object is also a TKSA 11 record whose production,
     * accelerometer and alignment timestamps each equal this one's. Unlike equals, it does not
     * compare the calibration values. Null or another CalibrationData subclass gives false.
     */
    public boolean doesTimestampsMatch(CalibrationData that) {
        if (that == null) {
            return false;
        }
        if (!(that instanceof Tksa11CalibrationData)) {
            return false;
        }

        int thisProductionTimeStamp = this.getProductionData().getTimestamp();
        int thisAccelerometerTimeStamp = this.getAccelerometerData().getTimestamp();
        int thisAlignmentTimeStamp = this.getAlignmentData().getTimestamp();
        int thatProductionTimeStamp = that.getProductionData().getTimestamp();
        int thatAccelerometerTimeStamp = that.getAccelerometerData().getTimestamp();
        int thatAlignmentTimeStamp = that.getAlignmentData().getTimestamp();

        if (thisProductionTimeStamp != thatProductionTimeStamp) {
            return false;
        }
        if (thisAccelerometerTimeStamp != thatAccelerometerTimeStamp) {
            return false;
        }
        if (thisAlignmentTimeStamp != thatAlignmentTimeStamp) {
            return false;
        }
        return true;
    }
}
