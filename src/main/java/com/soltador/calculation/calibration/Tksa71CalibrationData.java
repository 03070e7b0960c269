/*
 * Holds one device's calibration record as four parts (production, extended production,
 * accelerometer and PSD data) and moves it between three forms: fresh empty parts, an Android
 * Parcel, and a fixed little-endian byte image. The byte constructor decodes each field at a fixed
 * offset through byteToInt and byteToFloat. The Parcel constructor and writeToParcel pass the four
 * parts in one shared order. print and toString render the same fields for logs and text, casting
 * the alignment part to PsdData, which setAlignmentData enforces.
 */
package com.soltador.calculation.calibration;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import com.soltador.utilities.Log;

public class Tksa71CalibrationData extends CalibrationData implements Parcelable {

    private static final String TAG = Tksa71CalibrationData.class.getSimpleName();

    /**
     * Rebuilds instances on the receiving side of a Parcel by delegating to the Parcel
     * constructor; newArray only allocates an array of nulls.
     */
    public static final Creator<Tksa71CalibrationData> CREATOR = new Creator<Tksa71CalibrationData>() {
        @Override
        public Tksa71CalibrationData createFromParcel(Parcel in) {
            return new Tksa71CalibrationData(in);
        }

        @Override
        public Tksa71CalibrationData[] newArray(int size) {
            return new Tksa71CalibrationData[size];
        }
    };

    /**
     * Byte layout read by the byte[] constructor: four-byte ints and floats at these offsets, an
     * eight-byte checksum at 12..19, three arrays of six accelerometer floats (24 bytes each,
     * 28..99), a PSD timestamp at 100..103 and three arrays of nine PSD floats (36 bytes each)
     * from 108, so a complete image runs to byte 215 and bytes 104..107 are not read.
     */
    private static final int VERSION_OFFSET = 0;
    private static final int TIMESTAMP_OFFSET = 4;
    private static final int MODIFICATION_TIMESTAMP_OFFSET = 8;
    private static final int CHECKSUM_OFFSET = 12;
    private static final int CHECKSUM_SIZE = 8;
    private static final int CERTIFICATION_TIMESTAMP_OFFSET = 20;
    private static final int ACCELEROMETER_TIMESTAMP_OFFSET = 24;
    private static final int ACCELEROMETER_X_ARRAY_OFFSET = 28;
    private static final int ACCELEROMETER_Y_ARRAY_OFFSET = 52;
    private static final int ACCELEROMETER_Z_ARRAY_OFFSET = 76;
    public static final int PSD_TIMESTAMP_OFFSET = 100;
    private static final int PSD_REF_ARRAY_OFFSET = 108;
    private static final int PSD_Y1_ARRAY_OFFSET = 144;
    private static final int PSD_Y2_ARRAY_OFFSET = 180;

    private static final int INT_BYTE_SIZE = 4;
    private static final int FLOAT_BYTE_SIZE = 4;

    /**
     * Floats per accelerometer axis; the decoder, print and toString all loop to this count, so
     * each axis array must hold at least this many entries.
     */
    private static final int NO_OF_ACCELEROMETER_MEASUREMENTS = 6;

    private ProductionData productionData;
    private ExtendedProductionData extendedProductionData;
    private AccelerometerData accelerometerData;
    private PsdData psdData;

    /**
     * Creates all four parts as empty objects so the null checks in print and toString pass and
     * equals and hashCode have objects to call.
     */
    public Tksa71CalibrationData() {
        Log.d(TAG, "CalibrationData constructor");
        productionData = new ProductionData();
        extendedProductionData = new ExtendedProductionData();
        accelerometerData = new AccelerometerData();
        psdData = new PsdData();
    }

    /**
     * Reads the four parts in exactly the order writeToParcel writes them; reordering either side
     * would hand each part's bytes to the wrong class.
     */
    public Tksa71CalibrationData(Parcel in) {
        productionData = in.readParcelable(ProductionData.class.getClassLoader());
        extendedProductionData = in.readParcelable(ExtendedProductionData.class.getClassLoader());
        accelerometerData = in.readParcelable(AccelerometerData.class.getClassLoader());
        psdData = in.readParcelable(PsdData.class.getClassLoader());
    }

    /**
     * Decodes a raw calibration image. Ints past the end of a short array come back as 0 and
     * floats as NaN, but the checksum copy indexes directly, so an array shorter than 20 bytes
     * throws ArrayIndexOutOfBoundsException; a null array fails with NullPointerException at the
     * first length check.
     */
    public Tksa71CalibrationData(byte[] in) {
        productionData = new ProductionData();
        productionData.setVersion(byteToInt(in, VERSION_OFFSET));
        productionData.setTimestamp(byteToInt(in, TIMESTAMP_OFFSET));

        extendedProductionData = new ExtendedProductionData();
        extendedProductionData.setModificationTimestamp(byteToInt(in, MODIFICATION_TIMESTAMP_OFFSET));

        // Copies the eight checksum bytes unchanged, with no byte-order conversion.
        byte[] checksum = new byte[CHECKSUM_SIZE];
        for (int i = 0; i < CHECKSUM_SIZE; i++) {
            checksum[i] = in[CHECKSUM_OFFSET + i];
        }
        extendedProductionData.setChecksum(checksum);

        extendedProductionData.setCertificationTimestamp(byteToInt(in, CERTIFICATION_TIMESTAMP_OFFSET));

        accelerometerData = new AccelerometerData();
        accelerometerData.setTimestamp(byteToInt(in, ACCELEROMETER_TIMESTAMP_OFFSET));
        // The axis arrays come from the new AccelerometerData and are filled in place, then set
        // back; each needs at least six slots.
        float[] xValues = accelerometerData.getxValues();
        float[] yValues = accelerometerData.getyValues();
        float[] zValues = accelerometerData.getzValues();
        for (int i = 0; i < Tksa71CalibrationData.NO_OF_ACCELEROMETER_MEASUREMENTS; i++) {
            // One relative offset indexes all three axes, e.g. i = 2 reads X at 36, Y at 60 and Z
            // at 84.
            int offset = i * FLOAT_BYTE_SIZE;
            xValues[i] = byteToFloat(in, ACCELEROMETER_X_ARRAY_OFFSET + offset);
            yValues[i] = byteToFloat(in, ACCELEROMETER_Y_ARRAY_OFFSET + offset);
            zValues[i] = byteToFloat(in, ACCELEROMETER_Z_ARRAY_OFFSET + offset);
            Log.d(TAG, String.format("%.2f %.2f %.2f", xValues[i], yValues[i], zValues[i]));
        }
        accelerometerData.setxValues(xValues);
        accelerometerData.setyValues(yValues);
        accelerometerData.setzValues(zValues);

        psdData = new PsdData();
        psdData.setTimestamp(byteToInt(in, PSD_TIMESTAMP_OFFSET));
        // As with the accelerometer, the PSD arrays are filled in place and each needs at least
        // nine slots.
        float[] refValues = psdData.getRefValues();
        float[] rawValuesY1 = psdData.getRawValuesY1();
        float[] rawValuesY2 = psdData.getRawValuesY2();
        // Nine points per PSD array fill bytes 108..215; e.g. i = 8 reads the reference at 140, Y1
        // at 176 and Y2 at 212.
        final int stepNo = 9; // TODO: remove hard coded 9?
        for (int i = 0; i < stepNo; i++) {
            int offset = i * FLOAT_BYTE_SIZE;
            refValues[i] = byteToFloat(in, PSD_REF_ARRAY_OFFSET + offset);
            rawValuesY1[i] = byteToFloat(in, PSD_Y1_ARRAY_OFFSET + offset);
            rawValuesY2[i] = byteToFloat(in, PSD_Y2_ARRAY_OFFSET + offset);
            Log.d(TAG, String.format("%.2f %.2f %.2f", refValues[i], rawValuesY1[i], rawValuesY2[i]));
        }
        psdData.setRefValues(refValues);
        psdData.setRawValuesY1(rawValuesY1);
        psdData.setRawValuesY2(rawValuesY2);
    }

    @Override
    public int describeContents() {
        // 0 means the parceled data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(productionData, flags);
        dest.writeParcelable(extendedProductionData, flags);
        dest.writeParcelable(accelerometerData, flags);
        dest.writeParcelable(psdData, flags);
    }

    @Override
    public ProductionData getProductionData() {
        return productionData;
    }

    @Override
    public void setProductionData(ProductionData productionData) {
        this.productionData = productionData;
    }

    @Override
    public AccelerometerData getAccelerometerData() {
        return accelerometerData;
    }

    @Override
    public void setAccelerometerData(AccelerometerData accelerometerData) {
        this.accelerometerData = accelerometerData;
    }

    /**
     * The PSD part is what the base class sees as its alignment data.
     */
    @Override
    public AlignmentData getAlignmentData() {
        return psdData;
    }

    /**
     * Rejects anything that is not PsdData, null included since instanceof is false for null, so
     * print and toString can cast getAlignmentData to PsdData.
     */
    @Override
    public void setAlignmentData(AlignmentData alignmentData) {
        if (!(alignmentData instanceof PsdData)) {
            throw new IllegalArgumentException("TKSA 71 requires PsdData");
        }
        this.psdData = (PsdData) alignmentData;
    }

    public ExtendedProductionData getExtendedProductionData() {
        return extendedProductionData;
    }

    public void setExtendedProductionData(ExtendedProductionData extendedProductionData) {
        this.extendedProductionData = extendedProductionData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Tksa71CalibrationData)) return false;

        Tksa71CalibrationData that = (Tksa71CalibrationData) o;

        if (!productionData.equals(that.productionData)) return false;
        if (!accelerometerData.equals(that.accelerometerData)) return false;
        if (!psdData.equals(that.psdData)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = productionData.hashCode();
        result = 31 * result + accelerometerData.hashCode();
        result = 31 * result + psdData.hashCode();
        return result;
    }

    /**
     * Assembles a little-endian int: b[offset] is the lowest byte and b[offset+3] the highest.
     * Each byte is sign-extended when promoted to int, so the masks keep only its eight bits;
     * without them a byte of 0xFF would set every higher bit. Example: bytes 10 27 00 00 (hex)
     * give 0x2710 = 10000. Returns 0 when fewer than four bytes remain, which looks the same as a
     * stored zero.
     */
    private int byteToInt(byte[] b, int offset) {
        int nByte = b.length;

        if (offset + INT_BYTE_SIZE > nByte) {
            return 0;
        }

        int value;
        //We don't support more than 4 bytes values for now...
		value = (b[offset+3] << 24) & 0xff000000;
		value = value | ((b[offset+2] << 16) & 0x00ff0000);
		value = value | ((b[offset+1] << 8) & 0x0000ff00);
		value = value | (b[offset] & 0x000000ff);

        return value;
    }

    /**
     * Reinterprets the four little-endian bytes as IEEE 754 bits, e.g. 00 00 80 3F gives
     * 0x3F800000 = 1.0f. The range is checked here first because byteToInt would return 0, which
     * decodes to 0.0f rather than NaN.
     */
    private float byteToFloat(byte[] b, int offset) {
        int nByte = b.length;

        if (offset + FLOAT_BYTE_SIZE > nByte) {
            return Float.NaN;
        }

        return Float.intBitsToFloat(byteToInt(b, offset));
    }

    @Override
    public void print() {
        if(getProductionData() != null) {
            Log.d(TAG, "Production values");
            Log.d(TAG, "   Version: " + getProductionData().getVersion());
            Log.d(TAG, "   Timestamp: " + getProductionData().getTimestamp());
        }
        else {
            Log.w(TAG, "No production data!");
        }

        if(getExtendedProductionData() != null) {
            Log.d(TAG, "Extended Production values");
            Log.d(TAG, "   Modified: " + getExtendedProductionData().getModificationTimestamp());
            Log.d(TAG, "   Certified: " + getExtendedProductionData().getCertificationTimestamp());
            Log.d(TAG, "   Checksum: " + Arrays.toString(getExtendedProductionData().getChecksum()));
        }
        else {
            Log.w(TAG, "No production data!");
        }

        if(getAccelerometerData() != null) {
            Log.d(TAG, "Accelerometer values");
            Log.d(TAG, "   Timestamp: " + getAccelerometerData().getTimestamp());
            float[] xValues = getAccelerometerData().getxValues();
            float[] yValues = getAccelerometerData().getyValues();
            float[] zValues = getAccelerometerData().getzValues();
            for(int i = 0; i < Tksa71CalibrationData.NO_OF_ACCELEROMETER_MEASUREMENTS; i++) {
                Log.d(TAG, String.format("   %.2f %.2f %.2f", xValues[i], yValues[i], zValues[i]));
            }
        }
        else {
            Log.w(TAG, "No accelerometer data!");
        }

        if(getAlignmentData() != null) {
            Log.d(TAG, "PSD values");
            Log.d(TAG, "   Timestamp: " + getAlignmentData().getTimestamp());
            float[] refValues = ((PsdData) getAlignmentData()).getRefValues();
            float[] rawValuesY1 = ((PsdData) getAlignmentData()).getRawValuesY1();
            float[] rawValuesY2 = ((PsdData) getAlignmentData()).getRawValuesY2();
            for (int i = 0; i < refValues.length; i++) {
                Log.d(TAG, String.format("   %.2f %.2f %.2f", refValues[i], rawValuesY1[i], rawValuesY2[i]));
            }
        }
        else {
            Log.w(TAG, "No PSD data!");
        }
    }

    @Override
    public String toString() {
        StringBuilder stream = new StringBuilder();

        if(getProductionData() != null) {
            stream.append("Production values");
            stream.append("\n");
            stream.append("   Version: ");
            stream.append(getProductionData().getVersion());
            stream.append("\n");
            stream.append("   Timestamp: ");
            stream.append(getProductionData().getTimestamp());
            stream.append("\n");
        }
        else {
            stream.append("No prodiction data!");
            stream.append("\n");
        }

        if(getExtendedProductionData() != null) {
            stream.append("Extended Production values");
            stream.append("\n");
            stream.append("   Modified: ");
            stream.append(getExtendedProductionData().getModificationTimestamp());
            stream.append("\n");
            stream.append("   Certified: ");
            stream.append(getExtendedProductionData().getCertificationTimestamp());
            stream.append("\n");
            stream.append("   Checksum: ");
            stream.append(Arrays.toString(getExtendedProductionData().getChecksum()));
            stream.append("\n");
        }
        else {
            stream.append("No production data!");
            stream.append("\n");
        }

        if(getAccelerometerData() != null) {
            stream.append("Accelerometer values");
            stream.append("\n");
            stream.append("   Timestamp: ");
            stream.append(getAccelerometerData().getTimestamp());
            stream.append("\n");
            float[] xValues = getAccelerometerData().getxValues();
            float[] yValues = getAccelerometerData().getyValues();
            float[] zValues = getAccelerometerData().getzValues();
            for(int i = 0; i < Tksa71CalibrationData.NO_OF_ACCELEROMETER_MEASUREMENTS; i++) {
                stream.append("   ");
                stream.append(xValues[i]).append(' ');
				stream.append(yValues[i]).append(' ');
				stream.append(zValues[i]);
                stream.append("\n");
            }
        }
        else {
            stream.append("No accelerometer data!");
            stream.append("\n");
        }

        if(getAlignmentData() != null) {
            stream.append("PSD values");
            stream.append("\n");
            stream.append("   Timestamp: ");
            stream.append(getAlignmentData().getTimestamp());
            stream.append("\n");
            float[] refValues = ((PsdData) getAlignmentData()).getRefValues();
            float[] rawValuesY1 = ((PsdData) getAlignmentData()).getRawValuesY1();
            float[] rawValuesY2 = ((PsdData) getAlignmentData()).getRawValuesY2();
            for (int i = 0; i < refValues.length; i++) {
                stream.append("   ");
                stream.append(refValues[i]).append(' ');
				stream.append(rawValuesY1[i]).append(' ');
				stream.append(rawValuesY2[i]);
                stream.append("\n");
            }
        }
        else {
            stream.append("No PSD data!");
            stream.append("\n");
        }

        return stream.toString();
    }

    @Override
    public boolean doesTimestampsMatch(CalibrationData other) {
        if (other == null) {
            return false;
        }
        if (!(other instanceof Tksa71CalibrationData)) {
            return false;
        }
        Tksa71CalibrationData otherTksa71Data = (Tksa71CalibrationData)other;
        return otherTksa71Data.getExtendedProductionData().getModificationTimestamp() == getExtendedProductionData().getModificationTimestamp();
    }
}
