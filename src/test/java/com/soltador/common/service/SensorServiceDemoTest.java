/*
 * Binds SensorService through the application as a client would. It registers listener stubs that
 * record states, calibration, battery, the movable unit's accelerometer vectors and the movable
 * unit's detector values, then connects two Demo units and steps through demo events. Time is
 * driven by run, which sleeps in real time, advances the Robolectric clock and idles the service's
 * own looper, so the recorded lists grow only during run. bindService must finish before each
 * test, because it sets both mService and mServiceLooper.
 */
package com.soltador.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.soltador.common.measuringunit.Demo;
import com.soltador.common.measuringunit.MeasuringUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Demo units through the bound SensorService, as MeasureActivity uses them: connecting,
 * calibration data, battery, and the roll/detector stream that follows the demo events.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorServiceDemoTest {

    /**
     * Proxy obtained in onServiceConnected; null until the main looper has been idled in
     * bindService.
     */
    private ISensorService mService;
    /**
     * Looper of the service's SensorServiceBinder thread; work queued on it runs only when run
     * idles it.
     */
    private Looper mServiceLooper;

    /**
     * Every connection state in arrival order, so the first and last entries can be checked.
     */
    private final List<SensorState> mStates = new ArrayList<>();
    /**
     * Keyed by unit kind, so a later calibration report for the same kind replaces the earlier
     * one; the battery map below works the same way.
     */
    private final Map<DeviceType, MeasuringUnit> mCalibrated = new ConcurrentHashMap<>();
    private final Map<DeviceType, Integer> mBattery = new ConcurrentHashMap<>();
    /**
     * Raw x, y, z accelerometer vectors of the movable unit, one per callback, newest last.
     */
    private final List<double[]> mMovableRoll = new ArrayList<>();
    /**
     * y1 and y2 of the movable unit's detector; stationary values and the amplification are
     * dropped.
     */
    private final List<double[]> mMovableDetector = new ArrayList<>();

    private final IConnectionListener.Stub mConnection = new IConnectionListener.Stub() {
        @Override public void onConnectionStatus(SensorState state) { mStates.add(state); }
        @Override public void onNewDevice(MeasuringUnit unit) { }
        @Override public void onCalibrationData(DeviceType type, MeasuringUnit unit) { mCalibrated.put(type, unit); }
        @Override public void onSelectedDevices(MeasuringUnit stationary, MeasuringUnit movable) { }
    };
    private final IBatteryListener.Stub mBatteryListener = new IBatteryListener.Stub() {
        @Override public void onBatteryLevel(DeviceType type, int level) { mBattery.put(type, level); }
        @Override public void onChargingStatus(DeviceType type, boolean isCharging) { }
    };
    /**
     * Registered only for MOVABLE, so it sees only that unit's values.
     */
    private final IAccelerometerListener.Stub mMovableAccelerometer = new IAccelerometerListener.Stub() {
        @Override public void onAccelerometerValue(double x, double y, double z) { mMovableRoll.add(new double[]{x, y, z}); }
    };
    private final IPhotoDiodeListener.Stub mPhotoDiode = new IPhotoDiodeListener.Stub() {
        @Override public void onPhotoDiodeValue(DeviceType type, double y1, double y2, double amplification) {
            if (type == DeviceType.MOVABLE) {
                mMovableDetector.add(new double[]{y1, y2});
            }
        }
    };

    @Before
    public void bindService() {
        Application app = RuntimeEnvironment.getApplication();
        // Created directly and registered for binding, so the bindService call below connects to
        // this instance.
        SensorService service = Robolectric.buildService(SensorService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SensorService.class), service.onBind(null));
        // The connection callback is not run inside bindService, which is why the main looper is
        // idled before mService is checked.
        app.bindService(new Intent(app, SensorService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = ISensorService.Stub.asInterface(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        // Found by thread name after the service is created; if several threads match, the last
        // one wins.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("SensorServiceBinder".equals(looper.getThread().getName())) {
                mServiceLooper = looper;
            }
        }
        // Both must be set before any test uses them.
        assertNotNull(mService);
        assertNotNull(mServiceLooper);
    }

    /**
     * Lets the service's thread run for the given time. The handler's timers follow the paused
     * clock and the demo states interpolate over the wall clock, so both advance.
     */
    private void run(long millis) throws InterruptedException {
        // run(1000) makes 50 steps of 20 ms. Only the service looper is idled, since the stubs
        // record values on whatever thread calls them.
        for (long t = 0; t < millis; t += 20) {
            Thread.sleep(20);
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            shadowOf(mServiceLooper).idle();
        }
    }

    @Test
    public void demoUnitsConnectAndStreamValuesThatFollowTheDemoEvents() throws Exception {
        // Listeners are registered before connect, so the IDLE state comes first and no early
        // values are missed.
        mService.registerConnectionListener(mConnection);
        mService.registerBatteryListener(mBatteryListener);
        mService.registerAccelerometerListener(DeviceType.MOVABLE, mMovableAccelerometer);
        mService.registerPhotoDiodeListener(mPhotoDiode);

        // As MeasureActivity creates them in demo mode
        Demo stationary = new Demo(DeviceType.STATIONARY);
        stationary.setSerialNo("Demo 1");
        Demo movable = new Demo(DeviceType.MOVABLE);
        movable.setSerialNo("Demo 2");
        // Movable unit first, then stationary.
        mService.connect(movable, stationary);
        // One second lets the connection finish and the first demo state start streaming.
        run(1000);

        // IDLE on registering, then CONNECTING and CONNECTED
        assertEquals(SensorState.IDLE, mStates.get(0));
        assertTrue(mStates.contains(SensorState.CONNECTING));
        assertEquals(SensorState.CONNECTED, mStates.get(mStates.size() - 1));
        // The units passed to onCalibrationData now hold calibration data.
        assertTrue(mCalibrated.get(DeviceType.MOVABLE).hasCalibrationData());
        assertTrue(mCalibrated.get(DeviceType.STATIONARY).hasCalibrationData());
        // Each Demo unit reports a battery level of 50.
        assertEquals(Integer.valueOf(50), mBattery.get(DeviceType.MOVABLE));
        assertEquals(Integer.valueOf(50), mBattery.get(DeviceType.STATIONARY));

        // The first demo state holds the units at 12 o'clock while the detector values come up
        assertTrue(mMovableRoll.size() > 3);
        double[] atTwelve = mMovableRoll.get(mMovableRoll.size() - 1);
        assertEquals(0.0, atTwelve[0], 1e-6);       // x = -cos(-pi/2)
        assertEquals(1.0, atTwelve[1], 1e-6);       // y = -sin(-pi/2)
        double y1 = mMovableDetector.get(mMovableDetector.size() - 1)[0];
        assertTrue("detector rising towards 33520: " + y1, y1 > 0 && y1 < 33520);

        // 9 o'clock found (event 2): the movable unit turns to angle 0 within 2 s
        mService.onDemoEvent(SensorService.DEMO_REQUEST_9_O_CLOCK_FOUND);
        // Count taken at the event, so the next assert checks that values arrived after it.
        int before = mMovableRoll.size();
        // After 1 s the unit is mid-turn; after 2.3 s in total, the 2 s turn has ended at angle 0.
        run(1000);
        double[] halfway = mMovableRoll.get(mMovableRoll.size() - 1);
        run(1300);
        double[] atNine = mMovableRoll.get(mMovableRoll.size() - 1);
        assertTrue(mMovableRoll.size() > before + 10);
        // Halfway, x differs by more than 0.05 both from 0 at twelve and from -1 at nine, so the
        // turn is interpolated rather than a jump.
        assertNotEquals(atTwelve[0], halfway[0], 0.05);
        assertNotEquals(atNine[0], halfway[0], 0.05);
        assertEquals(-1.0, atNine[0], 1e-6);        // x = -cos(0)
        assertEquals(0.0, atNine[1], 1e-6);
        // The detector value at 9 o'clock must be within 1 of 32345.
        assertEquals(32345, mMovableDetector.get(mMovableDetector.size() - 1)[0], 1.0);

        // Disconnect (event 0) goes back to idle and the stream stops
        mService.onDemoEvent(SensorService.DEMO_REQUEST_IDLE);
        // 100 ms lets the stop take effect before counting; then 300 ms more must bring no new
        // vectors.
        run(100);
        int stopped = mMovableRoll.size();
        run(300);
        assertEquals(SensorState.IDLE, mStates.get(mStates.size() - 1));
        assertEquals(stopped, mMovableRoll.size());
    }
}
