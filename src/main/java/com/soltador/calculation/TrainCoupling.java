/*
 * Carries fourteen doubles (two lengths, then vertical and horizontal offsets and angles in plain,
 * live and target form) between Android components as a Parcelable. The parcel constructor and
 * writeToParcel handle the fields in one fixed order, so together they form a single round trip,
 * and the class holds no other logic.
 */
package com.soltador.calculation;

import android.os.Parcel;
import android.os.Parcelable;

public class TrainCoupling implements Parcelable {

    /**
     * Fields without a modifier are read and written directly by classes in this package; they
     * stay at 0.0 unless a parcel or such a class sets them.
     */
    double lengthSUToC;
    double lengthMUToC;
    double verticalOffset;
    double verticalAngle;
    double horizontalOffset;
    double horizontalAngle;
    double verticalOffsetLive;
    double verticalAngleLive;
    double horizontalOffsetLive;
    double horizontalAngleLive;
    private double targetVerticalOffset;
    private double targetVerticalAngle;
    private double targetHorizontalOffset;
    private double targetHorizontalAngle;

    public TrainCoupling() {

    }

    /**
     * Reads the doubles in exactly the order writeToParcel writes them; adding, removing or
     * reordering a field on one side only shifts every later value into the wrong field.
     */
    protected TrainCoupling(Parcel in) {
        lengthSUToC = in.readDouble();
        lengthMUToC = in.readDouble();
        verticalOffset = in.readDouble();
        verticalAngle = in.readDouble();
        horizontalOffset = in.readDouble();
        horizontalAngle = in.readDouble();
        verticalOffsetLive = in.readDouble();
        verticalAngleLive = in.readDouble();
        horizontalOffsetLive = in.readDouble();
        horizontalAngleLive = in.readDouble();
        targetVerticalOffset = in.readDouble();
        targetVerticalAngle = in.readDouble();
        targetHorizontalOffset = in.readDouble();
        targetHorizontalAngle = in.readDouble();


    }


    @Override
    public void writeToParcel(Parcel parcel, int i) {

        parcel.writeDouble(lengthSUToC);
        parcel.writeDouble(lengthMUToC);
        parcel.writeDouble(verticalOffset);
        parcel.writeDouble(verticalAngle);
        parcel.writeDouble(horizontalOffset);
        parcel.writeDouble(horizontalAngle);
        parcel.writeDouble(verticalOffsetLive);
        parcel.writeDouble(verticalAngleLive);
        parcel.writeDouble(horizontalOffsetLive);
        parcel.writeDouble(horizontalAngleLive);
        parcel.writeDouble(targetVerticalOffset);
        parcel.writeDouble(targetVerticalAngle);
        parcel.writeDouble(targetHorizontalOffset);
        parcel.writeDouble(targetHorizontalAngle);


    }



    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public static final Creator<TrainCoupling> CREATOR = new Creator<TrainCoupling>() {
        @Override
        public TrainCoupling createFromParcel(Parcel in) {
            return new TrainCoupling(in);
        }

        @Override
        public TrainCoupling[] newArray(int size) {
            return new TrainCoupling[size];
        }
    };

}
