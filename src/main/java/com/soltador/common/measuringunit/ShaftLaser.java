/*
 * Adapts the generic BLE measuring unit base class to one device kind by supplying its storage
 * read key, its paging rules for reading stored calibration bytes, and the sensor-service
 * characteristics it subscribes to. Descriptor-write callbacks are turned into start or stop
 * status responses handed back through handleBleResponse. Characteristic notifications are decoded
 * into accelerometer or Y-value readings and passed to a snapshot of the registered listeners. The
 * calibration data is the only state added here: it changes how many pages a read covers, and it
 * travels through Parcel after the base fields.
 */
package com.soltador.common.measuringunit;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Parcel;
import android.os.Parcelable;

import com.soltador.ble.BleException;
import com.soltador.ble.BleShaftLaserSensorService;
import com.soltador.ble.BleStorageService;
import com.soltador.calculation.calibration.Tksa51CalibrationData;
import com.soltador.common.service.DeviceType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ShaftLaser extends BleMeasuringUnit implements Parcelable {

    public static final String NAME = "ShaftLaser";

    /**
     * Together with NO_OF_PAGES this sizes a full read at 10 pages of 20 bytes, i.e. 200 bytes,
     * which is what is fetched when no calibration data is held.
     */
    private static final int BYTES_PER_PAGE = 20;

    private static final int NO_OF_PAGES = 10;

    /**
     * Passed to the storage key characteristic by writeStorageKey; it is a public array, so its
     * contents are reachable from outside the class.
     */
    public static final byte[] SHAFT_LASER_READ_KEY =
            {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
                    0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

    /**
     * Null until setCalibrationData runs, or again after clearCalibrationData; whether it is null
     * decides which paging rule applies and whether verifyCalibrationData can succeed.
     */
    private Tksa51CalibrationData mCalibrationData;

    public ShaftLaser(BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice, NAME, NO_OF_PAGES, BYTES_PER_PAGE);
    }

    /**
     * Base fields are read first and the calibration data last, in the same order writeToParcel
     * writes them; a different order on either side would misread the parcel.
     */
    public ShaftLaser(Parcel in) {
        super(in);

        mCalibrationData = in.readParcelable(Tksa51CalibrationData.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeParcelable(mCalibrationData, flags);
    }

    @Override
    protected void writeStorageKey(BluetoothGatt gatt) {
        // A BleException is not propagated: its stack trace is printed and retry(gatt) is called
        // instead.
        try {
            BleStorageService.KeyCharacteristic.write(gatt, SHAFT_LASER_READ_KEY);
        } catch (BleException exception) {
            exception.printStackTrace();
            retry(gatt);
        }
    }

    @Override
    public void setCalibrationData(byte[] bytes) {
        mCalibrationData = new Tksa51CalibrationData(bytes);
    }

    @Override
    public void clearCalibrationData() {
        mCalibrationData = null;
    }

    @Override
    public void setSerialNo(String serialNo) {
        // The base stores the serial unchanged, and the device type then follows isEven(serialNo):
        // STATIONARY when it returns true, MOVABLE otherwise.
        super.setSerialNo(serialNo);

        if (isEven(serialNo)) {
            setDeviceType(DeviceType.STATIONARY);
        } else {
            setDeviceType(DeviceType.MOVABLE);
        }
    }

    @Override
    protected void startListeningForAccelerometer(BluetoothGatt gatt) {
        BleShaftLaserSensorService.AccelerometerCharacteristic.startListening(gatt);
    }

    @Override
    protected void stopListeningForAccelerometer(BluetoothGatt gatt) {
        BleShaftLaserSensorService.AccelerometerCharacteristic.stopListening(gatt);
    }

    @Override
    protected void startListeningForSensor(BluetoothGatt gatt) {
        BleShaftLaserSensorService.YValue.startListening(gatt);
    }

    @Override
    protected void stopListeningForSensor(BluetoothGatt gatt) {
        BleShaftLaserSensorService.YValue.stopListening(gatt);
    }

    @Override
    protected void handleOnDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Expects a non-null descriptor that has a characteristic and at least one value byte,
        // since value[0] and getCharacteristic() are used without checks.
        super.handleOnDescriptorWrite(gatt, descriptor, status);

        byte[] value = descriptor.getValue();
        // A zero first byte means notifications were switched off; any non-zero first byte is
        // treated as switched on.
        boolean enable = (value[0] != 0x00);

        // Descriptors of any other characteristic fall through both branches and produce no status
        // response.
        if (BleShaftLaserSensorService.YValue.UUID.equals(descriptor.getCharacteristic().getUuid())) {
            if (enable) {
                handleBleResponse(StatusResponse.START_LISTENING_FOR_SENSOR_RESP, gatt);
            } else {
                handleBleResponse(StatusResponse.STOP_LISTENING_FOR_SENSOR_RESP, gatt);
            }
        } else if (BleShaftLaserSensorService.AccelerometerCharacteristic.UUID.equals(descriptor.getCharacteristic().getUuid())) {
            if (enable) {
                handleBleResponse(StatusResponse.START_LISTENING_FOR_ACCELEROMETER_RESP, gatt);
            } else {
                handleBleResponse(StatusResponse.STOP_LISTENING_FOR_ACCELEROMETER_RESP, gatt);
            }
        }
    }

    @Override
    protected void handleOnCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.handleOnCharacteristicChanged(gatt, characteristic);

        // Returns quietly after the base has already seen the callback, so a null characteristic
        // reaches the base handler but no listener.
        if (characteristic == null) {
            return;
        }

        UUID uuid = characteristic.getUuid();
        byte[] data = characteristic.getValue();

        if (BleShaftLaserSensorService.AccelerometerCharacteristic.UUID.equals(uuid)) {
            double x = BleShaftLaserSensorService.AccelerometerCharacteristic.getX(data);
            double y = BleShaftLaserSensorService.AccelerometerCharacteristic.getY(data);
            double z = BleShaftLaserSensorService.AccelerometerCharacteristic.getZ(data);
            List<MeasuringUnitListener> listeners;
            // The list is copied under its lock and the callbacks run on the copy, so a listener
            // can register or unregister others while being notified without holding the lock.
            synchronized (mListeners) {
                listeners = new ArrayList<>(mListeners);
            }
            for (MeasuringUnitListener listener : listeners) {
                listener.onAccelerometerUpdate(this, x, y, z);
            }
        } else if (BleShaftLaserSensorService.YValue.UUID.equals(uuid)) {
            // Both channels and the amplification are decoded from the same notification payload
            // before any listener is called, so every listener gets one consistent set of values.
            final double channel1 = BleShaftLaserSensorService.YValue.getY1Value(data);
            final double channel2 = BleShaftLaserSensorService.YValue.getY2Value(data);
            final double amplification = BleShaftLaserSensorService.YValue.getAmplification(data);
            List<MeasuringUnitListener> listeners;
            synchronized (mListeners) {
                listeners = new ArrayList<>(mListeners);
            }
            for (MeasuringUnitListener listener : listeners) {
                listener.onPsdUpdate(this, channel1, channel2, amplification);
            }
        }
    }

    @Override
    public boolean hasCalibrationData() {
        return (mCalibrationData != null);
    }

    @Override
    public Tksa51CalibrationData getCalibrationData() {
        return mCalibrationData;
    }

    @Override
    protected boolean verifyCalibrationData(byte[] calibrationData) {
        // Returns false when either side is missing; otherwise the supplied bytes are parsed and
        // only their timestamps are compared with the held data.
        if ((mCalibrationData == null) || (calibrationData == null)) {
            return false;
        }
        Tksa51CalibrationData savedCalibrationData = new Tksa51CalibrationData(calibrationData);
        return mCalibrationData.doesTimestampsMatch(savedCalibrationData);
    }

    @Override
    protected boolean hasReadAllPages(int currentPageIndex) {
        // Without calibration data, pages are walked 0, 1, … and the read ends at index 9
        // (NO_OF_PAGES - 1), covering all 10 pages; with data held, the read ends as soon as the
        // index is 4.
        return (mCalibrationData == null) ? (currentPageIndex >= (NO_OF_PAGES - 1)) : (currentPageIndex == 4);
    }

    @Override
    protected int getNextPageIndex(int currentPageIndex) {
        // With calibration data held, the next index is always 4 whatever the current one is, so
        // together with hasReadAllPages the read finishes on page 4.
        return (mCalibrationData == null) ? currentPageIndex + 1 : 4;
    }

    @Override
    public String toString() {
        // Produces e.g. "ShaftLaser(name, model, serial)", with an empty slot between commas for
        // any value that is absent.
        StringBuilder builder = new StringBuilder(32);
        builder.append(ShaftLaser.class.getSimpleName()).append("(");
        if (hasName()) {
            builder.append(getName());
        }
        builder.append(", ");
        if (hasModelNo()) {
            builder.append(getModelNo());
        }
        builder.append(", ");
        if (hasSerialNo()) {
            builder.append(getSerialNo());
        }
        builder.append(")");
        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // The Bluetooth device is compared first; name, model and serial then count as equal when
        // both are present and equal, or absent on this side and null on the other.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ShaftLaser shaftLaser = (ShaftLaser) o;

        if (!getBluetoothDevice().equals(shaftLaser.getBluetoothDevice())) return false;
        if (hasName() ? !getName().equals(shaftLaser.getName()) : shaftLaser.getName() != null)
            return false;
        if (hasModelNo() ? !getModelNo().equals(shaftLaser.getModelNo()) : shaftLaser.getModelNo() != null)
            return false;
        return hasSerialNo() ? getSerialNo().equals(shaftLaser.getSerialNo()) : shaftLaser.getSerialNo() == null;

    }

    @Override
    public int hashCode() {
        // Name, model and serial are folded with the usual multiplier of 31, and the device
        // address hash is then added without a further multiplication.
        int result = hasName() ? getName().hashCode() : 0;
        result = 31 * result + (hasModelNo() ? getModelNo().hashCode() : 0);
        result = 31 * result + (hasSerialNo() ? getSerialNo().hashCode() : 0);
        result = result + getBluetoothDevice().getAddress().hashCode();
        return result;
    }

    /**
     * Rebuilds instances through the Parcel constructor, so the base fields and the calibration
     * data are restored in write order.
     */
    public static final Parcelable.Creator<ShaftLaser> CREATOR = new Parcelable.Creator<ShaftLaser>() {

        @Override
        public ShaftLaser createFromParcel(Parcel source) {
            return new ShaftLaser(source);
        }

        @Override
        public ShaftLaser[] newArray(int size) {
            return new ShaftLaser[size];
        }
    };
}
