/*
 * The abstract base for measuring units. It holds identity strings, an optional Bluetooth device,
 * a battery level, a charging status and a device type. All of these are parcelled in one fixed
 * order, and CREATOR peeks at the leading name to choose which subclass constructor reads the
 * rest. Subclasses add calibration-data handling through the abstract methods. Whether a unit
 * counts as stationary or movable comes from the parity of the digits in its serial number, not
 * from the device type.
 */
package com.soltador.common.measuringunit;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.soltador.calculation.calibration.CalibrationData;
import com.soltador.common.service.DeviceType;
import com.soltador.utilities.Log;

import java.util.Set;

public abstract class MeasuringUnit implements Parcelable
{
    private static final String TAG = MeasuringUnit.class.getSimpleName();
    /**
     * Stays STATIONARY until a subclass calls setDeviceType.
     */
    private DeviceType mDeviceType = DeviceType.STATIONARY;
    private String mName;
    private String mModelNo;
    private String mSerialNo;
    private String mHardwareRevision;
    private String mFirmwareRevision;
    private String mSubHardwareRevision;
    private String mSubFirmwareRevision;
    /**
     * Final, so it is fixed at construction; the parcel constructor restores it from the parcel.
     */
    private final BluetoothDevice mBluetoothDevice;
    public static final int BATTERY_NO_MEASUREMENT = -1;
    /**
     * -1 means no reading yet; hasBatteryLevel tests against this sentinel.
     */
    private int mBatteryLevel = BATTERY_NO_MEASUREMENT;

    private ChargingStatus mChargingStatus = ChargingStatus.NO_MEASUREMENT;
    /**
     * Its ordinal is written to parcels, so reordering the constants changes how earlier parcelled
     * data is read.
     */
    private enum ChargingStatus {
        NO_MEASUREMENT,
        DISCHARING, // not charging
        CHARGING
    }

    /**
     * The order must mirror writeToParcel exactly. Each enum is rebuilt by indexing values() with
     * the stored ordinal, so an out-of-range number throws ArrayIndexOutOfBoundsException.
     */
    public MeasuringUnit(Parcel in)
    {
        mName = in.readString();
        mModelNo = in.readString();
        mSerialNo = in.readString();
        mHardwareRevision = in.readString();
        mFirmwareRevision = in.readString();
        mSubHardwareRevision = in.readString();
        mSubFirmwareRevision = in.readString();
        mBluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        mBatteryLevel = in.readInt();
        mChargingStatus = ChargingStatus.values()[in.readInt()];
        mDeviceType = DeviceType.values()[in.readInt()];
    }

    /**
     * Model, serial and revision strings start null, the battery level starts at -1 and the
     * charging status starts at NO_MEASUREMENT.
     */
    public MeasuringUnit(String name, BluetoothDevice bluetoothDevice)
    {
        mName = name;
        mBluetoothDevice = bluetoothDevice;
    }

    /**
     * The name comes first because CREATOR reads it to pick the subclass. Subclasses call this
     * before appending their own fields.
     */
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeString(mName);
        parcel.writeString(mModelNo);
        parcel.writeString(mSerialNo);
        parcel.writeString(mHardwareRevision);
        parcel.writeString(mFirmwareRevision);
        parcel.writeString(mSubHardwareRevision);
        parcel.writeString(mSubFirmwareRevision);
        parcel.writeParcelable(mBluetoothDevice, flags);
        parcel.writeInt(mBatteryLevel);
        parcel.writeInt(mChargingStatus.ordinal());
        parcel.writeInt(mDeviceType.ordinal());
    }

    public static final Parcelable.Creator<MeasuringUnit> CREATOR = new Parcelable.Creator<MeasuringUnit>()
    {
        @Override
        public MeasuringUnit createFromParcel(Parcel parcel)
        {
            // The first string written is the unit name, which selects the concrete class
            int start = parcel.dataPosition();
            String className = parcel.readString();
            // Rewinds to the start of the unit so the chosen constructor reads the name again.
            parcel.setDataPosition(start);
            // The names are matched exactly and case-sensitively, the same way
            // MeasuringUnitFactory matches Bluetooth device names.
            if ("TKSA 51".equals(className))
                return new Tksa51(parcel);
            else if ("TKSA 71".equals(className))
                return new Tksa71(parcel);
            else if ("ShaftLaser".equals(className))
                return new ShaftLaser(parcel);
            else if (Demo.NAME.equals(className))
                return new Demo(parcel);
            // An unknown name yields null, and the parcel is left at the start of the unit.
            Log.w(TAG, "Unknown class type " + className);
            return null;
        }

        @Override
        public MeasuringUnit[] newArray(int capacity)
        {
            return new MeasuringUnit[capacity];
        }
    };

    public BluetoothDevice getBluetoothDevice()
    {
        return mBluetoothDevice;
    }

    abstract public boolean hasCalibrationData();
    abstract public CalibrationData getCalibrationData();
    abstract public void clearCalibrationData();
    abstract protected boolean verifyCalibrationData(byte[] calibrationData);
    abstract public void setCalibrationData(byte[] calibrationData);

    protected void setDeviceType(DeviceType deviceType)
    {
        mDeviceType = deviceType;
    }

    public DeviceType getDeviceType()
    {
        return mDeviceType;
    }

    public boolean hasName()
    {
        // Both null and an empty string count as having no name; the other has-methods follow the
        // same rule.
        return !TextUtils.isEmpty(mName);
    }

    public String getName()
    {
        return mName;
    }

    /**
     * For example, name "TKSA 51" and serial "1234" give "TKSA 51 1234". An empty or null serial
     * gives the name alone.
     */
    public String getLogName()
    {
        if (TextUtils.isEmpty(mSerialNo))
            return mName;

        return mName + " " + mSerialNo;
    }

    public boolean hasModelNo()
    {
        return !TextUtils.isEmpty(mModelNo);
    }

    public String getModelNo()
    {
        return mModelNo;
    }

    public void setModelNo(String modelNo)
    {
        mModelNo = modelNo;
    }

    public boolean hasSerialNo()
    {
        return !TextUtils.isEmpty(mSerialNo);
    }

    public String getSerialNo()
    {
        return mSerialNo;
    }

    public void setSerialNo(String serialNo)
    {
        mSerialNo = serialNo;
    }

    public boolean hasHardwareRevision()
    {
        return !TextUtils.isEmpty(mHardwareRevision);
    }

    public String getHardwareRevision()
    {
        return mHardwareRevision;
    }

    public void setHardwareRevision(String hardwareRevision)
    {
        mHardwareRevision = hardwareRevision;
    }

    public boolean hasFirmwareRevision()
    {
        return !TextUtils.isEmpty(mFirmwareRevision);
    }

    public String getFirmwareRevision()
    {
        return mFirmwareRevision;
    }

    public void setFirmwareRevision(String firmareRevision)
    {
        mFirmwareRevision = firmareRevision;
    }

    public boolean hasSubHardwareRevision()
    {
        return !TextUtils.isEmpty(mSubHardwareRevision);
    }

    public String getSubHardwareRevision()
    {
        return mSubHardwareRevision;
    }

    public void setSubHardwareRevision(String subHardwareRevision)
    {
        mSubHardwareRevision = subHardwareRevision;
    }

    public boolean hasSubFirmwareRevision()
    {
        return !TextUtils.isEmpty(mSubFirmwareRevision);
    }

    public String getSubFirmwareRevision()
    {
        return mSubFirmwareRevision;
    }

    public void setSubFirmwareRevision(String subFirmwareRevision)
    {
        mSubFirmwareRevision = subFirmwareRevision;
    }

    public boolean hasBatteryLevel() {
        return mBatteryLevel != BATTERY_NO_MEASUREMENT;
    }

    protected void setBatteryLevel(int batteryLevel) {
        mBatteryLevel = batteryLevel;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public boolean hasIsChargingStatus() {
        return mChargingStatus != ChargingStatus.NO_MEASUREMENT;
    }

    /**
     * Each call is logged, and there is no way back to NO_MEASUREMENT once this has been called.
     */
    protected void setIsCharging(boolean isCharging) {
        Log.d(TAG, "setIsCharging(" + isCharging + ")");
        if (isCharging) {
            mChargingStatus = ChargingStatus.CHARGING;
        } else {
            mChargingStatus = ChargingStatus.DISCHARING;
        }
    }

    /**
     * Returns false both when the unit is not charging and when there is no reading;
     * hasIsChargingStatus tells these apart.
     */
    public boolean isCharging() {
        return (mChargingStatus == ChargingStatus.CHARGING);
    }

    /**
     * Returns the device containing the specified serial number in a set, returns null if not found.
     *
     * @param deviceSet the set that will be searched for the serial number
     * @param serialNumber the serial number to search for
     *
     * @return the device matching the specific serial number, null otherwise
     */
    public static MeasuringUnit getDeviceFromSet(Set<MeasuringUnit> deviceSet, String serialNumber) {
        // Returns the first match in the set's iteration order. An empty set or a null serial
        // gives null, and a null set throws NullPointerException.
        if (deviceSet.size() != 0 && serialNumber != null) {
            for (MeasuringUnit measuringUnit : deviceSet) {
                if (serialNumber.equals(measuringUnit.getSerialNo())){
                    return measuringUnit;
                }
            }
        }
        return null;
    }

    protected boolean isEven(String stringNumber) {
        if (stringNumber == null)
            return false;

        // Removes every non-digit character, so "SN-1234" becomes "1234", which is even.
        String cleanStringNumber = stringNumber.replaceAll("[^0-9]", "");

        int intNumber;

        try {
            // A string with no digits becomes "", and more than ten digits can exceed
            // Integer.MAX_VALUE. Both throw here, and the method then returns false.
            intNumber = Integer.parseInt(cleanStringNumber);
        } catch (NumberFormatException e) {
            android.util.Log.w(getLogName(), "Unable to parse " + cleanStringNumber);
            return false;
        }

        return intNumber % 2 == 0;
    }

    /**
     * A null or unparsable serial makes this false and isMovable true, because both rely on the
     * same isEven result.
     */
    public boolean isStationary() {
        return isEven(mSerialNo);
    }

    public boolean isMovable() {
        return !isEven(mSerialNo);
    }
}
