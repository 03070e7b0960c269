/*
 * Demo is a measuring unit named "TKSA 71" that is built for a given device type and needs no
 * hardware behind it. It keeps its own optional Bluetooth device and Tksa51CalibrationData next to
 * the base-class state. It parcels both after the base fields, so writing and reading must keep
 * the same order. Equality and hashing depend only on the device and the name, model and serial
 * numbers.
 */
package com.soltador.common.measuringunit;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.soltador.calculation.calibration.Tksa51CalibrationData;
import com.soltador.common.service.DeviceType;

public class Demo extends MeasuringUnit {
    private static final String NOT_APPLICABLE = "N/A";
    public static final String NAME = "TKSA 71"; // do not translate
    private BluetoothDevice mDevice;
    /**
     * Null until setCalibrationData is called, and cleared again by clearCalibrationData.
     */
    private Tksa51CalibrationData mCalibrationData;


    /**
     * The base constructor consumes its fields first, then the device and the calibration data are
     * read in the order writeToParcel wrote them.
     */
    public Demo(Parcel in) {
        super(in);
        mDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        mCalibrationData = in.readParcelable(Tksa51CalibrationData.class.getClassLoader());
    }

    public Demo(DeviceType deviceType)
    {
        // The base-class device is null here. getBluetoothDevice is overridden to return mDevice,
        // so setBluetoothDevice decides what callers see.
        super(NAME, null);

        super.setDeviceType(deviceType);
        setHardwareRevision(NOT_APPLICABLE);
        setFirmwareRevision(NOT_APPLICABLE);
        setIsCharging(false);
        // With a fixed level of 100 and a status of not charging, hasBatteryLevel and
        // hasIsChargingStatus both report true.
        setBatteryLevel(100);
    }

    public boolean hasBluetoothDevice() {
        return (mDevice != null);
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        return mDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        mDevice = bluetoothDevice;
    }

    @Override
    public boolean hasCalibrationData() {
        return (mCalibrationData != null);
    }

    @Override
    public void setCalibrationData(byte[] calibrationData) {
        // Wraps the raw bytes in a new object and replaces any earlier data, without calling
        // verifyCalibrationData.
        mCalibrationData = new Tksa51CalibrationData(calibrationData);
    }

    @Override
    public void clearCalibrationData() {
        mCalibrationData = null;
    }

    @Override
    public Tksa51CalibrationData getCalibrationData() {
        return mCalibrationData;
    }

    @Override
    protected boolean verifyCalibrationData(byte[] calibrationData) {
        // Returns false for every input.
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Empty parts are left blank but the separators are always written, so a unit with no model or
     * serial prints as "Demo(TKSA 71, , )".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(32);
        sb.append(Demo.class.getSimpleName());
        sb.append("(");

        if (hasName())
            sb.append(getName());

        sb.append(", ");

        if (hasModelNo())
            sb.append(getModelNo());

        sb.append(", ");

        if (hasSerialNo())
            sb.append(getSerialNo());

        sb.append(")");

        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeParcelable(mDevice, flags);
        parcel.writeParcelable(mCalibrationData, flags);
    }

    /**
     * Rebuilds a Demo directly, without choosing a class by name.
     */
    public static final Parcelable.Creator<Demo> CREATOR = new Parcelable.Creator<Demo>()
    {
        @Override
        public Demo createFromParcel(Parcel parcel)
        {
            return new Demo(parcel);
        }

        @Override
        public Demo[] newArray(int capacity)
        {
            return new Demo[capacity];
        }
    };

    /**
     * Calibration data, revisions, battery and charging state are ignored. Two units with the same
     * device, name, model and serial are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Demo that = (Demo) o;

        if (mDevice != null ? !mDevice.equals(that.mDevice) : that.mDevice != null) return false;

        if (hasName() ? !getName().equals(that.getName()) : that.getName() != null) return false;
        if (hasModelNo() ? !getModelNo().equals(that.getModelNo()) : that.getModelNo() != null) return false;
        if (hasSerialNo() ? !getSerialNo().equals(that.getSerialNo()) : that.getSerialNo() != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same four values as equals, combined with the usual multiplier of 31, so that
        // equal units hash alike.
        int result = mDevice != null ? mDevice.hashCode() : 0;
        result = 31 * result + (getName() != null ? getName().hashCode() : 0);
        result = 31 * result + (getModelNo() != null ? getModelNo().hashCode() : 0);
        result = 31 * result + (getSerialNo() != null ? getSerialNo().hashCode() : 0);
        return result;
    }

}
