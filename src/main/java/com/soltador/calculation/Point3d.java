package com.soltador.calculation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point of the machine train: x is the horizontal position, y the vertical position and z the
 * position along the shaft line. TrainCalculation.Point3dMake creates them.
 */
public class Point3d implements Parcelable {
    public double x;
    public double y;
    public double z;

    public Point3d() {
    }

    protected Point3d(Parcel in) {
        x = in.readDouble();
        y = in.readDouble();
        z = in.readDouble();
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(x);
        dest.writeDouble(y);
        dest.writeDouble(z);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Point3d> CREATOR = new Creator<Point3d>() {
        @Override
        public Point3d createFromParcel(Parcel in) {
            return new Point3d(in);
        }

        @Override
        public Point3d[] newArray(int size) {
            return new Point3d[size];
        }
    };
}
