/*
 * Shows the sensor status dialog in a minimal host activity, connects two Demo units through a
 * locally bound SensorService, and checks the dialog's rows. It then follows Information into
 * ShowInfoActivity and its Share intent. The dialog gets connection state and battery levels from
 * listener stubs registered on the service, while rotation and detector values are fed straight
 * into its feedback methods. Time moves only through run, which advances both the real and the
 * Robolectric clock and drains the service and main loopers, so mServiceLooper must be found
 * before run is called.
 */
package com.soltador.common.fragment.sensorstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.soltador.common.R;
import com.soltador.common.activity.ShowInfoActivity;
import com.soltador.common.measuringunit.Demo;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.object.ShaftWarning;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.IConnectionListener;
import com.soltador.common.service.ISensorService;
import com.soltador.common.service.SensorService;
import com.soltador.common.service.SensorState;
import com.soltador.train.fragment.SensorStatusFragment;
import com.soltador.utilities.ValueFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The sensor status dialog for the Demo units connected through SensorService, and its
 * Information screen with Share.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorStatusDialogTest {

    /** The dialog's host, in the part BaseSensorActivity/MeasureActivity play for it. */
    public static class Host extends AppCompatActivity implements SensorStatusFragmentListener {
        /**
         * The two units the host reports to the dialog and hands to the service; the same objects
         * go to ShowInfoActivity.
         */
        final Demo mStationary = new Demo(DeviceType.STATIONARY);
        final Demo mMovable = new Demo(DeviceType.MOVABLE);
        /**
         * Written by the connection listener and read through getSensorState; volatile so a write
         * from another thread is seen at once.
         */
        volatile SensorState mState = SensorState.IDLE;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Applied before super.onCreate so the window and the dialog shown on it use the app
            // theme.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            // The serial rows, the information screen and the shared text are all checked against
            // these serials.
            mStationary.setSerialNo("Demo 1");
            mMovable.setSerialNo("Demo 2");
        }

        @Override public MeasuringUnit getUnitS() { return mStationary; }
        @Override public MeasuringUnit getUnitM() { return mMovable; }
        @Override public SensorState getSensorState() { return mState; }
        /**
         * No shaft warning, so the dialog has none to show.
         */
        @Override public ShaftWarning getShaftWarning() { return null; }
        @Override public void requestSelectHardware(View v) { }
        /**
         * The only host action the test uses: it starts ShowInfoActivity with both units, and the
         * test then reads that intent from the host's started-activity queue.
         */
        @Override public void requestShowInformation(View v) { ShowInfoActivity.startActivity(this, mStationary, mMovable); }
    }

    /**
     * Looper of the service's thread named SensorServiceBinder; service work queued on it runs
     * only when it is idled.
     */
    private Looper mServiceLooper;

    /**
     * Advances in 20 ms steps, so run(800) makes 40 steps. Each step idles the service looper
     * before the main looper, so work handed on to the main thread is handled in the same step.
     */
    private void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 20) {
            Thread.sleep(20);
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            shadowOf(mServiceLooper).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void statusRowsOfTheConnectedUnitsAndTheirInformationShared() throws Exception {
        // asInterface on a binder from the same process returns the local stub, so calls go
        // straight to the service without IPC.
        ISensorService service = ISensorService.Stub.asInterface(
                Robolectric.buildService(SensorService.class).create().get().onBind(null));
        // The thread is looked up by name; if several threads match, the last one found is kept.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("SensorServiceBinder".equals(looper.getThread().getName())) {
                mServiceLooper = looper;
            }
        }
        final Host host = Robolectric.buildActivity(Host.class).setup().get();
        final SensorStatusFragment dialog = SensorStatusFragment.newInstance();
        // Idled right after show so the fragment transaction commits and getView is set before
        // listeners are attached.
        dialog.show(host.getSupportFragmentManager(), AbstractSensorStatusFragment.TAG);
        shadowOf(Looper.getMainLooper()).idle();

        // Joined to the service as the measurement screen does
        service.registerBatteryListener(dialog.getBatteryStub());
        service.registerConnectionListener(new IConnectionListener.Stub() {
            @Override public void onConnectionStatus(SensorState state) { host.mState = state; dialog.setSensorState(state); }
            @Override public void onNewDevice(MeasuringUnit unit) { }
            @Override public void onCalibrationData(DeviceType type, MeasuringUnit unit) { }
            @Override public void onSelectedDevices(MeasuringUnit stationary, MeasuringUnit movable) { }
        });
        // Tells the dialog that the service is bound before the units connect.
        dialog.onSensorServiceConnected(true);
        // Movable unit first, stationary unit second.
        service.connect(host.mMovable, host.mStationary);
        // 800 ms is enough here for both units to show as connected with a battery level.
        run(800);
        // The rotation and detector helpers pass on the units' values
        dialog.onRotationFeedbackValue(DeviceType.STATIONARY, (float) Math.toRadians(90), 0);
        dialog.onRotationFeedbackValue(DeviceType.MOVABLE, (float) Math.toRadians(84), 0);
        // Offsets are compared with ValueFormatter's own output, so the test does not fix their
        // unit or decimal places.
        dialog.onDistanceFeedbackValue(DeviceType.STATIONARY, 0.0002);
        dialog.onDistanceFeedbackValue(DeviceType.MOVABLE, -0.0005);
        shadowOf(Looper.getMainLooper()).idle();

        View rows = dialog.getView();
        assertEquals("Demo 1", text(rows, R.id.serial_s));
        assertEquals("Demo 2", text(rows, R.id.serial_m));
        assertEquals("Yes", text(rows, R.id.connected_unit_s));
        assertEquals("Yes", text(rows, R.id.connected_unit_m));
        assertEquals("100 %", text(rows, R.id.battery_level_unit_s));
        // startsWith is used because the decimals after 90, 84 and 6 depend on the formatter; the
        // row's text is the failure message.
        assertTrue(text(rows, R.id.rotation_unit_s), text(rows, R.id.rotation_unit_s).startsWith("90"));
        assertTrue(text(rows, R.id.rotation_unit_m), text(rows, R.id.rotation_unit_m).startsWith("84"));
        assertTrue(text(rows, R.id.angle_difference), text(rows, R.id.angle_difference).startsWith("6"));
        ValueFormatter formatter = ValueFormatter.getInstance(host);
        assertEquals(formatter.fromOffsetValue(0.0002, false), text(rows, R.id.detector_unit_s));
        assertEquals(formatter.fromOffsetValue(-0.0005, false), text(rows, R.id.detector_unit_m));

        // "Information" opens ShowInfoActivity for both units
        rows.findViewById(R.id.fragment_next).performClick();
        // The click only records the intent; the test builds ShowInfoActivity from it.
        Intent info = shadowOf(host).getNextStartedActivity();
        assertEquals(ShowInfoActivity.class.getName(), info.getComponent().getClassName());
        ShowInfoActivity infoScreen = Robolectric.buildActivity(ShowInfoActivity.class, info).setup().get();
        View window = infoScreen.getWindow().getDecorView();
        // The two serials are joined with " / ".
        assertEquals("Demo 1 / Demo 2", text(window, R.id.serial_number));

        // Share sends the information as text
        window.findViewById(R.id.share_button).performClick();
        // Share is recorded as the info screen's next started activity rather than opened.
        Intent share = shadowOf(infoScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Demo 1 / Demo 2"));
    }
}
