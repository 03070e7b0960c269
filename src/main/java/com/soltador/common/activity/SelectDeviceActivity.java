package com.soltador.common.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import com.soltador.common.R;
import com.soltador.common.fragment.SelectDeviceFragment;
import com.soltador.common.helper.BleScanner;
import com.soltador.common.helper.MeasuringUnitManager;
import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.IConnectionListener;
import com.soltador.common.service.ISensorService;
import com.soltador.common.service.SensorService;
import com.soltador.common.service.SensorState;
import com.soltador.common.util.GpsUtils;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * SelectDeviceActivity for selecting and connection to available bluetooth devices/units. Start this activity with {@linkplain SelectDeviceActivity#startActivityForResult(AppCompatActivity, View, boolean, boolean, MeasuringUnit, MeasuringUnit, boolean, int)}.
 */
public class SelectDeviceActivity extends AppCompatActivity implements SelectDeviceFragment.OnSelectUnitListener, BleScanner.BleScannerCallback, ServiceConnection {

    private static final String TAG = "SelectDeviceActivity";
    private static final int REQUESTED_BLE_PERMISSIONS = 201;                                                  // For dangerous Bluetooth permissions
    private static final String TRANSITION_NAME = "select_device";                                             // Name of animation

    private static final String KEY_DEMO_MODE = "demo_mode";                                                   // Key for demo mode boolean
    private static final String KEY_MOVABLE = "movable";                                                       // Key for movable measuring unit object
    private static final String KEY_STATIONARY = "stationary";                                                 // Key for stationary measuring unit object
    private static final String KEY_SHOW_DEMO_MODE_BUTTON = "demo_button";                                     // Key for showing demo mode button
    private static final String KEY_KEEP_CONNECTION = "keep_connection";                                       // Key for keeping connection for the active devices
    private static final String KEY_USE_PREFERRED_UNITS = "use_preferred_units";                               // Key for using preferred units
    private static final String KEY_SELECTED_MOVABLE = "selected_movable";                                     // Key for selected movable measuring unit object
    private static final String KEY_SELECTED_STATIONARY = "selected_stationary";                               // Key for selected stationary measuring unit object
    private boolean isGPS = false;
    private BleScanner mBleScanner;                                                       // Ble scanner
    private boolean mKeepConnection = false;                                                    // Keep connection for the active devices
    private SelectDeviceFragment mSelectDeviceFragment;                                             // Fragment for displaying devices
    private List<BleMeasuringUnit> mMeasuringUnitList = new ArrayList<>();                                     // List with devices from sensor service

    private ISensorService mSensorService;                                                         // To retrieve devices

    private final ConnectionListener mConnectionListener = new ConnectionListener();

    protected class ConnectionListener extends IConnectionListener.Stub {

        /**
         * Called with a new MeasuringUnit; not used here
         *
         * @param measuringUnit {@linkplain MeasuringUnit} instance
         */
        @Override
        public void onNewDevice(final MeasuringUnit measuringUnit) throws RemoteException {
        }

        /**
         * Returning the connection status of the BLE device
         *
         * @param state {@linkplain SensorState}
         */
        @Override
        public void onConnectionStatus(final SensorState state) throws RemoteException {
        }

        /**
         * Returning the Calibration Config data for the MeasuringUnit
         *
         * @param deviceType      {@linkplain DeviceType}
         * @param measuringUnit {@linkplain MeasuringUnit}
         */
        @Override
        public void onCalibrationData(final DeviceType deviceType, final MeasuringUnit measuringUnit) throws RemoteException {
        }

        /**
         * Returning the selected devices.
         *
         * @param stationary  {@linkplain MeasuringUnit} instance of the stationary unit
         * @param movable {@linkplain MeasuringUnit} instance of the movable unit
         */
        @Override
        public void onSelectedDevices(MeasuringUnit stationary, MeasuringUnit movable) throws RemoteException {
            // Service callbacks may arrive off the main thread; onNewMeasuringUnit moves the
            // fragment update onto the UI thread itself.
            Log.v(TAG, "onSelectedDevices()");

            // With both units null the service has nothing selected, and mKeepConnection keeps the
            // value the launcher passed.
            if (stationary == null && movable == null) {
                Log.i(TAG, "No selected devices found");
                return;
            }

            // Only BLE units are added, because mMeasuringUnitList holds only BleMeasuringUnit;
            // other unit types are ignored.
            if (stationary != null && stationary instanceof BleMeasuringUnit) {
                Log.i(TAG, "Found selected Stationary.");
                onNewMeasuringUnit((BleMeasuringUnit) stationary);
                // Set even if the launcher passed false, so that finish() keeps units that the
                // service already has selected when they are picked again.
                mKeepConnection = true; // Because we found selected devices
            }
            if (movable != null && movable instanceof BleMeasuringUnit) {
                Log.i(TAG, "Found selected Movable.");
                onNewMeasuringUnit((BleMeasuringUnit) movable);
                mKeepConnection = true; // Because we found selected devices
            }
        }
    }

    /**
     * Start {@linkplain SelectDeviceActivity} for selecting bluetooth device/unit.
     * @param activity      {@linkplain AppCompatActivity} instance which will launch this activity
     * @param transitionView {@link View} instance to setup the activity transition animation
     * @param showDemoMode  Boolean whether or not to show the demo mode button
     * @param userPreviouslySelectedStationaryUnit Boolean whether or not to use preferred units
     * @param keepConnectionToDevices Boolean whether or not to keep connection for the active devices
     * @param requestCode   Code to use for result from {@linkplain SelectDeviceActivity}
     */
    public static void startActivityForResult(AppCompatActivity activity, View transitionView, boolean showDemoMode, boolean userPreviouslySelectedStationaryUnit, MeasuringUnit stationaryUnit, MeasuringUnit movableUnit, boolean keepConnectionToDevices, int requestCode) {
        Log.v(TAG, "startActivityForResult()");

        Intent intent = new Intent(activity, SelectDeviceActivity.class);
        // An existing instance in the task is brought to the front instead of a new one being
        // created. That instance keeps its original extras, since only onCreate reads them.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_SHOW_DEMO_MODE_BUTTON, showDemoMode);
        bundle.putBoolean(KEY_USE_PREFERRED_UNITS, userPreviouslySelectedStationaryUnit);
        bundle.putBoolean(KEY_KEEP_CONNECTION, keepConnectionToDevices);
        intent.putExtras(bundle);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.startActivityForResult(intent, requestCode, ActivityOptionsCompat.makeSceneTransitionAnimation(activity, transitionView, TRANSITION_NAME).toBundle());
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Extract if demo mode is selected.
     * @param bundle Bundle that is retrieved in activity result
     * @return {@link Boolean} whether demo mode is selected or not
     */
    public static boolean getDemoMode(Bundle bundle) {
        // A missing key reads as false.
        return bundle.getBoolean(KEY_DEMO_MODE);
    }

    /**
     * Get the selected movable unit.
     * @param bundle Bundle that is retrieved in activity result
     * @return {@link MeasuringUnit} the selected movable unit
     */
    public static MeasuringUnit getMovable(Bundle bundle) {
        return (MeasuringUnit) bundle.getParcelable(KEY_MOVABLE);
    }

    /**
     * Get the selected stationary unit.
     * @param bundle Bundle that is retrieved in activity result
     * @return {@link MeasuringUnit} the selected stationary unit
     */
    public static MeasuringUnit getStationary(Bundle bundle) {
        return (MeasuringUnit) bundle.getParcelable(KEY_STATIONARY);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra reads as ERROR, which matches no case and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // The toasts appear only when logging is enabled.
                        if (Log.isEnabled()) {
                            Log.i(TAG, "Bluetooth off");
                            Toast.makeText(SelectDeviceActivity.this, "Bluetooth off", Toast.LENGTH_SHORT).show();
                        }
                        // Stops the scan and asks for Bluetooth to be turned back on, so the
                        // adapter does not stay off while this screen is registered for state
                        // changes.
                        mBleScanner.stopScan(BluetoothAdapter.getDefaultAdapter());
                        setBluetooth(true);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        if (Log.isEnabled()) {
                            Log.i(TAG, "Turning Bluetooth off..");
                            Toast.makeText(SelectDeviceActivity.this, "Turning Bluetooth off..", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        if (Log.isEnabled()) {
                            Log.i(TAG, "Bluetooth on");
                            Toast.makeText(SelectDeviceActivity.this, "Bluetooth on", Toast.LENGTH_SHORT).show();
                        }
                        onScanRequest();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        if (Log.isEnabled()) {
                            Log.i(TAG, "Turning Bluetooth on...");
                            Toast.makeText(SelectDeviceActivity.this, "Turning Bluetooth on..", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate()");
        setContentView(R.layout.activity_for_dialog);

        // Force landscape orientation where required
        if (getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);               // Locking to landscape view
        }
        boolean isDemoButtonShown = true;
        boolean userPreviouslySelectedStationaryUnit = false;

        MeasuringUnit preSelectedStationary = null;
        MeasuringUnit preSelectedMovable = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Defaults when a key is missing: keep connection false, demo button shown, preferred
            // units off. Without extras nothing is preselected and the list starts empty.
            mKeepConnection = extras.getBoolean(KEY_KEEP_CONNECTION, false);
            isDemoButtonShown = extras.getBoolean(KEY_SHOW_DEMO_MODE_BUTTON, true);
            userPreviouslySelectedStationaryUnit = extras.getBoolean(KEY_USE_PREFERRED_UNITS, false);

            // Units selected in an earlier session are listed up front, so finish() can keep or
            // disconnect them even if the scan never reports them again. The fragment also
            // receives them as preselected.
            if (MeasuringUnitManager.getStationary() != null) {
                preSelectedStationary = MeasuringUnitManager.getStationary();
                if (preSelectedStationary  instanceof  BleMeasuringUnit)
                    mMeasuringUnitList.add((BleMeasuringUnit)preSelectedStationary);
                Log.v(TAG, "Found selected stationary " + preSelectedStationary.getSerialNo());
            }

            if (MeasuringUnitManager.getMovable() != null) {
                preSelectedMovable = MeasuringUnitManager.getMovable();
                if (preSelectedMovable  instanceof  BleMeasuringUnit)
                    mMeasuringUnitList.add((BleMeasuringUnit)preSelectedMovable);
                Log.v(TAG, "Found selected movable " + preSelectedMovable.getSerialNo());
            }
        } else {
            Log.v(TAG, "Bundle is null");
        }

        final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered here and unregistered in onDestroy; the two calls must stay paired across
        // these callbacks.
        registerReceiver(mReceiver, filter);
        // Bluetooth scanner
        mBleScanner = new BleScanner(getApplicationContext());
        mBleScanner.registerCallback(this);

        // Setup fragment if none is already created
        mSelectDeviceFragment = (SelectDeviceFragment) getSupportFragmentManager().findFragmentByTag(SelectDeviceFragment.TAG);
        // After recreation the fragment manager restores the fragment under this tag, so a second
        // copy is not stacked in the container.
        if (mSelectDeviceFragment == null) {
            mSelectDeviceFragment = SelectDeviceFragment.newInstance(isDemoButtonShown, userPreviouslySelectedStationaryUnit, preSelectedStationary, preSelectedMovable);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, mSelectDeviceFragment, SelectDeviceFragment.TAG)
                    .commit();
        }
        setFinishOnTouchOutside(false); // Don't finish activity even if user touches outside of fragment
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume()");
        // Binding on every resume and unbinding on every pause keeps the connection listener
        // active only while this screen is in front. Each new connection asks for the selected
        // devices again.
        bindToSensorService();
        onScanRequest();
        // The indicator is set even when onScanRequest only asked for permissions; a denied
        // request clears it again in onRequestPermissionsResult.
        mSelectDeviceFragment.setIsScanning(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(TAG, "onPause()");
        unbindToSensorService();
        mBleScanner.stopScan(BluetoothAdapter.getDefaultAdapter());
        mSelectDeviceFragment.setIsScanning(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy()");
        // The receiver is removed before mBleScanner is nulled, so a late STATE_OFF broadcast
        // cannot reach a null scanner.
        if (mReceiver != null)
            unregisterReceiver(mReceiver);
        mBleScanner.unregisterCallback(this);
        mBleScanner = null;
        // Leaves the adapter on when the screen closes, even after onError turned it off.
        setBluetooth(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Force landscape orientation where required
        if (getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);               // Locking to landscape view
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Scanning restarts only when every returned result is granted. An empty result (cancelled
        // request) or a denied first permission clears the scanning indicator.
        if (requestCode == REQUESTED_BLE_PERMISSIONS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // If request is cancelled, the result arrays are empty.
                boolean permissionGranted = (grantResults.length > 0);
                for (Integer result : grantResults) {
                    if (result != null && result != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                }
                if (permissionGranted) {
                    mSelectDeviceFragment.setIsScanning(true);
                    onScanRequest();
                }
            } else {
                mSelectDeviceFragment.setIsScanning(false);
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        Log.v(TAG, "onServiceConnected()");
        // This activity is itself the ServiceConnection; only a SensorService binder is cast to
        // ISensorService.
        if (SensorService.class.getName().equals(className.getClassName())) {
            mSensorService = ISensorService.Stub.asInterface(service);
            if (mSensorService == null) {
                return;
            }
            try {
                mSensorService.registerConnectionListener(mConnectionListener);
                // The answer comes back through onSelectedDevices on mConnectionListener, so the
                // listener must be registered first.
                mSensorService.requestSelectedDevices();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        Log.v(TAG, "onServiceDisconnected()");
        mSensorService = null;
    }

    @Override
    public void onScanRequest() {
        Log.v(TAG, "onScanRequest()");
        // On API 28 and later, location is asked to be turned on. The answer lands in isGPS, and
        // scanning goes ahead without waiting for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            new GpsUtils(SelectDeviceActivity.this).turnGPSOn(new GpsUtils.onGpsListener() {
                @Override
                public void gpsStatus(boolean isGPSEnable) {
                    isGPS = isGPSEnable;
                }
            });
        }
        // All four permissions must be held before scanning; after a request the flow re-enters
        // here from onRequestPermissionsResult.
        if (!hasScanPermissions()) {
            requestScanPermissions();
        } else {
            if (mBleScanner != null) {
                // The scan starts only if the adapter is already on. Otherwise setBluetooth(true)
                // asks for it, and the STATE_ON broadcast calls onScanRequest again to start the
                // scan then.
                if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    mBleScanner.startScan(BluetoothAdapter.getDefaultAdapter());
                }
                setBluetooth(true);
            } else {
                Log.w(TAG, "Bluetooth adapter is null");
            }
        }
    }

    @Override
    public void onUnitSelected(MeasuringUnit movable, MeasuringUnit stationary) {
        Log.v(TAG, "onUnitSelected()");
        finish(movable, stationary, false);
    }

    @Override
    public void onDemoModeSelected() {

        // If the service is not bound, demo mode goes ahead anyway; finish() still disconnects
        // every listed unit because isDemoMode is true.
        if (mSensorService != null) {
            try {
                // Disconnecting from previous selected unit when demo-mode is selected
                mSensorService.disconnect();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        finish(null, null, true);
    }

    @Override
    public void onCancel() {
        // No unit is disconnected and MeasuringUnitManager is left unchanged, so earlier
        // selections stay as they were.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onNewMeasuringUnit(final BleMeasuringUnit measuringUnit) {
        Log.i(TAG, "---------------------------");
        Log.i(TAG, "onNewDevice");
        Log.i(TAG, "Name: " + measuringUnit.getName());
        Log.i(TAG, "Class: " + measuringUnit.getClass().getSimpleName());
        Log.i(TAG, "Serial no: " + measuringUnit.getSerialNo());
        Log.i(TAG, "Device type: " + measuringUnit.getDeviceType());

        boolean isDuplicate = false;
        // Duplicates are matched by serial number, and listed units with a null serial never
        // match. The fragment still gets every reported unit below.
        synchronized (mMeasuringUnitList) {
            for (BleMeasuringUnit unit : mMeasuringUnitList) {
                if (unit.getSerialNo() != null && unit.getSerialNo().equals(measuringUnit.getSerialNo())) {
                    isDuplicate = true;
                }
            }

            if (!isDuplicate)
                mMeasuringUnitList.add(measuringUnit);
        }

        // Update fragment added device on UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSelectDeviceFragment.addDevice(measuringUnit);
            }
        });
    }

    @Override
    public void onError() {
        mBleScanner.stopScan(BluetoothAdapter.getDefaultAdapter());
        setBluetooth(false);
    }

    /**
     * Bind to sensor service for retrieving devices and connecting to them
     */
    private void bindToSensorService() {
        Log.v(TAG, "bindToSensorService()");
        Intent intent = new Intent(SelectDeviceActivity.this, SensorService.class);

        try {
            // BIND_AUTO_CREATE starts the service if it is not running. If binding is refused,
            // mSensorService stays null and scanning still works.
            bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unbind from sensor service
     */
    private void unbindToSensorService() {
        Log.v(TAG, "unbindToSensorService()");
        if (mSensorService == null) {
            Log.w(TAG, "Sensor service is null. Cannot unregister connection listener.");
            try {
                unbindService(this);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, e.getMessage());
            }
            return;
        }

        try {
            try {
                mSensorService.unregisterConnectionListener(mConnectionListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            unbindService(this);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Check BLE scan permissions
     *
     * @return True if already granted permissions, else false
     */
    private boolean hasScanPermissions() {
        boolean hasA = ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
        boolean hasB = ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
        boolean hasC = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasD = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        boolean hasPermissions = hasA && hasB && hasC && hasD;
        Log.v(TAG, "hasScanPermissions() " + hasPermissions);
        return hasPermissions;
    }

    /**
     * Request BLE scan permissions
     */
    private void requestScanPermissions() {
        Log.v(TAG, "requestScanPermissions()");
        boolean hasA = ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
        boolean hasB = ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
        boolean hasC = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasD = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Only the missing permissions are requested; the answer returns under
        // REQUESTED_BLE_PERMISSIONS.
        if (!hasA || !hasB || !hasC || !hasD) {
            List<String> permissions = new ArrayList<>();
            if (!hasA) {
                permissions.add(android.Manifest.permission.BLUETOOTH);
            }
            if (!hasB) {
                permissions.add(android.Manifest.permission.BLUETOOTH_ADMIN);
            }
            if (!hasC) {
                permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (!hasD) {
                permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            }
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), REQUESTED_BLE_PERMISSIONS);
        }
    }

    /**
     * Used for finishing this activity and storing the selected devices
     *
     * @param movableMeasuringUnit    Instance of {@linkplain MeasuringUnit} selected as movable
     * @param stationaryMeasuringUnit Instance of {@linkplain MeasuringUnit} selected as stationary
     * @param isDemoMode              Whether demo mode is selected
     */
    private void finish(final MeasuringUnit movableMeasuringUnit, final MeasuringUnit stationaryMeasuringUnit, final boolean isDemoMode) {
        boolean isStationaryAndMovableSelectedDcpg;

        Intent intent = new Intent();

        // Every unit in the list is either kept or dropped here. A unit stays connected and marked
        // selected only when mKeepConnection is true, demo mode is off, and its serial number
        // matches the chosen movable or stationary unit. Every other unit is marked unselected and
        // disconnected, so all of them are disconnected in demo mode.
        synchronized (mMeasuringUnitList) {
            for (BleMeasuringUnit unit : mMeasuringUnitList) {

                if(unit == null)
                    continue;

                // Not keep connection to device if demo mode is pressed
                isStationaryAndMovableSelectedDcpg = isDemoMode || !((mKeepConnection) &&
                        ((movableMeasuringUnit != null && unit.getSerialNo().equals(movableMeasuringUnit.getSerialNo())) || (stationaryMeasuringUnit != null && unit.getSerialNo().equals(stationaryMeasuringUnit.getSerialNo()))));
                if (isStationaryAndMovableSelectedDcpg) {

                    Log.d(TAG, "(finish) Disconnecting from unit: " + unit.getSerialNo());
                    unit.setUnitSeleced(false);
                    unit.disconnect();
                } else {
                    unit.setUnitSeleced(true);
                    Log.d(TAG, "(finish) Keeping connection to unit: " + unit.getSerialNo());
                }
            }
            // Clearing the list ends this activity's hold on the units. The two chosen units go to
            // MeasuringUnitManager below, which is where onCreate reads them back on the next launch.
            mMeasuringUnitList.clear();
        }
        // The demo flag and the chosen units travel in the result intent. The chosen units are
        // also handed over through MeasuringUnitManager.
        intent.putExtra(KEY_DEMO_MODE, isDemoMode);
        intent.putExtra(KEY_MOVABLE, movableMeasuringUnit);
        intent.putExtra(KEY_STATIONARY, stationaryMeasuringUnit);

        MeasuringUnitManager.setMovable(movableMeasuringUnit);
        MeasuringUnitManager.setStationary(stationaryMeasuringUnit);

        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * Returns true when no change is needed. Otherwise it returns the result of enable() or
     * disable(), which only says the change was started. The finished change arrives later as
     * ACTION_STATE_CHANGED.
     */
    private static boolean setBluetooth(boolean enable) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = bluetoothAdapter.isEnabled();
        if (enable && !isEnabled) {
            return bluetoothAdapter.enable();
        } else if (!enable && isEnabled) {
            return bluetoothAdapter.disable();
        }
        // No need to change bluetooth state
        return true;
    }
}
