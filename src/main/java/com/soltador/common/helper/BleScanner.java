package com.soltador.common.helper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;

import com.soltador.calculation.calibration.CalibrationData;
import com.soltador.calculation.calibration.ParcelCacheHelper;
import com.soltador.common.R;
import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.measuringunit.MeasuringUnitFactory;
import com.soltador.utilities.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class helps in starting and stopping a BLE scan and connecting to the supported units found. Registered
 * {@link BleScannerCallback}s are notified once a unit is connected.
 *
 */
public class BleScanner {

    /**
     * Picks the platform scan API once in the constructor, so the rest of the class never checks
     * the API level.
     */
    private interface StartStopScannerStrategy {
        void startScan(BluetoothAdapter btAdapter);

        void stopScan(BluetoothAdapter btAdapter);
    }

    /**
     * Callback notified when a new {@link com.soltador.common.measuringunit.BleMeasuringUnit} is connected, or when too
     * many connection errors occurred.
     */
    public interface BleScannerCallback {

        void onNewMeasuringUnit(BleMeasuringUnit unit);

        void onError();

    }

    /**
     * Tracks one unit from connect until it is ready. The reference is weak, so an entry whose
     * unit has been collected yields null and is skipped in handleStopScan.
     */
    private class MeasuringUnitListener implements BleMeasuringUnit.MeasuringUnitListener {

        private WeakReference<BleMeasuringUnit> mMeasuringUnit;

        public MeasuringUnitListener(BleMeasuringUnit measuringUnit) {
            mMeasuringUnit = new WeakReference<BleMeasuringUnit>(measuringUnit);
        }

        public BleMeasuringUnit getMeasuringUnit() {
            return mMeasuringUnit.get();
        }

        @Override
        public void storeCache(BleMeasuringUnit measuringUnit) {
            Log.v(TAG, "MeasuringUnitListener: storeCache() " + measuringUnit.getSerialNo());
        }

        @Override
        public void onStateChange(BleMeasuringUnit measuringUnit, BleMeasuringUnit.State newState,
                                  BleMeasuringUnit.StatusRequest newStatus) {
            Log.v("Test", "MeasuringUnitListener: onStateChange() "
                    + measuringUnit.getSerialNo() + " newState: " + newState.toString() + " " + measuringUnit.hasSerialData() + " " + measuringUnit.isDeviceReady());

            // A ready unit is dropped from mListeners, so handleStopScan will no longer disconnect
            // it. No callback is notified in this branch.
            if(newState == BleMeasuringUnit.State.CONNECTED && measuringUnit.isDeviceReady()) {
                //device is ready, stop tracking it
                Log.v("Test", "Removing device from list " + measuringUnit.getSerialNo() + " " +
                        "onStateChange");
                measuringUnit.unregisterListener(this);
                mListeners.remove(this);
            } else if(newState == BleMeasuringUnit.State.CONNECTED && measuringUnit.hasSerialData()) {
                //serial data available but device not ready. Directly send it to the callback
                Log.v("Test", "Fallback method " + measuringUnit.getSerialNo() + " onStateChange");
                // Serial data without readiness still reports the unit to every callback. The
                // listener stays registered and tracked, so a later stop can still disconnect the
                // unit unless it is selected.
                measuringUnit.removeTimeout();
                for (BleScannerCallback callback : mCallbacks) {
                    callback.onNewMeasuringUnit(measuringUnit);
                }
            } else if(newState == BleMeasuringUnit.State.ERROR) {
                measuringUnit.removeTimeout();
                // The count is shared by all units and reset only in handleStartScan. From the
                // tenth error on, every further error calls onError, and the failing unit is not
                // reconnected.
                ++mNoOfErrors;
                if(mNoOfErrors >= MAX_NO_OF_ERRORS) {
                    //exceeded max limit so don't reconnect. Notify callback
                    for (BleScannerCallback callback : mCallbacks) {
                        callback.onError();
                    }
                } else {
                    Log.w("Test", "MeasuringUnitListener:onStateChange() Error connecting to unit "
                            + measuringUnit.getSerialNo() + " trying to reconnect in " +
                            RECONNECT_TIMEOUT);
                    // Disconnects first so the delayed Reconnect starts from a closed link. The
                    // Reconnect constructor records itself so handleStopScan can cancel it.
                    measuringUnit.disconnect();
                    mHandler.postDelayed(new Reconnect(measuringUnit), RECONNECT_TIMEOUT);
                }
            } else {
                Log.d("Test", "MeasuringUnitListener: onStateChange() no action taken");
            }
        }

        @Override
        public void onBatteryUpdate(BleMeasuringUnit measuringUnit, int batteryVoltage) {
        }

        @Override
        public void onChargingUpdate(BleMeasuringUnit measuringUnit, boolean isCharging) {
        }

        @Override
        public void onAccelerometerUpdate(BleMeasuringUnit measuringUnit, double xAxis,
                                          double yAxis, double zAxis) {

        }

        @Override
        public void onCalibrationUpdate(BleMeasuringUnit measuringUnit, CalibrationData data) {
        }

        @Override
        public void onPsdUpdate(BleMeasuringUnit measuringUnit, double speedRms,
                                double accRms, double frequency) {

        }
    }

    /**
     * Every scan event and every start or stop request arrives here as a message, so scanner state
     * changes run one at a time on the main looper.
     */
    private class ScannerHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_ON_LE_SCAN: {
                    BluetoothDevice device = (BluetoothDevice) msg.obj;
                    handleOnLeScan(device);
                    break;
                }
                case HANDLER_SCAN_RESULT: {
                    // The payload is the Object[] {callbackType, result} built in onScanResult.
                    // Both must keep the same order.
                    int callbackType = (Integer) ((Object[]) msg.obj)[0];
                    ScanResult result = (ScanResult) ((Object[]) msg.obj)[1];
                    handleOnScanResult(callbackType, result);
                    break;
                }
                case HANDLER_BATCH_RESULT: {
                    List<ScanResult> results = (List<ScanResult>) msg.obj;
                    handleOnBatchResult(results);
                    break;
                }
                case HANDLER_SCAN_FAILED: {
                    Integer errorCode = (Integer) msg.obj;
                    handleOnScanFailed(errorCode);
                    break;
                }
                case HANDLER_START_SCAN: {
                    BluetoothAdapter btAdapter = (BluetoothAdapter) msg.obj;
                    handleStartScan(btAdapter);
                    break;
                }
                case HANDLER_STOP_SCAN: {
                    BluetoothAdapter btAdapter = (BluetoothAdapter) msg.obj;
                    handleStopScan(btAdapter);
                    break;
                }
                case HANDLER_ENABLE_ADAPTER: {
                    handleOnEnableAdapter();
                    break;
                }
                default:
                    Log.w(TAG, "Unknown message type " + msg.what);
                    // Returning false lets the Handler fall back to its own handleMessage.
                    return false;
            }

            return true;
        }
    }

    /**
     * Registers itself in mPendingExecution when constructed and removes itself when it runs.
     * Whatever is still listed at stop time is removed from the handler.
     */
    private class Reconnect implements Runnable {

        private BleMeasuringUnit mUnit;

        private Reconnect(BleMeasuringUnit unit) {
            mUnit = unit;
            mPendingExecution.add(this);
        }

        @Override
        public void run() {
            Log.i(TAG, "Reconnecting with unit " + mUnit.getBluetoothDevice().getAddress());
            mPendingExecution.remove(this);
            mUnit.connect(mContext);
            // Each reconnect attempt gets a fresh 25 s timeout, the same as the first connect.
            mUnit.setTimeout(BleScanner.CONNECT_TIMEOUT);
        }
    }

    private class PostLollipopStartStop implements StartStopScannerStrategy  {
        @Override
        public void startScan(final BluetoothAdapter btAdapter) {
            mBluetoothLeScanner = btAdapter.getBluetoothLeScanner();
            mScanCallback = new PostLollipopScanCallback();
            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            List<ScanFilter> filters = new ArrayList<>();
            // One filter per UUID. A result is reported when it matches any filter in the list.
            for (String uuid : TKSA_UUID) {
                ScanFilter filterService = new ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid.fromString(uuid)).build();

                filters.add(filterService);
            }
            mBluetoothLeScanner.startScan(filters, scanSettings, mScanCallback);
        }

        @Override
        public void stopScan(final BluetoothAdapter btAdapter) {
            // Both fields are cleared afterwards, so a second stop without a start does nothing.
            if (mBluetoothLeScanner != null && mScanCallback != null) {
                mBluetoothLeScanner.stopScan(mScanCallback);
            }
            mScanCallback = null;
            mBluetoothLeScanner = null;
        }
    }

    private class PreLollipopStartStop implements StartStopScannerStrategy  {
        @Override
        public void startScan(final BluetoothAdapter btAdapter) {
            mLeScanCallback = new PreLollipopScanCallback();
            btAdapter.startLeScan(mLeScanCallback);
        }

        @Override
        public void stopScan(final BluetoothAdapter btAdapter) {
            if (mLeScanCallback != null) {
                btAdapter.stopLeScan(mLeScanCallback);
            }
            mLeScanCallback = null;
        }
    }

    private class PreLollipopScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Only hands the device to the handler. All processing happens in handleOnLeScan.
            mHandler.obtainMessage(HANDLER_ON_LE_SCAN, device).sendToTarget();
        }
    }

    private class PostLollipopScanCallback extends ScanCallback {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.v(TAG, "PostLollipopScanCallback:onBatchScanResults()");
            mHandler.obtainMessage(HANDLER_BATCH_RESULT, results).sendToTarget();
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.v(TAG, "PostLollipopScanCallback:onScanResult() " + callbackType + " " + result.toString());
            mHandler.obtainMessage(HANDLER_SCAN_RESULT, new Object[]{callbackType, result}).sendToTarget();
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.v(TAG, "PostLollipopScanCallback:onScanFailed() " + errorCode);
            mHandler.obtainMessage(HANDLER_SCAN_FAILED, errorCode).sendToTarget();
        }
    }

    /* The tag used for logging purpose */
    private static final String TAG = BleScanner.class.getSimpleName();

    /* The connection timeout set on a unit */
    private static final int CONNECT_TIMEOUT = 25 * 1000; //25 sec

    /* The amount of time before it reconnects */
    private static final int RECONNECT_TIMEOUT = 5 * 1000; //5 sec

    /* The UUID service parameter for TKSA */
    private static final String[] TKSA_UUID = {"F0BA1100-C6B5-11E2-8B8B-0800200C9A66",
                                                           "F0BA0000-C6B5-11E2-8B8B-0800200C9A66",
                                                           "F0BA1A00-C6B5-11E2-8B8B-0800200C9A66",
                                                           "F0BA1B00-C6B5-11E2-8B8B-0800200C9A66",
                                                           "0000180a-0000-1000-8000-00805f9b34fb" };

    /* The message for scanning a new LE device */
    private static final int HANDLER_ON_LE_SCAN = 0;

    /* The message for scanning a new result */
    private static final int HANDLER_SCAN_RESULT = 1;

    /* The message for batch result for scan */
    private static final int HANDLER_BATCH_RESULT = 2;

    /* The message for a failure while scan*/
    private static final int HANDLER_SCAN_FAILED = 3;

    /* The message for a starting the scan */
    private static final int HANDLER_START_SCAN = 4;

    /* The message to stop the scan */
    private static final int HANDLER_STOP_SCAN = 5;

    /* The message to enable the adapter */
    private static final int HANDLER_ENABLE_ADAPTER = 6;

    /* The names of TKSA devices */
    private static final String[] TKSA_DEVICES = { "ShaftLaser", "TKSA 11", "TKSA 51", "TKSA 71" };

    /* The time to wait after disabling the adapter before enabling it again */
    private static final long ON_ENABLE_ADAPTER_TIME = 1500;

    /* The maximum number of errors that will trigger the scanner to send an error to callback */
    private static final int MAX_NO_OF_ERRORS = 10;

    /* The context */
    private Context mContext;

    /* The handler on the main looper which processes scanner events */
    private Handler mHandler;

    /* The addresses of devices already being processed */
    private List<String> mBluetoothAddress = new ArrayList<>();

    /* The number of error occurred */
    private int mNoOfErrors;

    /* the callback for the service which should be notified */
    private List<BleScannerCallback> mCallbacks = new ArrayList<>();

    /* the listeners for the service which should be notified */
    private List<MeasuringUnitListener> mListeners = new ArrayList<>();

    private ParcelCacheHelper<MeasuringUnit> mCacheHelper = new ParcelCacheHelper<>();

    /* a list of all the runnable commands to be run */
    private List<Runnable> mPendingExecution = new ArrayList<>();

    /* a variable to indicate if scan is currently running or not*/
    private boolean mIsScanning;

    /* The list of supported devices */
    private List<String> mSupportedDevices;

    private BluetoothLeScanner mBluetoothLeScanner;
    private ScanCallback mScanCallback;

    private PreLollipopScanCallback mLeScanCallback;
    private StartStopScannerStrategy mStartStopScanFunctions;

    public BleScanner(Context context) {
        int buildVersion = Build.VERSION.SDK_INT;
        Log.d(TAG, "Build version. Post lollipop: " + (buildVersion>=21) + "(" + buildVersion + ")");
        // API level 21 and higher uses BluetoothLeScanner; older levels use startLeScan.
        if (buildVersion>=21) {
            mStartStopScanFunctions = new PostLollipopStartStop();
        } else {
            mStartStopScanFunctions = new PreLollipopStartStop();
        }
        Log.v(TAG, "BleScanner " + this);
        mContext = context;
        // Ties all message handling to the main looper of the given context.
        mHandler = new Handler(context.getMainLooper(), new ScannerHandler());
        // Device names are matched exactly against this resource list in handleOnScan.
        mSupportedDevices = Arrays.asList(mContext.getResources().getStringArray(R.array.supported_units));

    }

    /**
     * This method will perform start scanning the bluetooth devices
     *
     * @param btAdapter the adapter which should be used to scan the devices
     */
    private void handleStartScan(BluetoothAdapter btAdapter) {
        Log.v(TAG, "handleStartScan()");
        // A repeated start is ignored. A real start resets the error count and the seen addresses,
        // so units found in an earlier scan are processed again.
        if (!mIsScanning) {
            mIsScanning = true;
            mNoOfErrors = 0;
            mBluetoothAddress.clear();
            try {
                mStartStopScanFunctions.startScan(btAdapter);
            } catch (IllegalStateException e) {
                // mIsScanning is already true at this point, so a later stopScan still runs the
                // stop path.
                if(Log.isEnabled()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * This method will stop the Bluetooth scan and disconnect all units that are not selected
     *
     * @param btAdapter the adapter object
     */
    private void handleStopScan(BluetoothAdapter btAdapter) {
        Log.v(TAG, "handleStopScan() "+ mIsScanning);
        if (mIsScanning) {
            mIsScanning = false;
            try {
                mStartStopScanFunctions.stopScan(btAdapter);
            } catch (IllegalStateException e) {
                Log.e(TAG, e.getMessage());
            }

            // Selected units are left connected, and their listener stays registered on the unit.
            // mListeners is still cleared below, so those units are no longer tracked here.
            for (MeasuringUnitListener listener : mListeners) {
                BleMeasuringUnit measuringUnit = listener.getMeasuringUnit();
                if(null != measuringUnit) {
                    if (measuringUnit.isUnitSeleced()) {
                        Log.d(TAG, "Not removing " + measuringUnit.getSerialNo() + " because selected");
                        continue;
                    }

                    Log.v(TAG, "Disconnecting " + measuringUnit.getSerialNo());
                    measuringUnit.unregisterListener(listener);
                    measuringUnit.removeTimeout();
                    measuringUnit.disconnect();
                }
            }
            mListeners.clear();
            // Cancels reconnects that have not run yet, so no unit is reconnected after the scan
            // stops.
            for (Runnable runnable : mPendingExecution) {
                mHandler.removeCallbacks(runnable);
            }
            mPendingExecution.clear();
        }
    }

    private void handleOnLeScan(BluetoothDevice device) {
        handleOnScan(device);
    }

    private void handleOnScanResult(int callbackType, ScanResult result) {
        if(result != null && result.getDevice() != null) {
            handleOnScan(result.getDevice());
        }
    }

    private void handleOnScan(BluetoothDevice device) {
        // Nameless devices are skipped because the supported-name check needs a name.
        if(device == null || device.getName() == null) return;
        if (!mIsScanning) {
            Log.w(TAG, "handleOnScan(): While not scanning!");
            return;
        }
        String btDeviceAddress = device.getAddress();
        // An address is added before connecting and kept until the next start. Each device
        // therefore gets at most one unit object per scan, and reconnects reuse that object.
        if (mBluetoothAddress.contains(btDeviceAddress)) {
            Log.w(TAG, "handleOnScan(): Unit is already being processed. Abort processing " +
                    device.getName() + " " + btDeviceAddress);
            return;
        }

        if(mSupportedDevices.indexOf(device.getName()) == -1) {
            Log.w(TAG, "handleOnScan(): Device is not a supported unit. Abort processing: " +
                    device.getName() + btDeviceAddress);
            return;
        }

        // Recorded before construction, so a duplicate result arriving during the connect is
        // rejected.
        mBluetoothAddress.add(btDeviceAddress);
        BleMeasuringUnit unit = MeasuringUnitFactory.construct(mContext, device);

        connectAndReadData(unit);
    }

    /**
     * Connect to the unit and listen to its state changes
     *
     * @param unit the unit to be connected
     */
    private void connectAndReadData(BleMeasuringUnit unit) {
        if (null != unit) {
            Log.v(TAG, "connectAndReadData() " + unit.getSerialNo());
            MeasuringUnitListener listener = new MeasuringUnitListener(unit);
            mListeners.add(listener);
            unit.registerListener(listener);
            unit.connect(mContext);
            unit.setTimeout(BleScanner.CONNECT_TIMEOUT);
        }
    }

    private void handleOnBatchResult(List<ScanResult> results) {
        Log.v(TAG, "handleOnBatchResult()");
        if(results == null) return;

        for (ScanResult result : results) {
            // Batch entries are treated like single results. The callback type 0 is not used
            // further.
            handleOnScanResult(0, result);
        }
    }

    private void handleOnScanFailed(int errorCode) {
        Log.v(TAG, "handleOnScanFailed() " + errorCode);
        // Recovers from a failed scan by turning the default adapter off and back on 1500 ms
        // later. The scan itself is not restarted here, and mIsScanning is left unchanged.
        BluetoothAdapter.getDefaultAdapter().disable();
        Message msg = mHandler.obtainMessage(HANDLER_ENABLE_ADAPTER);
        mHandler.sendMessageDelayed(msg, ON_ENABLE_ADAPTER_TIME);
    }

    private void handleOnEnableAdapter() {
        Log.v(TAG, "handleOnEnableAdapter()");
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    /**
     * Start scanning the device
     *
     * @param btAdapter the BT adapter object
     */
    public void startScan(BluetoothAdapter btAdapter) {
        Log.v(TAG, "startScan() " + this);
        // Only queues the request and returns at once. Start and stop requests are handled in the
        // order they were posted.
        mHandler.obtainMessage(HANDLER_START_SCAN, btAdapter).sendToTarget();
    }

    /**
     * Stop the scan and disconnect all units that are not selected.
     *
     * @param btAdapter the bluetooth adapter object
     */
    public void stopScan(BluetoothAdapter btAdapter) {
        Log.v(TAG, "stopScan()" +this);
        mHandler.obtainMessage(HANDLER_STOP_SCAN, btAdapter).sendToTarget();
    }
    
    /**
     * Register a new callback which will notify when a new device is added
     *
     * @param callback the callback to be added
     */
    public void registerCallback(BleScannerCallback callback) {
        Log.v(TAG, "registerCallback()" +this);
        // Null and duplicate callbacks are ignored, so each callback is notified once per event.
        if (null != callback && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    /**
     * Unregister a callback registered earlier using {@link #registerCallback(BleScannerCallback)} method
     *
     * @param callback the callback to be removed
     */
    public void unregisterCallback(BleScannerCallback callback) {
        Log.v(TAG, "unregisterCallback()" +this);
        if (null != callback) {
            mCallbacks.remove(callback);
        }
    }
}
