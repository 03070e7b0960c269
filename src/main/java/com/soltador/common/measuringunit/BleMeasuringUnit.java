/*
 * Drives one Bluetooth LE measuring unit through connect, a fixed chain of reads and notification
 * subscriptions, calibration-page download, sensor power control and disconnect, and reports
 * state, battery, charging and calibration to registered listeners. Public calls such as connect,
 * disconnect, controlMeasuring and readExtraData only post messages to a Handler on the main
 * looper. GATT results are handled from messages on that handler too, so most work runs on that
 * one thread. Each completed step goes to handleBleResponse, which picks the next StatusRequest
 * and posts it 50 ms later for handleExecuteRequest, so a step starts only after the previous one
 * has answered. Subclasses supply the device-specific steps: the storage key, sensor and
 * accelerometer listening, and the order of calibration pages.
 */
package com.soltador.common.measuringunit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.text.TextUtils;

import com.soltador.ble.BleBatteryService;
import com.soltador.ble.BleControlService;
import com.soltador.ble.BleDeviceInformationService;
import com.soltador.ble.BleException;
import com.soltador.ble.BleStorageService;
import com.soltador.calculation.calibration.CalibrationData;
import com.soltador.common.helper.GattManager;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * BLE measuring unit. This class is abstract and has to be extended to fit
 * the device model, implementing the handling of calibration data pages,
 * sensor and accelerometer listening and the storage key.
 */
public abstract class BleMeasuringUnit extends MeasuringUnit {

    /**
     * Hook run for START_LISTENING_FOR_SENSOR_REQ. The start chain moves on to the accelerometer
     * only once handleBleResponse receives START_LISTENING_FOR_SENSOR_RESP. Nothing in this class
     * produces that response, so the implementation has to report it.
     */
    protected abstract void startListeningForSensor(BluetoothGatt gatt);

    /**
     * Hook run for STOP_LISTENING_FOR_SENSOR_REQ, the last step of the stop chain. The GATT is
     * disconnected only after handleBleResponse receives STOP_LISTENING_FOR_SENSOR_RESP while
     * mShutdown is set.
     */
    protected abstract void stopListeningForSensor(BluetoothGatt gatt);

    /**
     * Hook for START_LISTENING_FOR_ACCELEROMETER_REQ. Reporting
     * START_LISTENING_FOR_ACCELEROMETER_RESP to handleBleResponse continues the chain with battery
     * notifications.
     */
    protected abstract void startListeningForAccelerometer(BluetoothGatt gatt);

    /**
     * Hook for STOP_LISTENING_FOR_ACCELEROMETER_REQ. Reporting
     * STOP_LISTENING_FOR_ACCELEROMETER_RESP continues the stop chain with the sensor.
     */
    protected abstract void stopListeningForAccelerometer(BluetoothGatt gatt);

    /**
     * The chain moves on when a write to the storage key characteristic is confirmed.
     * handleOnCharacteristicWrite turns that confirmation into WRITE_STORAGE_KEY_RESP.
     */
    protected abstract void writeStorageKey(BluetoothGatt gatt);

    /**
     * Called with the index of the page just copied into mPageArray. Returning true ends the page
     * loop: the data is then either verified against the cache or stored as new calibration.
     */
    protected abstract boolean hasReadAllPages(int pageIndex);

    /**
     * Gives the page to address after oldIndex. The result times mPageSize plus mPageSize must
     * stay within mPageArray, which has room for mTotalNoPages pages, or the copy in
     * handleOnCharacteristicRead throws.
     */
    protected abstract int getNextPageIndex(int oldIndex);

    /**
     * Time in ms between starting service discovery and the serial or model request. If it runs
     * out first, mDiscoveryTimerTask sets ERROR.
     */
    private static final int DISCOVERY_TIMEOUT = 20000;
    /**
     * Shared 1000 ms limit. It serves the page write watchdog, the content read watchdog, the
     * sensor power retry period, the delay of request retries and the gap before Bluetooth is
     * switched back on.
     */
    private static final int OPERATION_TIMEOUT = 1000;

    /**
     * retry(BluetoothGatt) fails the connection on the call that pushes the counter above this
     * value, which is the fourth call since the last connectNewGatt.
     */
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * disconnect() waits this many ms before the disconnect is handled.
     */
    private static final int DISCONNECT_DELAY = 1500;

    /**
     * Connection life cycle. The ordinals are written to the parcel, so reordering the constants
     * changes how saved units are restored.
     */
    public enum State {
        UNINITIALIZED,
        CONNECTING, CONNECTED,
        DISCONNECTING, DISCONNECTED, ERROR
    }

    /**
     * Progress of the post-connect chain: SERIAL_NO after the serial number, BATTERY after the
     * battery level, DONE once charging notifications are on. Declaration order matters, because
     * READ_SERIAL_NO_REQ compares ordinals and the ordinals are parceled.
     */
    public enum DataState {
        NOT_SET, SERIAL_NO, BATTERY,  DONE;
    }

    /**
     * Steps that handleExecuteRequest can carry out. Most of them are queued by handleBleResponse
     * as the follow-up to a StatusResponse.
     */
    public enum StatusRequest {
        DISCOVERING_REQ,
        DISCONNECT_REQ,
        READ_BATTERY_LEVEL_REQ, READ_CHARGING_STATUS_REQ,
        READ_SERIAL_NO_REQ, READ_MODEL_NO_REQ,READ_HARDWARE_REVISION_REQ, READ_FIRMWARE_REVISION_REQ,
        READ_SUB_HARDWARE_REVISION_REQ, READ_SUB_FIRMWARE_REVISION_REQ, WRITE_STORAGE_KEY_REQ, READ_CALIBRATION_DATA_REQ,
        START_LISTENING_FOR_BATTERY_REQ, START_LISTENING_FOR_CHARGING_REQ, START_LISTENING_FOR_SENSOR_REQ, START_LISTENING_FOR_ACCELEROMETER_REQ,
        STOP_LISTENING_FOR_BATTERY_REQ, STOP_LISTENING_FOR_CHARGING_REQ, STOP_LISTENING_FOR_SENSOR_REQ, STOP_LISTENING_FOR_ACCELEROMETER_REQ,
        CONTROL_EXTERNAL_POWER_ON_REQ, CONTROL_EXTERNAL_POWER_OFF_REQ;
    }

    /**
     * Completion events fed to handleBleResponse, which chooses the next request from them.
     */
    public enum StatusResponse {
        DISCOVERING_RESP,
        READ_BATTERY_LEVEL_RESP, READ_CHARGING_STATUS_RESP,
        READ_SERIAL_NO_RESP, READ_MODEL_NO_RESP, READ_HARDWARE_REVISION_RESP, READ_FIRMWARE_REVISION_RESP,
        READ_SUB_HARDWARE_REVISION_RESP, READ_SUB_FIRMWARE_REVISION_RESP, WRITE_STORAGE_KEY_RESP, READ_CALIBRATION_DATA_RESP,
        START_LISTENING_FOR_BATTERY_RESP, START_LISTENING_FOR_CHARGING_RESP, START_LISTENING_FOR_SENSOR_RESP, START_LISTENING_FOR_ACCELEROMETER_RESP,
        STOP_LISTENING_FOR_BATTERY_RESP, STOP_LISTENING_FOR_CHARGING_RESP, STOP_LISTENING_FOR_SENSOR_RESP, STOP_LISTENING_FOR_ACCELEROMETER_RESP,
        CONTROL_EXTERNAL_POWER_ON_RESP, CONTROL_EXTERNAL_POWER_OFF_RESP;
    }

    /**
     * Callbacks run on the thread that raises the change. The battery, charging, state and
     * storeCache callbacks are invoked while the unit's monitor is held.
     */
    public interface MeasuringUnitListener {
        /**
         * When the call comes from broadcastStateStatus, status is null.
         */
        void onStateChange(BleMeasuringUnit unit, State newState, StatusRequest status);

        void onChargingUpdate(BleMeasuringUnit unit, boolean isCharging);

        void onBatteryUpdate(BleMeasuringUnit unit, int level);

        void onCalibrationUpdate(BleMeasuringUnit unit,
                                 CalibrationData calibrationData);

        /**
         * Called after a full calibration download when no cached data existed, so the listener
         * can persist the new calibration.
         */
        void storeCache(BleMeasuringUnit unit);

        void onPsdUpdate(BleMeasuringUnit unit, double sensor1, double sensor2,
                         double sensor3);

        void onAccelerometerUpdate(BleMeasuringUnit unit, double sensor1,
                                   double sensor2, double sensor3);
    }

    /**
     * Written only through setDataState and guarded by mDataStateLock there and in getDataState.
     * Some branches read it directly for logging and checks.
     */
    private DataState mDataState = DataState.NOT_SET;
    /**
     * Guarded by mStateLock in setState and getState. Several handler-thread methods read it
     * directly.
     */
    private State mState = State.UNINITIALIZED;

    private static final int HANDLER_TIMEOUT = 4;
    /**
     * Public message codes that outside code can post. HandlerCallback expects msg.obj as an
     * Object[]: {gatt, characteristic} for CHANGED; {gatt, characteristic or descriptor, Integer
     * status} for READ, WRITE and DESCRIPTOR_WRITE; {gatt or null, StatusRequest} for EXECUTE_REQ.
     */
    public static final int HANDLER_CHARACTERISTIC_READ = 7;
    public static final int HANDLER_CHARACTERISTIC_WRITE = 8;
    public static final int HANDLER_CHARACTERISTIC_CHANGED = 9;
    public static final int HANDLER_DESCRIPTOR_WRITE = 10;
    public static final int HANDLER_ENABLE_BLUETOOTH = 11;
    public static final int HANDLER_DISABLE_BLUETOOTH = 12;
    public static final int HANDLER_EXECUTE_REQ = 13;

    /**
     * Payloads of the other codes: CONNECT carries {context}, CONTROL_EXT_POWER carries {Boolean},
     * CONNECTION_STATE_CHANGE carries {gatt, Integer status, Integer newState}, and
     * SERVICES_DISCOVERED carries {gatt, Integer status}.
     */
    private static final int HANDLER_CONNECT = 1;
    private static final int HANDLER_DISCONNECT = 2;
    private static final int HANDLER_CONTROL_EXT_POWER = 3;
    public static final int HANDLER_CONNECTION_STATE_CHANGE = 5;
    public static final int HANDLER_SERVICES_DISCOVERED = 6;

    /**
     * Index of the calibration page being addressed. Its content lands at mPage * mPageSize in
     * mPageArray.
     */
    private int mPage = 0;
    /**
     * Buffer for all pages, sized mTotalNoPages * mPageSize; for example 8 pages of 16 bytes give
     * 128 bytes. It is not parceled, so a restored unit starts with an empty buffer.
     */
    private byte[] mPageArray;
    private int mTotalNoPages;

    private int mPageSize;
    /**
     * Counts retry(BluetoothGatt) calls. It is reset to 0 only when a new GATT connection is
     * started.
     */
    private int mRetryCount = 0;
    /**
     * Kept by handleConnect so that a connect asked for during DISCONNECTING can be replayed once
     * the link is down.
     */
    private Context mContext;
    /**
     * Set when the connect succeeds and cleared on disconnect. Requests posted with a null gatt
     * fall back to it.
     */
    private BluetoothGatt mGatt;

    /**
     * Created for each connection attempt. It is cancelled, torn down and dropped on disconnect or
     * on a failed connect.
     */
    private MeasuringUnitGattCallback mGattCallback;

    /**
     * Set when a connect arrives while DISCONNECTING, and replayed when the disconnected event
     * comes in.
     */
    private boolean mPendingConnect;

    /**
     * Set when a disconnect arrives while CONNECTING. It is honoured right after the connected
     * event, in place of starting discovery.
     */
    private boolean mPendingDisconnect;

    /**
     * True once the disconnect of a CONNECTED unit has begun. It makes the end of the
     * stop-listening chain disconnect, and it is cleared once the link is down.
     */
    private boolean mShutdown;
    private boolean mExternalPower = false;
    /**
     * Direction of the last sensor power write, so the retry timer repeats the same switch.
     */
    private boolean mSensorsEnableRequested;
    /**
     * Created lazily by connect() on the context's main looper. Until then, public calls that need
     * it either return or drop their message.
     */
    private Handler mHandler;

    /**
     * Set when model number and the rest of the chain were asked for while DataState was not
     * SERIAL_NO. READ_SERIAL_NO_RESP then continues the chain.
     */
    private boolean mReadDataOnConnect;

    /**
     * Set when sensor power-on was asked for before the unit was ready, and applied once the start
     * chain reaches DONE. It is cleared by power-off and by handleDisconnect.
     */
    private boolean mEnableLasersOnConnect;
    /**
     * Separate locks guard mState and mDataState. Access to the listener list uses the instance
     * monitor instead.
     */
    private final Object mStateLock = new Object();
    private final Object mDataStateLock = new Object();
    /**
     * Listeners are copied before each iteration, so a callback can register or unregister without
     * breaking the loop.
     */
    protected final List<MeasuringUnitListener> mListeners = new ArrayList<>();

    /**
     * Reads the fields in exactly the order writeToParcel writes them, after the superclass data.
     * The page buffer is reallocated empty and the handler stays null until connect(). setState
     * runs here while mListeners is still empty, so no listener hears the restored state.
     */
    public BleMeasuringUnit(Parcel in) {
        super(in);
        Log.d(getLogName(), "BleMeasuringUnit() " + this);
        mExternalPower = in.readInt() == 1;
        mTotalNoPages = in.readInt();
        mPageSize = in.readInt();
        mPageArray = new byte[mTotalNoPages * mPageSize];
        mPage = 0;
        // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
        setState(BleMeasuringUnit.State.values()[in.readInt()]);
        setDataState(DataState.values()[in.readInt()]);
    }

    /**
     * totalPages times pageSize fixes the size of the calibration buffer for the unit's lifetime.
     */
    public BleMeasuringUnit(BluetoothDevice bluetoothDevice, String name,
                            int totalPages, int pageSize) {
        super(name, bluetoothDevice);

        Log.d(getLogName(), "BleMeasuringUnit()");

        mTotalNoPages = totalPages;
        mPageSize = pageSize;
        mPageArray = new byte[totalPages * pageSize];
    }

    /**
     * The field order here must mirror the Parcel constructor. Page contents, handler, GATT and
     * listeners are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mExternalPower ? 1 : 0);
        dest.writeInt(mTotalNoPages);
        dest.writeInt(mPageSize);
        dest.writeInt(getState().ordinal());
        dest.writeInt(getDataState().ordinal());
    }

    /**
     * This short form appears in many of the class's log lines.
     */
    @Override
    public String toString() {
        return new StringBuilder(64).append("(").append(getName()).append(",")
                .append(getSerialNo()).append(",").append(getModelNo())
                .append(")").toString();
    }

    /**
     * Armed by writePage and removed when the page index write is confirmed. If 1000 ms pass
     * first, the unit goes to ERROR without disconnecting.
     */
    private Runnable mPageWriteTimerTask = new Runnable() {
        @Override
        public void run() {
            Log.w(getLogName(), "Page write timed out");
            setState(State.ERROR);
        }
    };

    /**
     * Armed by readContent and removed when the content arrives. On expiry it only logs, so a
     * stalled content read does not change the state.
     */
    private Runnable mContentReadTimerTask = new Runnable() {
        @Override
        public void run() {
            Log.w(getLogName(), "Content read timed out");
        }
    };

    /**
     * Re-queues the last requested power switch. Executing it arms this timer again, so it repeats every 1000
     * ms until the ExternalPower write callback removes it.
     */
    private Runnable mEnableSensorsTimerTask = new Runnable() {
        @Override
        public void run() {
            Log.w("Test", "Enable Sensors timed out");
            retry(mSensorsEnableRequested ? BleMeasuringUnit.StatusRequest.CONTROL_EXTERNAL_POWER_ON_REQ
                    : BleMeasuringUnit.StatusRequest.CONTROL_EXTERNAL_POWER_OFF_REQ);
        }
    };

    /**
     * Armed when service discovery starts, and removed when the serial or model number request
     * runs. On expiry it sets ERROR.
     */
    private Runnable mDiscoveryTimerTask = new Runnable() {
        @Override
        public void run() {
            Log.w(getLogName(), "Discovery timed out");
            setState(State.ERROR);
        }
    };

    /**
     * Notifies listeners with the value read back from the superclass getter. The instance monitor
     * is held for the whole loop.
     */
    @Override
    protected void setBatteryLevel(int batteryLevel) {
        super.setBatteryLevel(batteryLevel);
        synchronized (this) {
            List<MeasuringUnitListener> listeners = new ArrayList<>(
                    mListeners);
            for (MeasuringUnitListener listener : listeners) {
                listener.onBatteryUpdate(this, getBatteryLevel());
            }
        }
    }

    /**
     * Same pattern as setBatteryLevel: the superclass stores the value, then each listener in a
     * snapshot gets it while the monitor is held.
     */
    @Override
    protected void setIsCharging(boolean isCharging) {
        super.setIsCharging(isCharging);
        synchronized (this) {
            List<MeasuringUnitListener> listeners = new ArrayList<>(
                    mListeners);
            for (MeasuringUnitListener listener : listeners) {
                listener.onChargingUpdate(this, isCharging());
            }
        }
    }

    /**
     * Only counts failures and does not repeat the failed operation. With MAX_RETRY_COUNT at 3,
     * calls 1 to 3 just log and the fourth starts a disconnect and sets ERROR. The counter spans
     * the whole connection, so failures of different steps add up.
     */
    protected void retry(BluetoothGatt gatt) {
        mRetryCount++;
        Log.w(getLogName(), "Retry no " + mRetryCount);
        if (mRetryCount > MAX_RETRY_COUNT) {
            Log.w(getLogName(), "Maximum no of retries reached!");

            // Disconnect comes before ERROR because handleDisconnect decides by the current state.
            // In ERROR it matches no case and would do nothing.
            handleDisconnect();

            setState(State.ERROR);
        }
    }

    /**
     * Cancels any pending power retry, records the wanted direction, then arms the retry timer
     * before writing. A write that throws or is never confirmed is then repeated through
     * retry(StatusRequest). A BleException is only logged, and the armed timer supplies the retry.
     */
    protected void enableSensors(BluetoothGatt gatt, boolean enable) {
        Log.d("Test", "enableSensors(" + enable + ") on state: " + mState
                + " Ready: " + getDataState() + " / " + mDataState);
        mHandler.removeCallbacks(mEnableSensorsTimerTask);
        mSensorsEnableRequested = enable;
        mHandler.postDelayed(mEnableSensorsTimerTask, OPERATION_TIMEOUT);

        try {
            BleControlService.ExternalPowerCharacteristic.write(gatt, enable);
        } catch (BleException e) {
            Log.e(getLogName(), "Error while trying to write external power", e);
        }

    }

    /**
     * The read and the write each take mStateLock, but listeners are told outside it and only when
     * the value differs. For example, calling setState(ERROR) twice notifies once.
     */
    protected void setState(State newState) {
        State oldState;
        synchronized (mStateLock) {
            oldState = mState;
        }
        if (oldState != newState) {
            Log.i(getLogName(), "State-change: " + oldState + " -> " + newState);
            synchronized (mStateLock) {
                mState = newState;
            }

            broadcastStateStatus();
        }
    }

    /**
     * Unlike setState it broadcasts nothing. handleBleResponse broadcasts by itself after the
     * SERIAL_NO, BATTERY and DONE transitions.
     */
    private void setDataState(DataState newState) {

        DataState oldState;
        synchronized (mDataStateLock) {
            oldState = mDataState;

        }

        if (oldState != newState) {
            Log.i(getLogName(), "DataState-change: " + oldState + " -> "
                    + newState + "(" + this + ")");
            synchronized (mDataStateLock) {
                mDataState = newState;

            }

        }
    }

    /**
     * Sends the current mState to a snapshot of the listeners. The snapshot is taken and used
     * under the instance monitor.
     */
    private void broadcastStateStatus() {
        Log.d("Test", "broadCastStateStus " + mState);
        synchronized (this) {
            List<MeasuringUnitListener> listeners = new ArrayList<>(
                    mListeners);

            for (MeasuringUnitListener listener : listeners) {
                Log.d("Test", "broadCastStateStus inside for loop " + mState);
                listener.onStateChange(this, mState, null);
            }
        }
    }

    /**
     * Handles the notifications this class subscribes to itself, battery level and charging
     * status, and ignores other UUIDs. The method is protected, so a subclass can override it.
     */
    protected void handleOnCharacteristicChanged(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            Log.w(getLogName(), "Got null characteristic");
            return;
        }
        UUID uuid = characteristic.getUuid();
        byte[] data = characteristic.getValue();

        if (BleBatteryService.BatteryLevelCharacteristic.UUID.equals(uuid)) {
            setBatteryLevel(BleBatteryService.BatteryLevelCharacteristic
                    .getLevel(data));

        } else if (BleControlService.ChargingStatusCharacteristic.UUID
                .equals(uuid)) {
            setIsCharging(BleControlService.ChargingStatusCharacteristic
                    .isCharging(data));

        }
    }

    /**
     * Turns the confirmation of a notification descriptor write into the matching START or STOP
     * response. The first byte of the written value decides the direction: the standard enable
     * value starts with 0x01 and the disable value with 0x00. The status code is not consulted,
     * and descriptors of other characteristics are ignored.
     */
    protected void handleOnDescriptorWrite(BluetoothGatt gatt,
                                           BluetoothGattDescriptor descriptor, int status) {
        Log.v(getLogName(), "handleOnDescriptorWrite(,," + status
                + ") on thread " + Thread.currentThread().getName());
        // A missing descriptor counts toward the retry limit, but the write is not issued again.
        if (descriptor == null || descriptor.getCharacteristic() == null) {
            Log.w(getLogName(), "Got null descriptor or characteristic");
            retry(gatt);
            return;
        }

        UUID uuid = descriptor.getCharacteristic().getUuid();
        byte[] value = descriptor.getValue();
        boolean enabled = value[0] != 0x00;

        if (BleBatteryService.BatteryLevelCharacteristic.UUID.equals(uuid)) {
            if (enabled) {
                handleBleResponse(
                        StatusResponse.START_LISTENING_FOR_BATTERY_RESP, gatt);
            } else {
                handleBleResponse(
                        StatusResponse.STOP_LISTENING_FOR_BATTERY_RESP, gatt);
            }
        } else if (BleControlService.ChargingStatusCharacteristic.UUID
                .equals(uuid)) {
            if (enabled) {
                handleBleResponse(
                        StatusResponse.START_LISTENING_FOR_CHARGING_RESP, gatt);
            } else {
                handleBleResponse(
                        StatusResponse.STOP_LISTENING_FOR_CHARGING_RESP, gatt);
            }
        }
    }

    /**
     * Uses mGatt, unlike handleExecuteRequest, which can use the gatt passed with a message.
     */
    protected void handleEnableSensors(final boolean enable) {
        Log.d("Test", "handleEnableSensors() on thread " + Thread.currentThread().getName());
        enableSensors(mGatt, enable);
    }

    /**
     * Reached when a delay set through setTimeout expires before being removed. It only sets ERROR
     * and leaves the connection as it is.
     */
    protected void handleTimeout() {
        Log.d(getLogName(), "handleTimeout() in state: " + mState.toString());
        setState(State.ERROR);
    }

    /**
     * Same order as in retry(BluetoothGatt), because handleDisconnect does nothing in the ERROR
     * state.
     */
    private void setErrorandDisconnect() {
        Log.d(getLogName(), "setErrorAndDisconnect()");
        handleDisconnect();
        setState(State.ERROR);
    }

    /**
     * Success with STATE_CONNECTED records the GATT, marks the unit CONNECTED and starts
     * discovery, unless a disconnect was queued during CONNECTING. Success with STATE_DISCONNECTED
     * releases the GATT and callback and replays a queued connect. Any other status closes an
     * attempt still in CONNECTING and ends in ERROR.
     */
    private void handleOnConnectionStateChange(BluetoothGatt gatt, int status,
                                               int newState) {
        Log.d("getLogName()", "handleOnConnectionStateChange() status: " + status
                + " newState: " + newState + " " + gatt);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            // The mState check makes a repeated connected event do nothing.
            if (BluetoothGatt.STATE_CONNECTED == newState
                    && mState != State.CONNECTED) {
                Log.i("getLogName()", "Connected to "
                        + gatt.getDevice().getAddress() + " " + gatt);
                mGatt = gatt;

                // Registers the live GATT and its callback in GattManager under the device
                // address. connectNewGatt looks it up under the same address.
                GattManager.storeGatt(gatt.getDevice().getAddress(), mGatt, mGattCallback);

                setState(State.CONNECTED);
                mPendingConnect = false;
                // Captured before handleConnect, which clears mPendingDisconnect. In the CONNECTED
                // state, handleConnect only rebroadcasts the state.
                boolean pendingDisconnect = mPendingDisconnect;
                handleConnect(mContext);
                if (pendingDisconnect) {
                    Log.d("getLogName()", "mPendingIntent true");
                    handleDisconnect();
                    mPendingDisconnect = false;
                } else {
                    Log.d("getLogName()", "mPendingIntent else true");
                    // The discovery result is handled through HANDLER_SERVICES_DISCOVERED. If
                    // neither the serial nor the model request runs within 20000 ms, the discovery
                    // timer sets ERROR.
                    gatt.discoverServices();
                    mHandler.postDelayed(mDiscoveryTimerTask, DISCOVERY_TIMEOUT);
                }
            } else if (BluetoothGatt.STATE_DISCONNECTED == newState
                    && mState != State.DISCONNECTED) {
                Log.d("getLogName()", "Unit " + getSerialNo()
                        + " has now been disconnected." + mGatt);
                if (mGatt != null) {
                    Log.d("getLogName()", "gatt not null");
                    GattManager.removeGatt(mGatt.getDevice().getAddress());
                    mGatt = null;
                } else {
                    Log.w("getLogName()",
                            "Gatt was null. Could not close properly");
                }
                if (mGattCallback != null) {
                    Log.d("getLogName()", "gattCallBack not null");
                    // The callback is cancelled and torn down before it is dropped. connectNewGatt
                    // makes a new one for each connect.
                    mGattCallback.cancel();
                    mGattCallback.teardown();
                    mGattCallback = null;
                    GattManager.removeCallback(null);
                } else {

                    Log.w("getLogName()",
                            "handleOnConnectionStateChange() Gatt-callback was null. Could not close properly");
                }
                // Clearing mShutdown stops the next connection's stop chain from disconnecting
                // unless a new disconnect is asked for.
                mShutdown = false;
                setState(State.DISCONNECTED);
                // Replays a connect that handleConnect deferred while DISCONNECTING, using the
                // context saved then.
                if (mPendingConnect) {
                    Log.d("getLogName()", "Pending connect in disconnect");
                    if (mContext != null) {
                        Log.d("getLogName()", "context not null");

                        handleConnect(mContext);

                    }
                    mPendingConnect = false;
                }
            }
        } else {
            Log.w("getLogName()",
                    "Got onConnectionStateChange(status=" + status
                            + ", newState= " + newState + ") in state "
                            + getState());
            // While CONNECTING, the GATT from the event is closed directly and the callback torn
            // down, because handleDisconnect in that state only sets a pending disconnect.
            if (mState == State.CONNECTING) {
                gatt.close();
                if (mGattCallback != null) {
                    mGattCallback.cancel();
                    mGattCallback.teardown();
                    mGattCallback = null;
                }
            }
            // From CONNECTING this leaves mPendingDisconnect set before the state becomes ERROR.
            // From CONNECTED it starts the normal disconnect.
            setErrorandDisconnect();
        }
    }

    /**
     * A null context aborts without changing anything. The idle states (UNINITIALIZED, ERROR and
     * DISCONNECTED) open a new GATT, CONNECTING and CONNECTED only rebroadcast the state, and
     * DISCONNECTING defers the connect until the disconnected event. Both pending flags are
     * cleared first, so a connect cancels a queued disconnect.
     */
    private void handleConnect(Context context) {
        Log.d(getLogName(), "handleConnect() in state " + mState.toString());

        if (context == null) {
            Log.d(getLogName(), "handleConnect() Context is null. Aborting");
            return;
        }
        mContext = context;
        mPendingConnect = false;
        mPendingDisconnect = false;
        switch (mState) {
            case UNINITIALIZED:
            case ERROR:
            case DISCONNECTED:
                connectNewGatt(context);
                break;
            case CONNECTING:
                Log.w(getLogName(), "handleConnect() Already connecting.");
                broadcastStateStatus();
                break;
            case CONNECTED:
                Log.w(getLogName(), "handleConnect() Already connected.");
                broadcastStateStatus();
                break;
            case DISCONNECTING:
                mPendingConnect = true;
                break;
        }
    }

    /**
     * Clears every pending and on-connect flag first, so a disconnect cancels queued connects, a
     * queued sensor power-on and queued extra reads. CONNECTING becomes a pending disconnect,
     * applied after the connected event. UNINITIALIZED, DISCONNECTED and DISCONNECTING are left
     * alone, and ERROR matches no case.
     */
    protected void handleDisconnect() {
        Log.d(getLogName(), "handleDisconnect() in state: " + mState.toString());
        mPendingDisconnect = false;
        mPendingConnect = false;
        mEnableLasersOnConnect = false;
        mReadDataOnConnect = false;
        switch (mState) {
            case UNINITIALIZED:
            case DISCONNECTED:
                Log.w(getLogName(), "handleDisconnect() Already disconnected. Aborting");
                break;
            case DISCONNECTING:
                Log.w(getLogName(), "handleDisconnect() Disconnection in process. Aborting");
                break;
            case CONNECTING:
                Log.w(getLogName(), "handleDisConnect() Already connecting. Setting pending disconnect.");
                mPendingDisconnect = true;
                break;
            case CONNECTED:

                // Once fully set up, stop the listeners first; the disconnect follows at the end of that chain
                if (mDataState == DataState.DONE) {

                    try {
                        // Starts the stop chain: charging, battery, accelerometer, sensor, then
                        // DISCONNECT_REQ. mShutdown is set right after this call, and the chain
                        // reads it only when the sensor stop response comes back, several steps
                        // later.
                        stopListeningForCharging(mGatt);

                    } catch (BleException e) {

                        e.printStackTrace();
                        // If the stop chain cannot start, the link is dropped at once.
                        disconnectCurrentGatt();
                    }

                } else {
                    // Before DONE, not all notifications were switched on, so the link is dropped
                    // directly without the stop chain.
                    disconnectCurrentGatt();

                }
                mShutdown = true;

                break;
        }
    }

    /**
     * Cancels any setTimeout timer, resets the retry counter and the data state, then starts
     * connectGatt with autoConnect false and a new callback bound to mHandler. In CONNECTED it
     * does nothing except log the GATT that GattManager holds for the address.
     */
    private void connectNewGatt(Context context) {
        Log.d("Test", "connectNewGatt() + " + getBluetoothDevice().getAddress() + " State: " + mState);
        BluetoothGatt mGattTemp = GattManager.getGatt(getBluetoothDevice().getAddress());
        // Connect to a new device (gatt)

        if (mState != State.CONNECTED) {
            Log.d("Test", "Inside if state not connected " + mState);
            removeTimeout();
            setState(State.CONNECTING);
            mRetryCount = 0;
            // Going back to NOT_SET means the serial number is read again on this connection.
            setDataState(DataState.NOT_SET);

            mGattCallback = new MeasuringUnitGattCallback(mHandler, getLogName());
            getBluetoothDevice().connectGatt(context, false, mGattCallback);

        } else {
            Log.d("Test", "reusing gatt " + getBluetoothDevice().getAddress() + " gatt: " + mGattTemp);
        }

    }

    /**
     * Only asks the GATT to disconnect. The cleanup happens when the disconnected event arrives.
     * mPage is reset to 0 whether or not a GATT was present.
     */
    private void disconnectCurrentGatt() {
        Log.d(getLogName(), "disconnectCurrentGatt()");

        if (mGatt != null) {
            mGatt.disconnect();
        } else {
            Log.w(getLogName(), "disconnectCurrentGatt() Gatt reference was null " + this);
        }
        mPage = 0;

    }

    /**
     * Core of the chain: maps a completed step to the next request and posts it as
     * HANDLER_EXECUTE_REQ 50 ms later, with the given gatt or mGatt when that is null. A null
     * request ends the chain. For example, STOP_LISTENING_FOR_SENSOR_RESP without mShutdown stops
     * there, and START_LISTENING_FOR_CHARGING_RESP is the last step of the start chain.
     */
    protected void handleBleResponse(StatusResponse newStatus,
                                     BluetoothGatt gatt) {

        Log.v("Test", "handleBleResponse " + newStatus + " Gatt: " + gatt);

        if (gatt == null && mGatt == null) {
            Log.e(getLogName(),
                    "handleBleResponse() Gatt reference was null " + this);
        }

        StatusRequest request = null;
        switch (newStatus) {
            // Full start chain: serial number, then (if requested) model number, battery level,
            // charging status, firmware, subsystem firmware, subsystem hardware, storage key,
            // calibration pages, sensor, accelerometer, and battery and charging notifications.
            case DISCOVERING_RESP:
                request = StatusRequest.READ_SERIAL_NO_REQ;
                break;
            case READ_SERIAL_NO_RESP:
                Log.d("Test", "READ_SERIAL_NO_RESP");
                setDataState(DataState.SERIAL_NO);
                // Without this flag the chain stops at SERIAL_NO. readExtraData either sets the
                // flag or starts the model read itself.
                if (mReadDataOnConnect)
                    request = StatusRequest.READ_MODEL_NO_REQ;
                broadcastStateStatus();
                break;
            case READ_MODEL_NO_RESP:
                request = StatusRequest.READ_BATTERY_LEVEL_REQ;
                break;
            case READ_BATTERY_LEVEL_RESP:

                setDataState(DataState.BATTERY);
                request = StatusRequest.READ_CHARGING_STATUS_REQ;
                broadcastStateStatus();
                break;
            case READ_CHARGING_STATUS_RESP:
                request = StatusRequest.READ_FIRMWARE_REVISION_REQ;
                break;
            case READ_FIRMWARE_REVISION_RESP:
                request = StatusRequest.READ_SUB_FIRMWARE_REVISION_REQ;
                break;
            case READ_SUB_FIRMWARE_REVISION_RESP:
                request = StatusRequest.READ_SUB_HARDWARE_REVISION_REQ;
                break;
            case READ_SUB_HARDWARE_REVISION_RESP:

                request = StatusRequest.WRITE_STORAGE_KEY_REQ;
                break;
            case WRITE_STORAGE_KEY_RESP:
                request = StatusRequest.READ_CALIBRATION_DATA_REQ;
                break;
            case READ_CALIBRATION_DATA_RESP:

                request = StatusRequest.START_LISTENING_FOR_SENSOR_REQ;
                // Listeners get the calibration whether it came from a verified cache or from a
                // fresh download.
                for (MeasuringUnitListener listener : new ArrayList<>(mListeners)) {
                    listener.onCalibrationUpdate(this, getCalibrationData());
                }
                break;
            case START_LISTENING_FOR_SENSOR_RESP:
                request = StatusRequest.START_LISTENING_FOR_ACCELEROMETER_REQ;
                break;
            case START_LISTENING_FOR_ACCELEROMETER_RESP:
                request = StatusRequest.START_LISTENING_FOR_BATTERY_REQ;
                break;
            case START_LISTENING_FOR_BATTERY_RESP:
                request = StatusRequest.START_LISTENING_FOR_CHARGING_REQ;
                break;
            case START_LISTENING_FOR_CHARGING_RESP:
                Log.d("Test", "START_LISTENING_FOR_CHARGING_RESP " + mEnableLasersOnConnect);
                // DONE marks the unit ready. From now on CONTROL_EXTERNAL_POWER_ON_REQ writes
                // directly, and a deferred power-on is applied here.
                setDataState(DataState.DONE);
                if (mEnableLasersOnConnect) {
                    Log.d("Test", "enabling sensors on connect");
                    handleEnableSensors(true);
                }
                broadcastStateStatus();
                break;
            case STOP_LISTENING_FOR_CHARGING_RESP:
                request = StatusRequest.STOP_LISTENING_FOR_BATTERY_REQ;
                break;
            case STOP_LISTENING_FOR_BATTERY_RESP:
                request = StatusRequest.STOP_LISTENING_FOR_ACCELEROMETER_REQ;
                break;
            case STOP_LISTENING_FOR_ACCELEROMETER_RESP:
                request = StatusRequest.STOP_LISTENING_FOR_SENSOR_REQ;
                break;
            case STOP_LISTENING_FOR_SENSOR_RESP:
                // Only a disconnect begun by handleDisconnect continues to DISCONNECT_REQ.
                // Otherwise the stop chain ends with the unit still connected.
                if (mShutdown) {
                    request = StatusRequest.DISCONNECT_REQ;
                }

                break;
            case CONTROL_EXTERNAL_POWER_ON_RESP:
                Log.d(getLogName(), "CONTROL_EXTERNAL_POWER_ON_RESP : " + newStatus + " (This is OK)");
                break;
            case CONTROL_EXTERNAL_POWER_OFF_RESP:
                break;
            default:
                Log.d(getLogName(), "Unhandled response : " + newStatus + " (This is OK)");
                break;
        }

        // Posting rather than calling keeps each step on the handler, outside the current
        // callback. sendMessageDelayed drops the message if mHandler is null.
        if (request != null) {
            sendMessageDelayed(HANDLER_EXECUTE_REQ, new Object[]{
                    (gatt == null) ? mGatt : gatt, request
            }, 50);

        }
    }

    /**
     * Removes the setTimeout timer, not the discovery timer, which goes when the serial number
     * request runs. The chain starts without looking at the status.
     */
    private void handleOnServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d(getLogName(), "handleOnServicesDiscovered(," + status
                + ") on thread " + Thread.currentThread().getName());
        removeTimeout();

        handleBleResponse(StatusResponse.DISCOVERING_RESP, gatt);
    }

    /**
     * Dispatches a read result by characteristic UUID. It stores the value on the unit and reports
     * the matching response, or for storage content drives the calibration page loop. A null
     * characteristic, a battery level of -1 or an empty serial number is counted by
     * retry(BluetoothGatt) without the read being issued again.
     */
    private void handleOnCharacteristicRead(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic, int status) {
        Log.v(getLogName(), "handleOnCharacteristicRead() status: " + status);
        if (characteristic == null) {
            Log.w(getLogName(), "Got null characteristic");

            retry(gatt);
            return;
        }

        if (BleBatteryService.BatteryLevelCharacteristic.UUID
                .equals(characteristic.getUuid())) {
            Log.v(getLogName(),
                    "handleOnCharacteristicRead() Read battery level");
            int level = BleBatteryService.BatteryLevelCharacteristic
                    .getLevel(characteristic.getValue());

            if (level == -1) {
                retry(gatt);

            } else {
                setBatteryLevel(level);

                handleBleResponse(StatusResponse.READ_BATTERY_LEVEL_RESP, gatt);
            }

        } else if (BleDeviceInformationService.SerialNumberCharacteristic.UUID
                .equals(characteristic.getUuid())) {

            Log.v(getLogName(),
                    "handleOnCharacteristicRead() Read serial number");
            String serialNo = BleDeviceInformationService.SerialNumberCharacteristic
                    .getSerialNo(characteristic);
            if (TextUtils.isEmpty(serialNo)) {
                retry(gatt);

            } else {
                setSerialNo(serialNo);
                handleBleResponse(StatusResponse.READ_SERIAL_NO_RESP, gatt);
            }
        } else if (BleDeviceInformationService.ModelNumberCharacteristic.UUID
                .equals(characteristic.getUuid())) {
            Log.v(getLogName(),
                    "handleOnCharacteristicRead() Read model number");
            setModelNo(BleDeviceInformationService.ModelNumberCharacteristic
                    .getModelNo(characteristic));
            handleBleResponse(StatusResponse.READ_MODEL_NO_RESP, gatt);
        } else if (BleDeviceInformationService.HardwareRevisionCharacteristic.UUID
                .equals(characteristic.getUuid())) {
            Log.v(getLogName(),
                    "handleOnCharacteristicRead() Read hardware revision");
            setHardwareRevision(BleDeviceInformationService.HardwareRevisionCharacteristic
                    .getHardwareRevision(characteristic));
            handleBleResponse(StatusResponse.READ_HARDWARE_REVISION_RESP, gatt);
        } else if (BleDeviceInformationService.FirmwareRevisionCharacteristic.UUID
                .equals(characteristic.getUuid())) {
            Log.v(getLogName(),
                    "handleOnCharacteristicRead() Read firmware revision");
            setFirmwareRevision(BleDeviceInformationService.FirmwareRevisionCharacteristic
                    .getFirmwareRevision(characteristic));
            handleBleResponse(StatusResponse.READ_FIRMWARE_REVISION_RESP, gatt);

        } else if (BleControlService.SubsystemHwVersionCharacteristic.UUID
                .equals(characteristic.getUuid())) {
            Log.v(getLogName(),
                    "handleOnCharacteristicRead() Read subsystem hardware revision");
            setSubHardwareRevision(BleControlService.SubsystemHwVersionCharacteristic
                    .getSubsystemHwRevision(characteristic));
            handleBleResponse(StatusResponse.READ_SUB_HARDWARE_REVISION_RESP,
                    gatt);
        } else if (BleControlService.SubsystemSwVersionCharacteristic.UUID
                .equals(characteristic.getUuid())) {
            Log.v(getLogName(),
                    "handleOnCharacteristicRead() Read subsystem firmware revision");
            setSubFirmwareRevision(BleControlService.SubsystemSwVersionCharacteristic
                    .getSubsystemSwRevision(characteristic));
            handleBleResponse(StatusResponse.READ_SUB_FIRMWARE_REVISION_RESP,
                    gatt);

        } else if (BleStorageService.ContentCharacteristic.UUID
                .equals(characteristic.getUuid())) {

            mHandler.removeCallbacks(mContentReadTimerTask);

            byte[] data = characteristic.getValue();
            // A page of the wrong length, or no data, is asked for again by writing the same
            // index. This does not count as a retry.
            if (data == null
                    || mPageSize != data.length) {

                Log.w(getLogName(), "Problem reading data, re-reading!");
                writePage(gatt, mPage);

            } else {
                Log.v(getLogName(),
                        "handleOnCharacteristicRead() Read content page of "
                                + characteristic.getValue().length + " bytes");

                // Copies the page into its slot. With mPageSize 16 and mPage 2, the bytes go to
                // offsets 32 to 47.
                System.arraycopy(data, 0, mPageArray, mPage * mPageSize,
                        mPageSize);

                // With cached calibration, the pages are read only to compare them.
                // verifyCalibrationData decides whether the cache still holds.
                if (hasCalibrationData()) {
                    // We have cached data. Make sure it's up-to-date

                    if (hasReadAllPages(mPage)) {

                        if (verifyCalibrationData(mPageArray)) {
                            // Cached pages checks out
                            Log.v(getLogName(),
                                    "Cached calibration data checks out. Using that");
                            handleBleResponse(
                                    StatusResponse.READ_CALIBRATION_DATA_RESP,
                                    gatt);
                        } else {
                            // Cached pages are outdated. Drop them and read
                            // everything
                            Log.w(getLogName(),
                                    "Cached version is outdated. Going to read everything");
                            clearCalibrationData();
                            mPage = 0;
                            writePage(gatt, mPage);

                        }
                    } else {
                        // Not all pages compared yet, read the next page
                        mPage = getNextPageIndex(mPage);
                        writePage(gatt, mPage);
                    }
                } else {
                    // No cached data, keep on reading

                    if (hasReadAllPages(mPage)) {
                        // The assembled pages are stored before listeners are asked to persist
                        // them, so storeCache sees the new data.
                        setCalibrationData(mPageArray);
                        List<MeasuringUnitListener> listeners;
                        synchronized (this) {
                            listeners = new ArrayList<>(mListeners);

                        }
                        for (MeasuringUnitListener listener : listeners) {
                            listener.storeCache(this);
                        }

                        handleBleResponse(
                                StatusResponse.READ_CALIBRATION_DATA_RESP, gatt);

                    } else {
                        mPage = getNextPageIndex(mPage);
                        writePage(gatt, mPage);
                    }

                }
            }
        } else if (BleControlService.ChargingStatusCharacteristic.UUID
                .equals(characteristic.getUuid())) {
            setIsCharging(BleControlService.ChargingStatusCharacteristic
                    .isCharging(characteristic));
            Log.v(getLogName(),
                    "handleOnCharacteristicRead() Charging status");
            handleBleResponse(StatusResponse.READ_CHARGING_STATUS_RESP, gatt);
        }
    }

    /**
     * Three writes matter here. The storage key write advances the chain, a page index write
     * cancels its watchdog and triggers the content read, and the external power write cancels the
     * power retry timer. The status is only logged.
     */
    private void handleOnCharacteristicWrite(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic, int status) {

        Log.v(getLogName(), "handleOnCharacteristicWrite(," + status
                + ") on thread " + Thread.currentThread().getName());

        if (characteristic == null) {
            Log.w(getLogName(), "Got null characteristic");
            retry(gatt);
            return;
        }

        Log.v(getLogName(), "handleOnCharacteristicWrite() "
                + characteristic.toString());

        UUID uuid = characteristic.getUuid();
        if (BleStorageService.KeyCharacteristic.UUID.equals(uuid)) {
            Log.v(getLogName(),
                    "handleOnCharacteristicWrite() Wrote storage key");
            handleBleResponse(StatusResponse.WRITE_STORAGE_KEY_RESP, gatt);
        } else if (BleStorageService.PageCharacteristic.UUID.equals(uuid)) {
            mHandler.removeCallbacks(mPageWriteTimerTask);

            Log.v(getLogName(),
                    "handleOnCharacteristicWrite() Indexed page " + mPage);
            readContent(gatt);

        } else if (BleControlService.ExternalPowerCharacteristic.UUID
                .equals(uuid)) {
            Log.v("Test",
                    "handleOnCharacteristicWrite() BleControlService.ExternalPowerCharacteristic "
                            + status);
            mHandler.removeCallbacks(mEnableSensorsTimerTask);
        }
    }

    /**
     * If the read cannot be started, it is repeated as a fresh READ_BATTERY_LEVEL_REQ after 1000
     * ms. NullPointerException is caught too and handled the same way.
     */
    private void readBatteryLevel(BluetoothGatt gatt) {
        Log.v(getLogName(), "readBatteryLevel()");

        try {
            BleBatteryService.BatteryLevelCharacteristic.read(gatt);

        } catch (BleException | NullPointerException e) {

            Log.e(getLogName(), "Error while trying to read battery level", e);
            retry(BleMeasuringUnit.StatusRequest.READ_BATTERY_LEVEL_REQ);
        }
    }

    /**
     * Same pattern as the battery read: BleException or NullPointerException re-queues the request
     * after 1000 ms.
     */
    private void readChargingStatus(BluetoothGatt gatt) {
        Log.v(getLogName(), "readChargingStatus()");
        try {
            BleControlService.ChargingStatusCharacteristic.read(gatt);

        } catch (BleException | NullPointerException e) {
            Log.e(getLogName(), "Error while trying to read charging status",
                    e);
            retry(BleMeasuringUnit.StatusRequest.READ_CHARGING_STATUS_REQ);
        }
    }

    /**
     * Like the other device information reads below, only BleException is caught. It re-queues the
     * same request after 1000 ms without counting toward the retry limit.
     */
    private void readSerialNo(BluetoothGatt gatt) {
        Log.v(getLogName(), "readSerialNo()");
        try {
            BleDeviceInformationService.SerialNumberCharacteristic.read(gatt);

        } catch (BleException e) {
            Log.e(getLogName(), "Error while trying to read serial number", e);
            retry(BleMeasuringUnit.StatusRequest.READ_SERIAL_NO_REQ);
        }
    }

    private void readModelNo(BluetoothGatt gatt) {
        Log.v(getLogName(), "readModelNo()");
        try {
            BleDeviceInformationService.ModelNumberCharacteristic.read(gatt);

        } catch (BleException e) {
            Log.e(getLogName(), "Error while trying to read model number", e);
            retry(BleMeasuringUnit.StatusRequest.READ_MODEL_NO_REQ);
        }

    }

    private void readHardwareRevision(BluetoothGatt gatt) {
        Log.v(getLogName(), "readHardwareRevision()");
        try {
            BleDeviceInformationService.HardwareRevisionCharacteristic
                    .read(gatt);

        } catch (BleException e) {
            Log.e(getLogName(), "Error while trying to read hardware revision",
                    e);
            retry(BleMeasuringUnit.StatusRequest.READ_HARDWARE_REVISION_REQ);

        }
    }

    private void readFirmwareRevision(BluetoothGatt gatt) {
        Log.v(getLogName(), "readFirmwareRevision()");
        try {
            BleDeviceInformationService.FirmwareRevisionCharacteristic
                    .read(gatt);

        } catch (BleException e) {
            Log.e(getLogName(), "Error while trying to read firmware revision",
                    e);
            retry(BleMeasuringUnit.StatusRequest.READ_FIRMWARE_REVISION_REQ);
        }
    }

    private void readSubHardwareRevision(BluetoothGatt gatt) {
        Log.v(getLogName(), "readSubHardwareRevision()");
        try {
            BleControlService.SubsystemHwVersionCharacteristic.read(gatt);

        } catch (BleException e) {
            Log.e(getLogName(),
                    "Error while trying to read subsystem hardware revision", e);
            retry(BleMeasuringUnit.StatusRequest.READ_SUB_HARDWARE_REVISION_REQ);

        }
    }

    private void readSubFirmwareRevision(BluetoothGatt gatt) {
        Log.v(getLogName(), "readSubFirmwareRevision() " + gatt);
        try {
            BleControlService.SubsystemSwVersionCharacteristic.read(gatt);

        } catch (BleException e) {
            Log.e(getLogName(),
                    "Error while trying to read subsystem firmware revision", e);
            retry(BleMeasuringUnit.StatusRequest.READ_SUB_FIRMWARE_REVISION_REQ);

        }
    }

    /**
     * Exceptions go to the caller, and handleExecuteRequest turns them into ERROR. The
     * confirmation comes back through handleOnDescriptorWrite.
     */
    private void startListeningForBattery(BluetoothGatt gatt)
            throws BleException {
        Log.v(getLogName(), "startListeningForBattery()");
        BleBatteryService.BatteryLevelCharacteristic.startListening(gatt);

    }

    private void stopListeningForBattery(BluetoothGatt gatt)
            throws BleException {
        Log.v(getLogName(), "stopListeningForBattery()");
        BleBatteryService.BatteryLevelCharacteristic.stopListening(gatt);

    }

    private void startListeningForCharging(BluetoothGatt gatt)
            throws BleException {
        Log.v(getLogName(), "startListeningForChargingStatus()");
        BleControlService.ChargingStatusCharacteristic.startListening(gatt);

    }

    /**
     * Also used by handleDisconnect to begin the stop chain. There a BleException drops the link
     * directly.
     */
    private void stopListeningForCharging(BluetoothGatt gatt)
            throws BleException {
        Log.v(getLogName(), "stoptListeningForCharging()");
        BleControlService.ChargingStatusCharacteristic.stopListening(gatt);

    }

    /**
     * The watchdog armed here only logs when it expires. A BleException when starting the read
     * counts toward the retry limit.
     */
    private void readContent(BluetoothGatt gatt) {
        Log.v(getLogName(), "readContent()");
        try {
            mHandler.postDelayed(mContentReadTimerTask, OPERATION_TIMEOUT);
            BleStorageService.ContentCharacteristic.read(gatt);
        } catch (BleException e) {
            retry(gatt);
        }
    }

    /**
     * Arms the 1000 ms page watchdog, then writes the page index. The content is read only after
     * handleOnCharacteristicWrite confirms the write. Every caller sets mPage to page beforehand,
     * so the log shows the page being written.
     */
    private void writePage(BluetoothGatt gatt, int page) {
        Log.v(getLogName(), "writePage(, " + mPage + ") on thread "
                + Thread.currentThread().getName());
        try {
            mHandler.postDelayed(mPageWriteTimerTask, OPERATION_TIMEOUT);
            BleStorageService.PageCharacteristic.write(gatt, page);
        } catch (BleException e) {
            retry(gatt);
        }
    }

    /**
     * Switches the default adapter on or off and returns the boolean the adapter gives back.
     */
    private boolean setBluetooth(boolean enable) {
        Log.v(getLogName(), "setBluetooth() enable: " + enable);
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        if (enable) {
            return bluetoothAdapter.enable();
        } else {
            return bluetoothAdapter.disable();
        }
    }

    /**
     * Drops the message without notice until connect() has created the handler. A delay of 0 sends
     * it at once to the end of the queue.
     */
    private void sendMessageDelayed(int event, Object object, long delay) {

        if (mHandler == null)
            return;

        Message msg = mHandler.obtainMessage(event, object);

        if (delay == 0) {
            msg.sendToTarget();
        } else
            mHandler.sendMessageDelayed(msg, delay);

    }

    private void sendMessage(int event, Object object) {
        sendMessageDelayed(event, object, 0);
    }

    /**
     * Removes every queued message with this code, whatever its payload.
     */
    private void removeMessage(int event) {
        if (mHandler == null)
            return;

        Log.d(getLogName(), "removeMessage() " + eventToString(event));
        mHandler.removeMessages(event);
    }

    public State getState() {
        synchronized (mStateLock) {
            return mState;
        }
    }

    /**
     * Logs on every call, including calls made through isDeviceReady and hasSerialData.
     */
    public DataState getDataState() {
        synchronized (mDataStateLock) {

            Log.d(getLogName(), "DataState: " + mDataState + " (" + this + ")");

            return mDataState;
        }
    }

    //Observer pattern
    public void registerListener(MeasuringUnitListener listener) {
        // Null and already registered listeners are ignored. The membership check runs before the
        // monitor is taken.
        if (listener != null && !mListeners.contains(listener)) {
            Log.d(getLogName(), "registerListener " + listener);
            synchronized (this) {
                mListeners.add(listener);
            }
        }
    }

    /**
     * Removing a listener that is not registered does nothing.
     */
    public void unregisterListener(MeasuringUnitListener listener) {
        Log.d(getLogName(), "unregisterListener " + listener);

        synchronized (this) {
            mListeners.remove(listener);
        }
    }

    /**
     * Queues a power switch with a null gatt, which handleExecuteRequest replaces with mGatt. If
     * the unit is not CONNECTED and DONE, power-on is remembered and applied when the start chain
     * finishes, while power-off only cancels that memory. The request is dropped if connect() was
     * never called.
     */
    public void controlMeasuring(boolean measure) {
        Log.d("Test", "controlMeasuring() measure: " + measure + " state: "
                + mState + " status: ");
        if (measure) {
            sendMessage(HANDLER_EXECUTE_REQ, new Object[]{null, StatusRequest.CONTROL_EXTERNAL_POWER_ON_REQ});
        } else {
            sendMessage(HANDLER_EXECUTE_REQ, new Object[]{null, StatusRequest.CONTROL_EXTERNAL_POWER_OFF_REQ});
        }
    }

    /**
     * Creates the handler once, on the main looper of the first context given. Every message this
     * class posts is handled there, including the connect itself.
     */
    public void connect(Context context) {
        Log.d("getLogName()", "connect()");
        if (mHandler == null)
            mHandler = new Handler(context.getMainLooper(), new HandlerCallback());
        sendMessage(HANDLER_CONNECT,
                new Object[]{context});
    }

    /**
     * Before connect() there is no handler, so it returns. Otherwise handleDisconnect runs 1500 ms
     * later on the handler thread.
     */
    public void disconnect() {
        if (mHandler == null)
            return;

        Log.d(getLogName(), "disconnect()");

        sendMessageDelayed(HANDLER_DISCONNECT, null, DISCONNECT_DELAY);
    }

    /**
     * Arms a one-shot timeout that sets ERROR unless removeTimeout, connectNewGatt or service
     * discovery cancels it first. Each call queues another message, and removeTimeout clears them
     * all.
     */
    public void setTimeout(long delay) {
        if (mHandler == null)
            return;
        Log.d(getLogName(), "setTimeout() " + delay);
        sendMessageDelayed(HANDLER_TIMEOUT, null, delay);
    }

    public void removeTimeout() {
        removeMessage(HANDLER_TIMEOUT);
    }

    /**
     * Asks for the extended chain, from the model number onward. When DataState is not SERIAL_NO,
     * it only sets mReadDataOnConnect, so the chain continues after the serial read.
     */
    public void readExtraData() {
        Log.d("Test", "ReadExtraData()");
        if (mHandler != null) {
            sendMessage(HANDLER_EXECUTE_REQ, new Object[]{null, StatusRequest.READ_MODEL_NO_REQ});
        }
    }

    public boolean isDeviceReady() {
        return getDataState() == DataState.DONE;
    }

    /**
     * True only in SERIAL_NO. Once the chain has moved on to BATTERY or DONE, this returns false.
     */
    public boolean hasSerialData() {
        return getDataState() == DataState.SERIAL_NO;
    }

    /**
     * Selection flag held for callers. It is not parceled.
     */
    private boolean mUnitSelected;

    public boolean isUnitSeleced() {
        return mUnitSelected;
    }

    public void setUnitSeleced(final boolean mUnitSeleced) {
        this.mUnitSelected = mUnitSeleced;
    }

    /**
     * Linear search by Bluetooth address. Returns null for an empty set, a null mac or no match.
     * The match uses exact string equality, so letter case must agree.
     */
    public static MeasuringUnit getDeviceFromSet(Set<MeasuringUnit> set,
                                                 String mac) {
        if (set.size() == 0 || mac == null) {
            return null;

        }

        Log.v(BleMeasuringUnit.class.getSimpleName(), "Looking through cache. "
                + set.size() + " devices..");
        for (MeasuringUnit device : set) {
            String macAdress = device.getBluetoothDevice().getAddress();
            if (mac.equals(macAdress)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Carries out one step on the handler thread. A null gatt is replaced by mGatt when there is
     * one. Listening requests for battery and charging set ERROR if they cannot be started, while
     * read requests fall back to their own retry paths.
     */
    private void handleExecuteRequest(BluetoothGatt gatt, StatusRequest status) {

        Log.v(getLogName(), "handleExecuteRequest() " + status.toString() +
                " " + gatt + " ");

        if (gatt == null && mGatt != null) {
            gatt = mGatt;
        }

        switch (status) {

            case  DISCONNECT_REQ:
                disconnectCurrentGatt();
                break;
            case READ_BATTERY_LEVEL_REQ:
                readBatteryLevel(gatt);
                break;
            case READ_CHARGING_STATUS_REQ:
                readChargingStatus(gatt);
                break;
            case READ_SERIAL_NO_REQ:
                Log.d("Test", "READ_SERIAL_NO_REQ");
                mHandler.removeCallbacks(mDiscoveryTimerTask);
                // NOT_SET has ordinal 0 and SERIAL_NO has 1, so only a unit with no serial number
                // on this connection reads it. The discovery timer is still cleared and the state
                // rebroadcast either way.
                if (getDataState().ordinal() < DataState.SERIAL_NO.ordinal ()) {
                    readSerialNo(gatt);
                }
                broadcastStateStatus();
                break;
            case READ_MODEL_NO_REQ:
                if (hasSerialData()) {
                    readModelNo(gatt);
                } else {
                    // Remembered rather than read now, so READ_SERIAL_NO_RESP picks the chain up
                    // later.
                    mReadDataOnConnect = true;
                }

                // Cleared here as well, so readExtraData during discovery also disarms the
                // discovery timer.
                mHandler.removeCallbacks(mDiscoveryTimerTask);
                break;
            case READ_HARDWARE_REVISION_REQ:
                readHardwareRevision(gatt);
                break;
            case READ_FIRMWARE_REVISION_REQ:
                readFirmwareRevision(gatt);
                break;
            case READ_SUB_HARDWARE_REVISION_REQ:
                readSubHardwareRevision(gatt);
                break;
            case READ_SUB_FIRMWARE_REVISION_REQ:
                readSubFirmwareRevision(gatt);
                break;
            case WRITE_STORAGE_KEY_REQ:
                writeStorageKey(gatt);
                break;
            case READ_CALIBRATION_DATA_REQ:
                // A calibration read starts at page 0 whatever mPage held before.
                mPage = 0;
                writePage(gatt, mPage);
                break;
            case CONTROL_EXTERNAL_POWER_ON_REQ:
                Log.d("Test", "Enabling Sensors CONTROL_EXTERNAL_POWER_ON_REQ ");
                // Power changes are written only when the unit is connected and DONE.
                if (State.CONNECTED == mState && isDeviceReady()) {
                    Log.d("Test", "Enabling Sensors ");
                    enableSensors(gatt, true);
                } else {
                    Log.d("Test", "Lasers on. Device is not ready " + mState + " " + mDataState + " ");
                    mEnableLasersOnConnect = true;
                }
                broadcastStateStatus();
                break;
            case CONTROL_EXTERNAL_POWER_OFF_REQ:
                Log.d("Test", "Enabling Sensors CONTROL_EXTERNAL_POWER_OFF_REQ ");
                mEnableLasersOnConnect = false;
                if (State.CONNECTED == mState && isDeviceReady()) {
                    enableSensors(gatt, false);

                } else {

                    Log.d("Test", "Lasers off. Device is not ready " + mState + " " + mDataState);
                }
                break;
            case START_LISTENING_FOR_BATTERY_REQ:
                try {
                    startListeningForBattery(gatt);
                } catch (BleException e) {
                    e.printStackTrace();
                    setState(State.ERROR);
                }
                break;
            case STOP_LISTENING_FOR_BATTERY_REQ:
                try {
                    stopListeningForBattery(gatt);
                } catch (BleException e) {

                    e.printStackTrace();
                    setState(State.ERROR);
                }
                break;
            case START_LISTENING_FOR_CHARGING_REQ:
                try {
                    startListeningForCharging(gatt);
                } catch (BleException e) {
                    Log.e(getLogName(), e.getMessage());
                    setState(State.ERROR);
                }
                break;
            case STOP_LISTENING_FOR_CHARGING_REQ:
                try {
                    stopListeningForCharging(gatt);
                } catch (BleException e) {
                    Log.e(getLogName(), e.getMessage());
                    setState(State.ERROR);
                }
                break;
            case START_LISTENING_FOR_SENSOR_REQ:
                startListeningForSensor(gatt);
                break;
            case STOP_LISTENING_FOR_SENSOR_REQ:
                stopListeningForSensor(gatt);
                break;
            case START_LISTENING_FOR_ACCELEROMETER_REQ:
                startListeningForAccelerometer(gatt);
                break;
            case STOP_LISTENING_FOR_ACCELEROMETER_REQ:
                stopListeningForAccelerometer(gatt);
                break;

            default:
                Log.e(getLogName(),
                        "Unsupported request " + status.toString() + " " + this);
                break;
        }
    }

    /**
     * Unlike retry(BluetoothGatt), this issues the request again after 1000 ms and does not count
     * toward MAX_RETRY_COUNT. The current mGatt is captured at posting time.
     */
    private void retry(StatusRequest what) {
        sendMessageDelayed(HANDLER_EXECUTE_REQ, new Object[]{mGatt, what}, OPERATION_TIMEOUT);
    }

    /**
     * Names codes for log output. Codes without a case, such as HANDLER_EXECUTE_REQ, give an empty
     * string.
     */
    private String eventToString(int event) {
        switch (event) {
            case HANDLER_CHARACTERISTIC_CHANGED:
                return "HANDLER_CHARACTERISTIC_CHANGED";
            case HANDLER_CHARACTERISTIC_READ:
                return "HANDLER_CHARACTERISTIC_READ";
            case HANDLER_CHARACTERISTIC_WRITE:
                return "HANDLER_CHARACTERISTIC_WRITE";
            case HANDLER_CONNECTION_STATE_CHANGE:
                return "HANDLER_CONNECTION_STATE_CHANGE";
            case HANDLER_SERVICES_DISCOVERED:
                return "HANDLER_SERVICES_DISCOVERED";
            case HANDLER_CONNECT:
                return "HANDLER_CONNECT";
            case HANDLER_DISCONNECT:
                return "HANDLER_DISCONNECT";
            case HANDLER_CONTROL_EXT_POWER:
                return "HANDLER_CONTROL_EXT_POWER";
            case HANDLER_TIMEOUT:
                return "HANDLER_TIMEOUT";
            case HANDLER_DESCRIPTOR_WRITE:
                return "HANDLER_DESCRIPTOR_WRITE";
        }
        return "";
    }

    /**
     * Unpacks the Object[] payload of each message and calls the matching handler method on the
     * handler's looper. Returning false for unknown codes lets the Handler fall back to its own
     * handleMessage.
     */
    private class HandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_CHARACTERISTIC_CHANGED: {
                    BluetoothGatt gatt = (BluetoothGatt) ((Object[]) msg.obj)[0];
                    BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) ((Object[]) msg.obj)[1];
                    handleOnCharacteristicChanged(gatt, characteristic);
                    break;
                }
                case HANDLER_CHARACTERISTIC_READ: {
                    BluetoothGatt gatt = (BluetoothGatt) ((Object[]) msg.obj)[0];
                    BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) ((Object[]) msg.obj)[1];
                    int status = (Integer) ((Object[]) msg.obj)[2];
                    handleOnCharacteristicRead(gatt, characteristic, status);
                    break;
                }
                case HANDLER_CHARACTERISTIC_WRITE: {
                    BluetoothGatt gatt = (BluetoothGatt) ((Object[]) msg.obj)[0];
                    BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) ((Object[]) msg.obj)[1];
                    int status = (Integer) ((Object[]) msg.obj)[2];
                    handleOnCharacteristicWrite(gatt, characteristic, status);
                    break;
                }
                case HANDLER_DESCRIPTOR_WRITE: {
                    BluetoothGatt gatt = (BluetoothGatt) ((Object[]) msg.obj)[0];
                    BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) ((Object[]) msg.obj)[1];
                    int status = (Integer) ((Object[]) msg.obj)[2];
                    handleOnDescriptorWrite(gatt, descriptor, status);
                    break;
                }
                case HANDLER_CONNECTION_STATE_CHANGE: {
                    Log.d("Test", "HANDLER_CONNECTION_STATE_CHANGE @BleMeasuringUnit");
                    final BluetoothGatt gatt = (BluetoothGatt) ((Object[]) msg.obj)[0];
                    int status = (Integer) ((Object[]) msg.obj)[1];
                    final int newState = (Integer) ((Object[]) msg.obj)[2];

                    Log.d("Test", "status " + status + " newState " + newState + " SDK " + Build.VERSION.SDK_INT);
                    // Treat these platform-specific status codes as success
                    if (status == (0x16) &&
                            (Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22))
                        status = 0;
                    if (status == (0x85) && (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT))
                        status = 0;

                    handleOnConnectionStateChange(gatt, status, newState);
                    break;
                }
                case HANDLER_CONNECT: {
                    final Context context = (Context) ((Object[]) msg.obj)[0];
                    handleConnect(context);
                    break;
                }
                case HANDLER_ENABLE_BLUETOOTH: {
                    setBluetooth(true);
                    break;
                }
                // Switches Bluetooth off and queues switching it back on 1000 ms later.
                case HANDLER_DISABLE_BLUETOOTH: {
                    setBluetooth(false);
                    sendMessageDelayed(HANDLER_ENABLE_BLUETOOTH, null, OPERATION_TIMEOUT);
                    break;
                }
                case HANDLER_DISCONNECT: {
                    handleDisconnect();
                    break;
                }
                case HANDLER_CONTROL_EXT_POWER: {
                    final Boolean enable = (Boolean) ((Object[]) msg.obj)[0];
                    handleEnableSensors(enable);
                    break;
                }
                case HANDLER_TIMEOUT: {
                    handleTimeout();
                    break;
                }
                case HANDLER_SERVICES_DISCOVERED: {
                    final BluetoothGatt gatt = (BluetoothGatt) ((Object[]) msg.obj)[0];
                    final int status = (Integer) ((Object[]) msg.obj)[1];
                    handleOnServicesDiscovered(gatt, status);
                    break;
                }
                // The gatt slot may be null, as in controlMeasuring and readExtraData.
                // handleExecuteRequest then substitutes mGatt.
                case HANDLER_EXECUTE_REQ: {
                    BluetoothGatt gatt = (BluetoothGatt) ((Object[]) msg.obj)[0];
                    BleMeasuringUnit.StatusRequest request = (BleMeasuringUnit.StatusRequest) ((Object[]) msg.obj)[1];
                    handleExecuteRequest(gatt,request);
                    break;

                }
                default: { // unknown event
                    Log.w(getLogName(), "Unknown message type " + msg.what);
                    return false;
                }
            }

            return true;
        }
    }

}
