/*
 * Represents a TKSA 71 Bluetooth measuring unit on top of BleMeasuringUnit. It steers the paged
 * read of calibration data, subscribes to accelerometer and Y-value notifications, and passes
 * decoded readings to registered listeners. The page walk depends on whether calibration data is
 * already held: without it, pages are read one after another; with it, only page 5 is targeted.
 * Amplification values from Y-value notifications go through a three-sample history filter before
 * they are stored in mLastAmp and sent to listeners. Calibration data survives Parcel round trips,
 * written after the superclass fields.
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
import com.soltador.ble.BleTksa71SensorService;
import com.soltador.calculation.calibration.Tksa71CalibrationData;
import com.soltador.common.service.DeviceType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Tksa71 extends BleMeasuringUnit implements Parcelable {

    public static final String NAME = "TKSA 71";

    /**
     * Page count the one-argument constructor passes to the superclass, together with
     * BYTES_PER_PAGE.
     */
    private static final int NO_OF_PAGES = 12;

    private static final int BYTES_PER_PAGE = 20;

    /**
     * Amplification values above this are rejected.
     */
    private static final int AMP_THRESHOLD = 1150;

    /**
     * Key written to the storage service before the pages are read.
     */
    public static final byte[] TKSA71_READ_KEY = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * The Calibration data.
     */
    private Tksa71CalibrationData mCalibrationData;

    /**
     * Amplification history used to filter out corrupted values from the TKSA 71 Detector module.
     */
    private double[] ampHistory = new double[]{0, 0, 0};

    /**
     * Constructor
     *
     * @param bluetoothDevice The Bluetooth device.
     */
    public Tksa71(BluetoothDevice bluetoothDevice) {
        // Uses the fixed geometry of 12 pages of 20 bytes each, under the display name NAME.
        super(bluetoothDevice, NAME, NO_OF_PAGES, BYTES_PER_PAGE);
    }

    /**
     * Constructor.
     *
     * @param bluetoothDevice The Bluetooth device.
     * @param name            The name.
     * @param noOfPages       The number of pages.
     * @param bytesPerPage    The number of bytes per page.
     */
    public Tksa71(BluetoothDevice bluetoothDevice, String name, int noOfPages, int bytesPerPage) {
        super(bluetoothDevice, name, noOfPages, bytesPerPage);
    }

    /**
     * Constructor
     *
     * @param in The parcel to read from.
     */
    public Tksa71(Parcel in) {
        super(in);
        // Must stay after super(in) because writeToParcel writes the calibration data after the
        // superclass fields, and a Parcel is read in the order it was written.
        mCalibrationData = in.readParcelable(Tksa71CalibrationData.class.getClassLoader());
    }


    @Override
    public boolean hasCalibrationData() {
        return !(null == mCalibrationData);
    }

    @Override
    public Tksa71CalibrationData getCalibrationData() {
        return mCalibrationData;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder(32);
        stringBuilder.append(Tksa71.class.getSimpleName());
        stringBuilder.append("(");
        if (hasName()) {
            stringBuilder.append(getName());
        }
        stringBuilder.append(", ");
        if (hasModelNo()) {
            stringBuilder.append(getModelNo());
        }
        stringBuilder.append(", ");
        if (hasSerialNo()) {
            stringBuilder.append(getSerialNo());
        }
        stringBuilder.append(")");
        return stringBuilder.toString();
    }

    @Override
    protected boolean hasReadAllPages(int pageIndex) {
        // Without calibration data the read ends once index 11 is reached (10 gives false, 11
        // gives true); with data it ends only when the current index is 5.
        if (null == mCalibrationData) {
            if (11 > pageIndex) {
                return false;
            }
            return true;
        } else if (5 != pageIndex) {
            return false;
        }
        return true;
    }

    @Override
    protected int getNextPageIndex(int pageIndex) {
        // Without data the walk steps forward one page at a time; once data is held every next
        // index is 5, so reading jumps straight to that page.
        if (null == mCalibrationData) {
            return pageIndex + 1;
        }
        return 5;
    }

    @Override
    protected void writeStorageKey(BluetoothGatt g) {
        try {
            BleStorageService.KeyCharacteristic.write(g, TKSA71_READ_KEY);
        } catch (final BleException e) {
            e.printStackTrace();
            // A failed key write is retried on the same GATT connection after the stack trace is
            // logged.
            retry(g);
        }
    }

    @Override
    public void setCalibrationData(byte[] calibrationData) {
        // Replaces any calibration data already held with a new object built from the given raw
        // bytes.
        mCalibrationData = new Tksa71CalibrationData(calibrationData);
    }

    @Override
    public void clearCalibrationData() {
        mCalibrationData = null;
    }

    @Override
    public void setSerialNo(String serialNo) {
        // The device type follows isEven on the raw serial number: true gives STATIONARY, false
        // gives MOVABLE.
        if (Tksa71.this.isEven(serialNo)) {
            setDeviceType(DeviceType.STATIONARY);
        } else {
            setDeviceType(DeviceType.MOVABLE);
        }
        // The stored serial gets a hyphen after its fourth character, so "12345678" becomes
        // "1234-5678"; a serial shorter than four characters makes substring throw
        // StringIndexOutOfBoundsException.
        super.setSerialNo(String.format("%s-%s", serialNo.substring(0, 4), serialNo.substring(4)));
    }

    @Override
    protected boolean verifyCalibrationData(byte[] data) {
        // Returns false when no calibration data is held or the input is null; otherwise it parses
        // the bytes and compares only their timestamps with the held data.
        if (null != mCalibrationData && null != data) {
            final Tksa71CalibrationData tksa71CalibData = new Tksa71CalibrationData(data);
            return this.mCalibrationData.doesTimestampsMatch(tksa71CalibData);
        }
        return false;
    }

    @Override
    protected void startListeningForAccelerometer(final BluetoothGatt bluetoothGatt) {
        Log.v(getLogName(), "startListeningForAccelerometer()");
        BleTksa71SensorService.AccelerometerCharacteristic.startListening(bluetoothGatt);
    }

    @Override
    protected void stopListeningForAccelerometer(final BluetoothGatt bluetoothGatt) {
        Log.v(getLogName(), "stopListeningForAccelerometer()");
        BleTksa71SensorService.AccelerometerCharacteristic.stopListening(bluetoothGatt);
    }

    @Override
    protected void startListeningForSensor(final BluetoothGatt bluetoothGatt) {
        Log.v(getLogName(), "startListeningForSensor()");
        BleTksa71SensorService.YValue.startListening(bluetoothGatt);
    }

    @Override
    protected void stopListeningForSensor(final BluetoothGatt bluetoothGatt) {
        Log.v(getLogName(), "stopListeningForSensor()");
        BleTksa71SensorService.YValue.stopListening(bluetoothGatt);
    }

    @Override
    protected void handleOnDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // The superclass handles the write first; the code below only turns notification
        // descriptor writes into status responses.
        super.handleOnDescriptorWrite(gatt, descriptor, status);
        if (null != descriptor && null != descriptor.getCharacteristic()) {
            final UUID uuid = descriptor.getCharacteristic().getUuid();
            // A non-zero first byte of the descriptor value is read as notifications being
            // switched on, and zero as switched off.
            final boolean isListening = (0 != descriptor.getValue()[0]);
            // The characteristic UUID and the on/off state select one of four StatusResponse
            // values; descriptors of other characteristics produce no response.
            if (BleTksa71SensorService.YValue.UUID.equals(uuid)) {
                Log.v(getLogName(), "Start listening for sensor response " + isListening + "Gatt: " + gatt);
                if (isListening) {
                    handleBleResponse(StatusResponse.START_LISTENING_FOR_SENSOR_RESP, gatt);
                } else {
                    handleBleResponse(StatusResponse.STOP_LISTENING_FOR_SENSOR_RESP, gatt);
                }
            } else if (BleTksa71SensorService.AccelerometerCharacteristic.UUID.equals(uuid)) {
                Log.v(getLogName(), "Start listening for sensor response " + isListening + "Gatt: " + gatt);
                if (isListening) {
                    handleBleResponse(StatusResponse.START_LISTENING_FOR_ACCELEROMETER_RESP, gatt);
                } else {
                    handleBleResponse(StatusResponse.STOP_LISTENING_FOR_ACCELEROMETER_RESP, gatt);
                }
            }
        } else {
            // A descriptor without a characteristic, or a null descriptor, puts the unit into the
            // ERROR state.
            setState(State.ERROR);
        }
    }

    @Override
    protected void handleOnCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.handleOnCharacteristicChanged(gatt, characteristic);
        if (null != characteristic) {
            final UUID uuid = characteristic.getUuid();
            final byte[] value = characteristic.getValue();
            if (BleTksa71SensorService.AccelerometerCharacteristic.UUID.equals(uuid)) {
                // Accelerometer
                final double x = BleTksa71SensorService.AccelerometerCharacteristic.getX(value);
                final double y = BleTksa71SensorService.AccelerometerCharacteristic.getY(value);
                final double z = BleTksa71SensorService.AccelerometerCharacteristic.getZ(value);

                final List<MeasuringUnitListener> listeners;
                synchronized (mListeners) {
                    // Listeners are copied under the lock and called outside it, so a callback can
                    // add or remove listeners without holding mListeners or disturbing this loop.
                    listeners = new ArrayList<>(mListeners);
                }
                for (MeasuringUnitListener listener : listeners) {
                    listener.onAccelerometerUpdate(this, x, y, z);
                }
            } else if (BleTksa71SensorService.YValue.UUID.equals(uuid)) {
                // Y-value
                final double y1 = BleTksa71SensorService.YValue.getY1Value(value);
                final double y2 = BleTksa71SensorService.YValue.getY2Value(value);
                double amp = BleTksa71SensorService.YValue.getAmplification(value);
                // Replaces the raw amplification with the filter result, which may be NaN.
                amp = valid(amp);
                // A NaN from the filter is not stored, so getLastAmp keeps the last accepted
                // reading.
                if (!Double.isNaN(amp)) {
                    mLastAmp = amp;
                }
                final List<MeasuringUnitListener> listeners;
                synchronized (mListeners) {
                    listeners = new ArrayList<>(mListeners);
                }
                for (MeasuringUnitListener listener : listeners) {
                    // Listeners receive the filtered amplification even when it is NaN.
                    listener.onPsdUpdate(this, y1, y2, amp);
                }
            }
        } else {
            Log.w(getLogName(), "Got null characteristic");
        }
    }

    /**
     * Sanity check for amp values from the detector.
     *
     * @param amp Recently received amp value to act as a filter
     * @return Recently found valid amp value, else {@link Double#NaN}
     */
    private double valid(double amp) {
        // Values above 1150 return NaN and never enter the history. Otherwise the newest value is
        // shifted into slot 0. The result is the newest value when it equals either earlier one,
        // else the older pair's shared value, else NaN. Trace from {0,0,0}: 500 gives {500,0,0}
        // and returns 0; 500 again gives {500,500,0} and returns 500; 700 gives {700,500,500} and
        // returns 500; 900 gives {900,700,500} and returns NaN. Equality is exact double
        // comparison.
        if (amp > AMP_THRESHOLD)
            return Double.NaN;
        // Shifts from the end toward the front so no slot is overwritten before it is copied.
        for (int i = ampHistory.length - 1; i > 0; i--)
            ampHistory[i] = ampHistory[i - 1];
        ampHistory[0] = amp;
        if ((ampHistory[0] == ampHistory[1]) || (ampHistory[0] == ampHistory[2]))
            return ampHistory[0];
        if (ampHistory[1] == ampHistory[2])
            return ampHistory[1];
        return Double.NaN;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // Written after the superclass fields, matching the read order in the Parcel constructor.
        parcel.writeParcelable(mCalibrationData, i);
    }

    public static final Parcelable.Creator<Tksa71> CREATOR = new Parcelable.Creator<Tksa71>() {
        public Tksa71 createFromParcel(Parcel in) {
            return new Tksa71(in);
        }

        public Tksa71[] newArray(int size) {
            return new Tksa71[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (null == obj || getClass() != obj.getClass()) {
            return false;
        }

        final Tksa71 other = (Tksa71) obj;

        // Units are equal only when they share a Bluetooth device and have equal name, model
        // number and serial number. A value missing on this side matches only null on the other
        // side.
        if (!getBluetoothDevice().equals(other.getBluetoothDevice())) {
            return false;
        }

        if (hasName()) {
            if (!getName().equals(other.getName())) {
                return false;
            }
        } else {
            if (null != other.getName()) {
                return false;
            }
        }

        if (hasModelNo()) {
            if (!getModelNo().equals(other.getModelNo())) {
                return false;
            }
        } else {
            if (null != other.getModelNo()) {
                return false;
            }
        }

        if (hasSerialNo()) {
            if (!getSerialNo().equals(other.getSerialNo())) {
                return false;
            }
        } else {
            if (null != other.getSerialNo()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = hasName() ? getName().hashCode() : 0;
        result = 31 * result + (hasModelNo() ? getModelNo().hashCode() : 0);
        result = 31 * result + (hasSerialNo() ? getSerialNo().hashCode() : 0);
        // The device address hash is added rather than mixed in with 31, so units that are equal
        // under equals, having the same device, still share a hash code.
        result = result + getBluetoothDevice().getAddress().hashCode();
        return result;
    }

    /**
     * Check if the device has certification timestamp.
     *
     * @return True if it has the certification timestamp, false otherwise.
     */
    public boolean hasCertificationTimestamp() {
        // True only when calibration data and its extended production data both exist and the
        // timestamp is not -1.
        return null != getCalibrationData() &&
                null != getCalibrationData().getExtendedProductionData() &&
                -1 != getCalibrationData()
                        .getExtendedProductionData()
                        .getCertificationTimestamp();
    }

    /**
     * Gets certification timestamp.
     *
     * @return The certification timestamp, -1 if it is not set.
     */
    public int getCertificationTimestamp() {
        // Has no null checks, so call it only after hasCertificationTimestamp; without calibration
        // data it throws NullPointerException.
        return getCalibrationData().getExtendedProductionData().getCertificationTimestamp();
    }

    /**
     * Get the last valid amplification value.
     *
     * @return the last valid amplification value. If no value has been found {@link Double#NaN} is returned.
     */
    public double getLastAmp() {
        // Stays NaN only until the first reading at or below the threshold, because the
        // zero-filled history makes the filter return 0 for that reading.
        return mLastAmp;
    }

    /**
     * Check if detector values are valid with other device.
     *
     * @param selfAmp   The amplification of this detector.
     * @param otherAmp  The amplification of another detector device.
     * @return True if they are valid, false otherwise.
     */
    @Deprecated
    public static boolean checkIfDetectorValuesAreValidWithOtherDevice(double selfAmp, double otherAmp) {
        final double ACCEPTED_DIFFERENCE = 0.25;
        final double AMP_DSP_THRESHOLD = 100;
        final double diffAmp = Math.abs(selfAmp - otherAmp);
    
        // A NaN on exactly one side fails the check; two NaN values pass, since NaN is never above
        // the threshold below.
        if ((Double.isNaN(selfAmp) && !Double.isNaN(otherAmp)) || (!Double.isNaN(selfAmp) && Double.isNaN(otherAmp)))
            return false;
        // Passes when either amplification is at most 100, or when the difference relative to each
        // value is at most 0.25. For 200 and 240 the difference is 40, giving 0.2 and about 0.17,
        // so it passes. For 200 and 300 the difference of 100 gives 0.5 against 200, so it fails.
        return !((selfAmp > AMP_DSP_THRESHOLD) && (otherAmp > AMP_DSP_THRESHOLD)) || (!((diffAmp / selfAmp) > ACCEPTED_DIFFERENCE) && !((diffAmp / otherAmp) > ACCEPTED_DIFFERENCE));
    }

    /**
     * Holds the latest valid amplification value.
     */
    private double mLastAmp = Double.NaN;
}
