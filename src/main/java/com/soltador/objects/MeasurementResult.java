/*
 * Holds one alignment measurement: a horizontal and a vertical angle and offset, an image string
 * and a row id. An instance can be built empty, from the current row of a database cursor, or from
 * a Parcel. getValues turns it back into column values, and writeToParcel writes the same fields
 * in the order the Parcel constructor reads them. The four foot methods treat each axis as a
 * straight line (offset plus angle times distance) and evaluate it at the front or rear foot,
 * using distances taken from a Machine.
 */
package com.soltador.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class MeasurementResult implements IMeasurementResult {

    private double horizontalAngle;
    private double horizontalOffset;
    private double verticalAngle;
    private double verticalOffset;
    private String imageData;
    /**
     * Stays 0 unless set; the cursor constructor sets it only for an existing, non-null, non-zero
     * "_id" column.
     */
    private long id;

    public MeasurementResult() {
    }

    public MeasurementResult(Cursor cursor) {
        int idIdx = cursor.getColumnIndex("_id");
        // A missing, null or zero "_id" leaves id at its default 0.
        if (idIdx > -1 && false == cursor.isNull(idIdx) && 0 != cursor.getLong(idIdx)) {
            setId(cursor.getLong(idIdx));
        }
        // Each missing angle or offset column yields Double.NaN rather than the field default 0.0,
        // so an absent column is not read as a zero measurement.
        int horizontalAngleIdx = cursor.getColumnIndex("horizontalangle");
        if (horizontalAngleIdx > -1) {
            setHorizontalAngle(cursor.getDouble(horizontalAngleIdx));
        } else {
            setHorizontalAngle(Double.NaN);
        }
        int horizontalOffsetIdx = cursor.getColumnIndex("horizontaloffset");
        if (horizontalOffsetIdx > -1) {
            setHorizontalOffset(cursor.getDouble(horizontalOffsetIdx));
        } else {
            setHorizontalOffset(Double.NaN);
        }
        int verticalAngleIdx = cursor.getColumnIndex("verticalangle");
        if (verticalAngleIdx > -1) {
            setVerticalAngle(cursor.getDouble(verticalAngleIdx));
        } else {
            setVerticalAngle(Double.NaN);
        }
        int verticalOffsetIdx = cursor.getColumnIndex("verticaloffset");
        if (verticalOffsetIdx > -1) {
            setVerticalOffset(cursor.getDouble(verticalOffsetIdx));
        } else {
            setVerticalOffset(Double.NaN);
        }
        // With no "imagedata" column, imageData stays null.
        int imageDataIdx = cursor.getColumnIndex("imagedata");
        if (imageDataIdx > -1) {
            setImageData(cursor.getString(imageDataIdx));
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later value.
     */
    public MeasurementResult(Parcel parcel) {
        this.horizontalAngle = parcel.readDouble();
        this.horizontalOffset = parcel.readDouble();
        this.verticalAngle = parcel.readDouble();
        this.verticalOffset = parcel.readDouble();
        this.imageData = parcel.readString();
        this.id = parcel.readLong();
    }

    /**
     * Distance to the front foot is CToM plus MToF1. For example, offset 0.0001, angle 0.001, CToM
     * 0.1 and MToF1 0.2 give 0.0001 + 0.001 × 0.3 = 0.0004.
     */
    public double getHorizontalFrontFoot(com.soltador.objects.Machine machine) {
        return horizontalOffset + horizontalAngle * (machine.getLengthCToM() + machine.getLengthMToF1());
    }

    /**
     * Adds F1ToF2 to the front-foot distance. With the numbers above and F1ToF2 0.3, the distance
     * is 0.6 and the result is 0.0001 + 0.001 × 0.6 = 0.0007.
     */
    public double getHorizontalRearFoot(com.soltador.objects.Machine machine) {
        return horizontalOffset + horizontalAngle * (machine.getLengthCToM() + machine.getLengthMToF1() + machine.getLengthF1ToF2());
    }

    /**
     * Same formula as the horizontal front foot, applied to the vertical offset and angle.
     */
    public double getVerticalFrontFoot(com.soltador.objects.Machine machine) {
        return verticalOffset + verticalAngle * (machine.getLengthCToM() + machine.getLengthMToF1());
    }

    /**
     * Vertical counterpart of getHorizontalRearFoot, using the full distance to the rear foot.
     */
    public double getVerticalRearFoot(com.soltador.objects.Machine machine) {
        return verticalOffset + verticalAngle * (machine.getLengthCToM() + machine.getLengthMToF1() + machine.getLengthF1ToF2());
    }

    public double getHorizontalAngle() {
        return horizontalAngle;
    }

    public void setHorizontalAngle(double horizontalAngle) {
        this.horizontalAngle = horizontalAngle;
    }

    public double getHorizontalOffset() {
        return horizontalOffset;
    }

    public void setHorizontalOffset(double horizontalOffset) {
        this.horizontalOffset = horizontalOffset;
    }

    public double getVerticalAngle() {
        return verticalAngle;
    }

    public void setVerticalAngle(double verticalAngle) {
        this.verticalAngle = verticalAngle;
    }

    public double getVerticalOffset() {
        return verticalOffset;
    }

    public void setVerticalOffset(double verticalOffset) {
        this.verticalOffset = verticalOffset;
    }

    public String getImageData() {
        return imageData;
    }

    public void setImageData(String imageData) {
        this.imageData = imageData;
    }

    /**
     * Keys are the same column names the cursor constructor reads, so a row written from these
     * values reads back into the same fields.
     */
    @Override
    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put("horizontalangle", getHorizontalAngle());
        values.put("horizontaloffset", horizontalOffset);
        values.put("verticalangle", getVerticalAngle());
        values.put("verticaloffset", getVerticalOffset());
        values.put("imagedata", getImageData());
        return values;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor: four doubles, then the image string, then the
     * id.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(horizontalAngle);
        dest.writeDouble(horizontalOffset);
        dest.writeDouble(verticalAngle);
        dest.writeDouble(verticalOffset);
        dest.writeString(imageData);
        dest.writeLong(id);
    }

    /**
     * Android uses this creator to rebuild instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<MeasurementResult> CREATOR = new Parcelable.Creator<MeasurementResult>() {

        @Override
        public MeasurementResult createFromParcel(Parcel parcel) {
            return new MeasurementResult(parcel);
        }

        @Override
        public MeasurementResult[] newArray(int size) {
            return new MeasurementResult[size];
        }
    };

    /**
     * Prints one field per line, starting with id.
     */
    @Override
    public String toString() {
        return
                new StringBuilder()
                        .append("id: ").append(id)
                        .append("\nhorizontalAngle: ").append(horizontalAngle)
                        .append("\nhorizontalOffset: ").append(horizontalOffset)
                        .append("\nverticalAngle: ").append(verticalAngle)
                        .append("\nverticalOffset: ").append(verticalOffset)
                        .append("\nimageData: ").append(imageData)
                        .toString();
    }
}
