/*
 * Adapts the generic BLE measuring unit base class to another device kind, with its own read key,
 * sensor-service characteristics and serial formatting. The base class calls these hooks:
 * writeStorageKey starts a storage read, getNextPageIndex and hasReadAllPages pick the pages to
 * fetch, and verifyCalibrationData checks freshly read bytes against the held calibration data.
 * Descriptor-write and characteristic-changed callbacks are mapped to status responses or to
 * listener updates. Calibration data is the one extra field; it narrows the page read to a single
 * index while held and is written to a Parcel after the base state.
 */
package com.soltador.common.measuringunit;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.soltador.ble.BleException;
import com.soltador.ble.BleStorageService;
import com.soltador.ble.BleTksa51SensorService;
import com.soltador.calculation.calibration.Tksa51CalibrationData;
import com.soltador.common.service.DeviceType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Tksa51 extends BleMeasuringUnit implements Parcelable {

    public final static String NAME = "TKSA 51";

    /**
     * Ten pages of 20 bytes make a full read of 200 bytes when no calibration data is held yet.
     */
    private static final int BYTES_PER_PAGE = 20;

    private static final int NO_OF_PAGES = 10;

    /**
     * Written to the storage key characteristic before pages are read; being a public array, its
     * elements are reachable from other code.
     */
    public static final byte[] TKSA51_READ_KEY =
            {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
                    0x00,0x00,0x00,0x00,0x00,0x00,0x00};

    /**
     * Null until setCalibrationData runs or after clearCalibrationData; the paging methods and
     * verifyCalibrationData branch on whether it is null.
     */
    private Tksa51CalibrationData mCalibrationData;

    public Tksa51(BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice, NAME, NO_OF_PAGES, BYTES_PER_PAGE);
    }

    public Tksa51(Parcel in) {
        // Reads in the same order writeToParcel writes: base state first, then the calibration
        // data.
        super(in);
        mCalibrationData = in.readParcelable(Tksa51CalibrationData.class.getClassLoader());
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
    public String toString() {
        // Formats as class name plus name, model and serial, e.g. "Tksa51(name, model, serial)",
        // leaving a blank between commas for any missing value.
        StringBuilder builder = new StringBuilder(32);
        builder.append(Tksa51.class.getSimpleName()).append("(");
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
    protected boolean hasReadAllPages(int pageIndex) {
        // With no calibration data held, the read ends once pageIndex reaches 9, so pages 0 to 9
        // are all fetched; with data held, it ends only when pageIndex equals 4.
        return (mCalibrationData == null) ? (pageIndex >= (NO_OF_PAGES - 1)) : (pageIndex == 4);
    }

    @Override
    protected int getNextPageIndex(int currentPageIndex) {
        // Example: with no data, current 3 gives 4 and current 8 gives 9; with data held, every
        // call returns 4, which hasReadAllPages then accepts as the last page.
        return (mCalibrationData == null) ? currentPageIndex + 1 : 4;
    }

    @Override
    protected void writeStorageKey(BluetoothGatt gatt) {
        try {
            // A BleException is caught, its stack trace printed, and retry(gatt) asked to run the
            // step again.
            BleStorageService.KeyCharacteristic.write(gatt, TKSA51_READ_KEY);
        } catch (BleException exception) {
            exception.printStackTrace();
            retry(gatt);
        }
    }

    @Override
    public void setCalibrationData(byte[] calibrationData) {
        mCalibrationData = new Tksa51CalibrationData(calibrationData);
    }

    @Override
    public void clearCalibrationData() {
        mCalibrationData = null;
    }

    @Override
    public void setSerialNo(String serialNo) {
        // The device type is chosen from the raw serial before the dash is added, so isEven sees
        // the unformatted value; STATIONARY when it returns true, otherwise MOVABLE.
        if (isEven(serialNo)) {
            setDeviceType(DeviceType.STATIONARY);
        } else {
            setDeviceType(DeviceType.MOVABLE);
        }

        // Insert a dash after the first four characters
        final String serial =  serialNo.substring(0, 4) + "-" + serialNo.substring(4);
        // The substring calls need at least four characters, or a StringIndexOutOfBoundsException
        // is thrown; for example, "12345678" is stored as "1234-5678", and exactly four characters
        // give "1234-".
        super.setSerialNo(serial);
    }

    @Override
    protected boolean verifyCalibrationData(byte[] calibrationData) {
        // False when either the held data or the argument is missing; otherwise the argument is
        // parsed, and a match depends only on its timestamps agreeing with those held.
        if ((mCalibrationData == null) || (calibrationData == null)) {
            return false;
        }
        Tksa51CalibrationData savedCalibrationData = new Tksa51CalibrationData(calibrationData);
        return mCalibrationData.doesTimestampsMatch(savedCalibrationData);
    }

    @Override
    protected void startListeningForAccelerometer(BluetoothGatt gatt) {
        BleTksa51SensorService.AccelerometerCharacteristic.startListening(gatt);
    }

    @Override
    protected void stopListeningForAccelerometer(BluetoothGatt gatt) {
        BleTksa51SensorService.AccelerometerCharacteristic.stopListening(gatt);
    }

    @Override
    protected void startListeningForSensor(BluetoothGatt gatt) {
        BleTksa51SensorService.YValue.startListening(gatt);
    }

    @Override
    protected void stopListeningForSensor(BluetoothGatt gatt) {
        BleTksa51SensorService.YValue.stopListening(gatt);
    }

    @Override
    protected void handleOnDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.handleOnDescriptorWrite(gatt, descriptor, status);

        // A missing descriptor or characteristic puts the unit into the ERROR state instead of
        // answering with a start or stop response.
        if ((descriptor == null) || (descriptor.getCharacteristic() == null)) {
            setState(State.ERROR);
            return;
        }

        UUID uuid = descriptor.getCharacteristic().getUuid();
        byte[] value = descriptor.getValue();
        // The value must hold at least one byte; zero is read as notifications disabled and any
        // other value as enabled.
        boolean enable = (value[0] != 0x00);

        // Only the Y-value and accelerometer characteristics produce a response; descriptors of
        // any other characteristic are ignored after the base handler runs.
        if (BleTksa51SensorService.YValue.UUID.equals(uuid)) {
            if (enable) {
                handleBleResponse(StatusResponse.START_LISTENING_FOR_SENSOR_RESP, gatt);
            } else {
                handleBleResponse(StatusResponse.STOP_LISTENING_FOR_SENSOR_RESP, gatt);
            }
        } else if (BleTksa51SensorService.AccelerometerCharacteristic.UUID.equals(uuid)) {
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

        if (characteristic == null) {
            // The base handler has already run by this point; the null is only logged, and no
            // listener is notified.
            Log.w(getLogName(), "Got null characteristic");
            return;
        }

        UUID uuid = characteristic.getUuid();
        byte[] data = characteristic.getValue();

        if (BleTksa51SensorService.AccelerometerCharacteristic.UUID.equals(uuid)) {
            final double x = BleTksa51SensorService.AccelerometerCharacteristic.getX(data);
            final double y = BleTksa51SensorService.AccelerometerCharacteristic.getY(data);
            final double z = BleTksa51SensorService.AccelerometerCharacteristic.getZ(data);
            List<MeasuringUnitListener> listeners;
            // Snapshotting under the lock lets the listener callbacks run unlocked, so a listener
            // that adds or removes listeners does not disturb this loop.
            synchronized (mListeners) {
                listeners = new ArrayList<>(mListeners);
            }
            for (MeasuringUnitListener listener : listeners) {
                listener.onAccelerometerUpdate(this, x, y, z);
            }
        } else if (BleTksa51SensorService.YValue.UUID.equals(uuid)) {
            // All three values come from one notification payload and are decoded before the loop,
            // so every listener receives the same reading.
            final double channel1 = BleTksa51SensorService.YValue.getY1Value(data);
            final double channel2 = BleTksa51SensorService.YValue.getY2Value(data);
            final double amplification = BleTksa51SensorService.YValue.getAmplification(data);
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
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mCalibrationData, flags);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() is compared rather than instanceof, so a subclass instance is never equal to
        // a plain instance of this class.
        if (o == null || getClass() != o.getClass()) return false;

        Tksa51 tksa50 = (Tksa51) o;

        // After the device check, each of name, model and serial must either be equal or be absent
        // here and null on the other object.
        if (!getBluetoothDevice().equals(tksa50.getBluetoothDevice())) return false;
        if (hasName() ? !getName().equals(tksa50.getName()) : tksa50.getName() != null)
            return false;
        if (hasModelNo() ? !getModelNo().equals(tksa50.getModelNo()) : tksa50.getModelNo() != null)
            return false;
        return hasSerialNo() ? getSerialNo().equals(tksa50.getSerialNo()) : tksa50.getSerialNo() == null;

    }

    @Override
    public int hashCode() {
        // Name, model and serial hashes are chained with 31, and the device address hash is added
        // at the end without scaling.
        int result = hasName() ? getName().hashCode() : 0;
        result = 31 * result + (hasModelNo() ? getModelNo().hashCode() : 0);
        result = 31 * result + (hasSerialNo() ? getSerialNo().hashCode() : 0);
        result = result + getBluetoothDevice().getAddress().hashCode();
        return result;
    }

    /**
     * Creates instances through the Parcel constructor, restoring the base fields and then the
     * calibration data.
     */
    public static final Parcelable.Creator<Tksa51> CREATOR = new Parcelable.Creator<Tksa51>() {

        @Override
        public Tksa51 createFromParcel(Parcel source) {
            return new Tksa51(source);
        }

        @Override
        public Tksa51[] newArray(int size) {
            return new Tksa51[size];
        }
    };
}
