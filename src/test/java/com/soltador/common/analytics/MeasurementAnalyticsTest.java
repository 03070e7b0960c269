package com.soltador.common.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.soltador.activity.MeasureActivity;
import com.soltador.common.service.SensorService;
import com.soltador.train.MachineTrainApplication;
import com.soltador.train.SceneLoadTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J51: the measurement's analytics counters and timers in preferences. Starting a new measurement
 * on the measurement screen opens the session; the adjustment states and the saved reports then
 * call the measurement API as MeasureActivity does (onNewMeasurementState, insertNewReport).
 */
@RunWith(RobolectricTestRunner.class)
public class MeasurementAnalyticsTest {

    @Test
    public void countersChangeAsAMeasurementIsStartedAdjustedAndSaved() throws Exception {
        MachineTrainApplication app = (MachineTrainApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Left from an earlier session
        prefs.edit().putInt("AsFoundCountKey", 4).putInt("AsCorrectedCountKey", 2).commit();

        SceneLoadTest.loadedScene();
        SensorService service = Robolectric.buildService(SensorService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SensorService.class), service.onBind(null));
        Robolectric.buildActivity(MeasureActivity.class, new Intent(app, MeasureActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // A new measurement: the session starts over
        assertTrue(prefs.getLong("MeasurementStartTimeKey", 0) > 0);
        assertEquals(0, prefs.getInt("AsFoundCountKey", -1));
        assertEquals(0, prefs.getInt("AsCorrectedCountKey", -1));
        assertFalse(prefs.getBoolean("UsedHardwareKey", true));

        MeasurementApi api = app.getAnalyticsHelper().getMeasurementApi();
        // A second start within the same session is not counted
        assertFalse(api.sendStart(null, com.google.firebase.analytics.FirebaseAnalytics.getInstance(app), new android.os.Bundle()));

        // The timers run on the wall clock: as found 0.3 s after the start
        Thread.sleep(300);
        api.sendCreatedReport(MeasurementApi.MeasurementType.AS_FOUND, null, true);
        assertEquals(1, prefs.getInt("AsFoundCountKey", 0));
        assertTrue(prefs.getLong("AsFoundTimeKey", 0) >= 300);

        // Vertical adjustment for 0.2 s, then horizontal, then as corrected 0.1 s after it
        api.sendStartedAdjustment(MeasurementApi.AdjustmentType.VERTICAL, null);
        Thread.sleep(200);
        api.sendStartedAdjustment(MeasurementApi.AdjustmentType.HORIZONTAL, null);
        long vertical = prefs.getLong("VerticalAdjustTimeKey", 0);
        assertTrue(vertical >= 200 && vertical < 5000);
        api.sendFinishedAdjustment(MeasurementApi.AdjustmentType.HORIZONTAL, null);
        Thread.sleep(100);
        api.sendCreatedReport(MeasurementApi.MeasurementType.AS_CORRECTED, null, true);
        assertEquals(1, prefs.getInt("AsCorrectedCountKey", 0));
        long corrected = prefs.getLong("AsCorrectedTimeKey", 0);
        assertTrue(corrected >= 100 && corrected < 5000);

        // A second as-corrected report 0.5 s later adds only the time since the first one
        Thread.sleep(500);
        api.sendCreatedReport(MeasurementApi.MeasurementType.AS_CORRECTED, null, true);
        long added = prefs.getLong("AsCorrectedTimeKey", 0) - corrected;
        assertTrue(added >= 500 && added < 500 + corrected);
    }
}
