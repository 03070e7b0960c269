/*
 * Drives the device selection screen through Robolectric's Bluetooth shadows. advertise stages a
 * unit by giving the shadow LE scanner a scan result that carries the unit's service UUID.
 * answerConnection then completes the GATT connection the screen opened and exposes a readable
 * serial number. Tests must call advertise before the screen scans, and must call answerConnection
 * only after the screen has connected to that device. row reads the first list entry; the tests
 * then pick entries, press Proceed or Demo, and check the activity result and the units stored in
 * the static MeasuringUnitManager.
 */
package com.soltador.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.helper.MeasuringUnitManager;
import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.Tksa71;
import com.soltador.common.service.SensorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

/**
 * Selecting the measuring units: permissions, the BLE scan (Robolectric's adapter, scanner and GATT
 * stand in for the units), the lists, Proceed and Demo.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectDeviceActivityTest {

    /**
     * Service UUID the TKSA 71 units advertise in these tests; a unit advertising it is expected
     * to be scanned, connected and listed.
     */
    private static final UUID TKSA71_SERVICE = UUID.fromString("F0BA1B00-C6B5-11E2-8B8B-0800200C9A66");
    /**
     * Standard Bluetooth 16-bit UUIDs expanded onto the base UUID: the Device Information service
     * and, below it, the Serial Number String characteristic that answerConnection fills in.
     */
    private static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    /**
     * The permissions the screen is expected to request. The same array is granted to the
     * application and passed back to onRequestPermissionsResult, so its order lines up with the
     * granted results array.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Default shadow adapter; remote devices, the LE scanner and its scan results all come from
     * it.
     */
    private BluetoothAdapter mAdapter;

    @Before
    public void setUp() {
        // MeasuringUnitManager keeps the picked units in static state. It is emptied first so the
        // asserts on getStationary and getMovable only see units picked in this test.
        MeasuringUnitManager.clearUnits();
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        // Reports Bluetooth as enabled before the screen is built.
        shadowOf(mAdapter).setEnabled(true);
        // The screen binds SensorService to learn the units already selected
        Application app = RuntimeEnvironment.getApplication();
        // The binder comes from a SensorService created directly here, so bindService on the
        // application hands the screen this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SensorService.class),
                Robolectric.buildService(SensorService.class).create().get().onBind(null));
    }

    /** A unit in range: it advertises its sensor service under its name. */
    private BluetoothDevice advertise(String address, String name, UUID service) {
        // Each test uses a distinct address per unit, so each device keeps its own list of GATT
        // connections.
        BluetoothDevice device = mAdapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // BLE advertisements carry 128-bit UUIDs least significant byte first, so writing the low
        // long and then the high long in little-endian order reverses all 16 bytes.
        byte[] uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(service.getLeastSignificantBits())
                .putLong(service.getMostSignificantBits()).array();
        // One 18-byte advertising structure: the length byte 17 counts the type byte plus the 16
        // UUID bytes, and type 0x07 is the complete list of 128-bit service UUIDs, which
        // ScanRecord.parseFromBytes reads back as the service UUID.
        ByteBuffer adv = ByteBuffer.allocate(18);
        adv.put((byte) 17).put((byte) 0x07).put(uuid);
        // The result carries an RSSI of -50 and a timestamp of 0. It is stored on the shadow
        // scanner before the screen exists, so it is already in place when the screen scans.
        shadowOf(mAdapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(adv.array()), -50, 0));
        return device;
    }

    /** The unit accepts the connection and answers the serial number read. */
    private void answerConnection(BluetoothDevice device, String serialNo) {
        // Takes the first GATT the screen opened on this device. The list is empty until the
        // screen has connected, and get(0) then throws.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService info = new BluetoothGattService(DEVICE_INFORMATION,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(SERIAL_NUMBER,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // The serial is stored as ASCII bytes; for example "10002" is read back and shown as
        // "1000-2" in the asserts.
        serial.setValue(serialNo.getBytes(StandardCharsets.US_ASCII));
        info.addCharacteristic(serial);
        // Registered before the connection is reported, so any service discovery that follows the
        // connection finds it.
        shadowOf(gatt).addDiscoverableService(info);
        shadowOf(gatt).notifyConnection(device.getAddress());
        // 200 ms of main looper time lets the connection callbacks and any delayed posts run
        // before the lists are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Returns the label of the first row only. populateItems makes the ListView build its child
     * views without a layout pass, so getChildAt(0) has a view to read.
     */
    private String row(SelectDeviceActivity activity, int listId) {
        ListView list = activity.findViewById(listId);
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(0).findViewById(R.id.device_name_and_serial_no)).getText().toString();
    }

    /**
     * Covers the whole path: the permission request, the scan after the grant, the serial reads,
     * one list per unit kind, picking a unit from each, and the OK result.
     */
    @Test
    public void scannedUnitsAreListedAndThePickedPairIsReturned() {
        BluetoothDevice stationary = advertise("00:11:22:33:44:01", "TKSA 71", TKSA71_SERVICE);
        BluetoothDevice movable = advertise("00:11:22:33:44:02", "TKSA 71", TKSA71_SERVICE);

        SelectDeviceActivity activity = Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();
        // Runs work posted during setup, such as the permission request, before it is inspected.
        shadowOf(Looper.getMainLooper()).idle();

        // Without the permissions it asks for them and does not scan yet
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // containsAll, so extra permissions or a different order still pass.
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(PERMISSIONS)));
        // No GATT on an advertised device shows that nothing was scanned or connected before the
        // grant.
        assertTrue(shadowOf(stationary).getBluetoothGatts().isEmpty());

        // Granting in the shadow application and calling the result callback directly takes the
        // place of the user accepting the system dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        int[] granted = new int[PERMISSIONS.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // request.requestCode is passed back so the screen can match this result to its own
        // request.
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, granted);
        shadowOf(Looper.getMainLooper()).idle();

        // The scan finds both units and connects to read their serial numbers (even = stationary)
        answerConnection(stationary, "10002");
        answerConnection(movable, "10003");
        // Both units share a name, so only the serial after " - " tells the rows apart: "10002"
        // and "10003" become "1000-2" and "1000-3".
        assertEquals("TKSA 71 - 1000-2", row(activity, R.id.list_stationary));
        assertEquals("TKSA 71 - 1000-3", row(activity, R.id.list_movable));

        // Pick both and proceed
        ListView stationaryList = activity.findViewById(R.id.list_stationary);
        ListView movableList = activity.findViewById(R.id.list_movable);
        // Position 0 and id 0 pick the only row in each list.
        stationaryList.performItemClick(stationaryList.getChildAt(0), 0, 0);
        movableList.performItemClick(movableList.getChildAt(0), 0, 0);
        activity.findViewById(R.id.proceed_button).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // getDemoMode reads the flag back from the result extras; it is false after Proceed.
        assertFalse(SelectDeviceActivity.getDemoMode(shadowOf(activity).getResultIntent().getExtras()));
        assertTrue(MeasuringUnitManager.getStationary() instanceof Tksa71);
        assertEquals("1000-2", MeasuringUnitManager.getStationary().getSerialNo());
        assertEquals("1000-3", MeasuringUnitManager.getMovable().getSerialNo());
    }

    /**
     * Three units: "10002" is the only stationary one, while "10003" and "10005" both go to the
     * movable list, giving it two rows.
     */
    @Test
    public void proceedAfterTheListsStartOverUsesTheUnitsListedAgain() {
        BluetoothDevice stationary = advertise("00:11:22:33:44:05", "TKSA 71", TKSA71_SERVICE);
        BluetoothDevice first = advertise("00:11:22:33:44:06", "TKSA 71", TKSA71_SERVICE);
        BluetoothDevice second = advertise("00:11:22:33:44:07", "TKSA 71", TKSA71_SERVICE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ActivityController<SelectDeviceActivity> controller = Robolectric.buildActivity(SelectDeviceActivity.class).setup();
        SelectDeviceActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        answerConnection(stationary, "10002");
        answerConnection(first, "10003");
        answerConnection(second, "10005");
        // Called only so both lists build child views to click; the returned labels are not
        // checked.
        row(activity, R.id.list_stationary);
        row(activity, R.id.list_movable);

        // The second movable unit is picked, then the screen goes to the background and back:
        // the lists start over and the scan reports two of the units again
        ListView stationaryList = activity.findViewById(R.id.list_stationary);
        ListView movableList = activity.findViewById(R.id.list_movable);
        stationaryList.performItemClick(stationaryList.getChildAt(0), 0, 0);
        // Picks the movable row at position 1, a different row from row 0, whose unit the final
        // assert expects.
        movableList.performItemClick(movableList.getChildAt(1), 1, 1);
        // Taken before the pause so the same unit objects can be reported to the screen again
        // after it resumes.
        BleMeasuringUnit stationaryUnit = (BleMeasuringUnit) stationaryList.getAdapter().getItem(0);
        BleMeasuringUnit movableUnit = (BleMeasuringUnit) movableList.getAdapter().getItem(0);
        controller.pause().resume();
        // Calls the screen's listener directly in place of a new scan result for these two units.
        activity.onNewMeasuringUnit(stationaryUnit);
        activity.onNewMeasuringUnit(movableUnit);
        // Runs anything onNewMeasuringUnit left on the main looper before Proceed is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.proceed_button).performClick();

        assertTrue(activity.isFinishing());
        assertEquals("1000-2", MeasuringUnitManager.getStationary().getSerialNo());
        // "1000-3" is the unit from row 0, not the earlier pick from row 1, so Proceed uses the
        // units listed after the restart.
        assertEquals("1000-3", MeasuringUnitManager.getMovable().getSerialNo());
    }

    @Test
    public void scanFilterMatchesTheShaftLaserService() {
        // Advertises a service UUID other than TKSA71_SERVICE. Permissions are granted before
        // setup, so no request has to be answered first.
        BluetoothDevice laser = advertise("00:11:22:33:44:03", "ShaftLaser",
                UUID.fromString("F0BA1100-C6B5-11E2-8B8B-0800200C9A66"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);

        Robolectric.buildActivity(SelectDeviceActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // Found by the scan, so the screen connects to read its serial number
        assertEquals(1, shadowOf(laser).getBluetoothGatts().size());
    }

    @Test
    public void demoReturnsDemoMode() {
        // No permissions are granted here, so the Demo button gives its OK result without any scan
        // or connection.
        SelectDeviceActivity activity = Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();

        activity.findViewById(R.id.demo_mode_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(SelectDeviceActivity.getDemoMode(shadowOf(activity).getResultIntent().getExtras()));
    }
}
