/*
 * Holds a TKSA 51 calibration record in three parts: production, accelerometer and PSD data. A
 * record is built empty, from a Parcel, or by decoding a raw byte array. The byte constructor
 * reads little-endian ints and floats at offsets derived from the field sizes; reads past the end
 * give 0 for ints and NaN for floats instead of throwing. The PsdData built here has the reference
 * and Y1/Y2 arrays that ShaftLaserCalibrator fits its constants from. Parceling, equals, hashCode
 * and doesTimestampsMatch all work on the same three parts and need them non-null.
 */
package com.soltador.calculation.calibration;

import android.os.Parcel;
import android.os.Parcelable;

import com.soltador.utilities.Log;

public class Tksa51CalibrationData extends CalibrationData implements Parcelable {
    public static final Parcelable.Creator<Tksa51CalibrationData> CREATOR
            = new Parcelable.Creator<Tksa51CalibrationData>() {
        public Tksa51CalibrationData createFromParcel(Parcel in) {
            return new Tksa51CalibrationData(in);
        }

        public Tksa51CalibrationData[] newArray(int size) {
            return new Tksa51CalibrationData[size];
        }
    };
    /**
     * The PSD timestamp sits at byte 84. It follows the 4-byte version and 80 more bytes: the
     * production timestamp, the accelerometer timestamp and three six-float arrays (4 + 4 + 72).
     * Unlike the other offsets, it is public.
     */
    public static final int PSD_TIMESTAMP_OFFSET = 4 + 80;
    private static final String TAG = "Tksa51CalibrationData";
    private static final int VERSION_OFFSET = 0;
    private static final int TIMESTAMP_OFFSET = 4;
    /**
     * Each offset builds on the previous one: accelerometer timestamp at 8, x at 12, y at 12 + 24
     * = 36, z at 60.
     */
    private static final int ACCELEROMETER_TIMESTAMP_OFFSET = 4 + 4;
    private static final int NO_OF_ACCELEROMETER_MEASUREMENTS = 6;
    private static final int ACCELEROMETER_X_ARRAY_OFFSET = ACCELEROMETER_TIMESTAMP_OFFSET + 4;
    private static final int ACCELEROMETER_Y_ARRAY_OFFSET = ACCELEROMETER_X_ARRAY_OFFSET + (NO_OF_ACCELEROMETER_MEASUREMENTS * 4);
    private static final int ACCELEROMETER_Z_ARRAY_OFFSET = ACCELEROMETER_Y_ARRAY_OFFSET + (NO_OF_ACCELEROMETER_MEASUREMENTS * 4);
    /**
     * Nine PSD points per array: reference at 88, Y1 at 88 + 36 = 124, Y2 at 160, with the last Y2
     * float ending at byte 196.
     */
    private static final int PSD_REF_ARRAY_OFFSET = PSD_TIMESTAMP_OFFSET + 4;
    private static final int PSD_Y1_ARRAY_OFFSET = PSD_REF_ARRAY_OFFSET + (9 * 4);
    private static final int PSD_Y2_ARRAY_OFFSET = PSD_Y1_ARRAY_OFFSET + (9 * 4);
    private static final int INT_BYTE_SIZE = 4;
    private static final int FLOAT_BYTE_SIZE = 4;
    private ProductionData productionData;
    private AccelerometerData accelerometerData;
    private PsdData psdData;

    public Tksa51CalibrationData() {
        Log.d(TAG, "CalibrationData constructor");

        productionData = new ProductionData();
        accelerometerData = new AccelerometerData();
        psdData = new PsdData();
    }

    /**
     * Reads the parts in the order writeToParcel writes them; a part written as null comes back as
     * null.
     */
    public Tksa51CalibrationData(Parcel in) {
        Log.d(TAG, "CalibrationData constructor with parcel as argument");

        productionData = in.readParcelable(ProductionData.class.getClassLoader());
        accelerometerData = in.readParcelable(AccelerometerData.class.getClassLoader());
        psdData = in.readParcelable(PsdData.class.getClassLoader());
    }

    /**
     * Every read is bounds-checked, so a short array still yields a full object with gaps. For
     * example, a 100-byte array keeps the production and accelerometer values and the PSD
     * timestamp at 84, plus the reference floats at 88, 92 and 96. The remaining reference floats
     * and all Y1 and Y2 floats become NaN.
     */
    public Tksa51CalibrationData(byte[] readArray) {
        Log.d(TAG, "CalibrationData constructor with byte[] as argument");
        Log.d(TAG, "in array of " + readArray.length + " bytes");

        productionData = new ProductionData();

        productionData.setVersion(byteToInt(readArray, VERSION_OFFSET));
        productionData.setTimestamp(byteToInt(readArray, TIMESTAMP_OFFSET));

        accelerometerData = new AccelerometerData();

        accelerometerData.setTimestamp(byteToInt(readArray, ACCELEROMETER_TIMESTAMP_OFFSET));
        // The loop writes into the arrays returned by the new AccelerometerData, so each must hold
        // at least six entries before the setters store them back.
        float[] xValues = accelerometerData.getxValues();
        float[] yValues = accelerometerData.getyValues();
        float[] zValues = accelerometerData.getzValues();

        for (int i = 0; i < NO_OF_ACCELEROMETER_MEASUREMENTS; i++) {
            xValues[i] = byteToFloat(readArray, ACCELEROMETER_X_ARRAY_OFFSET + (i * FLOAT_BYTE_SIZE));
            yValues[i] = byteToFloat(readArray, ACCELEROMETER_Y_ARRAY_OFFSET + (i * FLOAT_BYTE_SIZE));
            zValues[i] = byteToFloat(readArray, ACCELEROMETER_Z_ARRAY_OFFSET + (i * FLOAT_BYTE_SIZE));
            Log.d(TAG, String.format("%.2f %.2f %.2f", xValues[i], yValues[i], zValues[i]));
        }

        accelerometerData.setxValues(xValues);
        accelerometerData.setyValues(yValues);
        accelerometerData.setzValues(zValues);

        psdData = new PsdData();

        // A short array leaves this timestamp at 0, and ShaftLaserCalibrator.isCalibrationValid
        // requires a PsdData timestamp above 1000.
        psdData.setTimestamp(byteToInt(readArray, PSD_TIMESTAMP_OFFSET));
        float[] refValues = psdData.getRefValues();
        float[] raw1Array = psdData.getRawValuesY1();
        float[] raw2Array = psdData.getRawValuesY2();

        // ShaftLaserCalibrator.calculateOffset uses the middle point, index 9 / 2 = 4, whose raw
        // values are read here at 124 + 16 = 140 for Y1 and 160 + 16 = 176 for Y2.
        for (int i = 0; i < 9; i++) {
            refValues[i] = byteToFloat(readArray, PSD_REF_ARRAY_OFFSET + (i * FLOAT_BYTE_SIZE));
            raw1Array[i] = byteToFloat(readArray, PSD_Y1_ARRAY_OFFSET + (i * FLOAT_BYTE_SIZE));
            raw2Array[i] = byteToFloat(readArray, PSD_Y2_ARRAY_OFFSET + (i * FLOAT_BYTE_SIZE));
            Log.d(TAG, String.format("%.2f %.2f %.2f", refValues[i], raw1Array[i], raw2Array[i]));
        }

        psdData.setRefValues(refValues);
        psdData.setRawValuesY1(raw1Array);
        psdData.setRawValuesY2(raw2Array);
    }

    /**
     * Writes the three parts in the fixed order the Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(productionData, flags);
        dest.writeParcelable(accelerometerData, flags);
        dest.writeParcelable(psdData, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public AlignmentData getAlignmentData() {
        return psdData;
    }

    /**
     * Rejects null and any type other than PsdData with IllegalArgumentException, which keeps the
     * casts in print valid.
     */
    public void setAlignmentData(AlignmentData alignmentData) {
        if (!(alignmentData instanceof PsdData)) {
            throw new IllegalArgumentException("ShaftLaser and TKSA 51 Requires PsdData");
        }
        this.psdData = (PsdData) alignmentData;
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

    /**
     * Equal only when production, accelerometer and PSD parts are each equal by their own equals;
     * a null part in this object throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        // If the object is compared with itself then return true
        if (this == o) {
            return true;
        }
        if (!(o instanceof Tksa51CalibrationData)) {
            return false;
        }

        Tksa51CalibrationData that = (Tksa51CalibrationData) o;
        if (!this.productionData.equals(that.productionData)) {
            return false;
        }
        if (!this.accelerometerData.equals(that.accelerometerData)) {
            return false;
        }
        if (!this.psdData.equals(that.psdData)) {
            return false;
        }
        return true;
    }

    /**
     * Combines the same three parts as equals, using multiplier 31 from a start of 0.
     */
    @Override
    public int hashCode() {
        int result = 0;

        result = 31 * result + this.productionData.hashCode();
        result = 31 * result + this.accelerometerData.hashCode();
        result = 31 * result + this.psdData.hashCode();

        return result;
    }

    /**
     * Returns 0 when fewer than four bytes remain at startIndex. Otherwise it assembles a
     * little-endian int, lowest byte first, with masks that strip the sign extension of negative
     * bytes.
     */
    private int byteToInt(byte[] byteArray, int startIndex) {
        if (startIndex + INT_BYTE_SIZE > byteArray.length) {
            return 0;
        }
        int intValue = 0;
        intValue |= (((int) byteArray[startIndex + 3] << 24) & 0xFF000000);
        intValue |= (((int) byteArray[startIndex + 2] << 16) & 0x00FF0000);
        intValue |= (((int) byteArray[startIndex + 1] << 8) & 0x0000FF00);
        intValue |= (((int) byteArray[startIndex] << 0) & 0x000000FF);

        return intValue;
    }

    /**
     * Checks the length itself before calling byteToInt, so a missing float becomes NaN rather
     * than bit pattern 0, which would read as 0.0f. Example: bytes 0x00, 0x00, 0x80, 0x3F form
     * 0x3F800000, which reinterprets as 1.0f.
     */
    private float byteToFloat(byte[] byteArray, int startIndex) {
        if (startIndex + FLOAT_BYTE_SIZE > byteArray.length) {
            return Float.NaN;
        }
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
            for (int i = 0; i < NO_OF_ACCELEROMETER_MEASUREMENTS; i++) {
                Log.d(TAG, String.format("   %.2f %.2f %.2f", x[i], y[i], z[i]));
            }
        } else {
            Log.w(TAG, "No accelerometer data!");
        }

        if (getAlignmentData() != null) {
            Log.d(TAG, "PSD values");
            Log.d(TAG, "   Timestamp: " + getAlignmentData().getTimestamp());
            float[] zeroValues = ((PsdData) getAlignmentData()).getRefValues();
            float[] raw1Array = ((PsdData) getAlignmentData()).getRawValuesY1();
            float[] raw2Array = ((PsdData) getAlignmentData()).getRawValuesY2();
            // Iterates over the reference array's length, so Y1 and Y2 must be at least as long.
            for (int i = 0; i < zeroValues.length; i++) {
                Log.d(TAG, String.format("   %.2f %.2f %.2f", zeroValues[i], raw1Array[i], raw2Array[i]));
            }
        } else {
            Log.w(TAG, "No PSD data!");
        }
    }

    /**
     * Returns true only for another TKSA 51 record whose production, accelerometer and alignment
     * timestamps each match this one's. Calibration values are not compared, and null or another
     * subclass gives false.
     */
    public boolean doesTimestampsMatch(CalibrationData that) {
        if (that == null) {
            return false;
        }
        if (!(that instanceof Tksa51CalibrationData)) {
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
