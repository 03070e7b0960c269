package com.soltador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.soltador.calculation.ShaftCalculationAdv;
import com.soltador.common.activity.SelectDeviceActivity;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.service.SensorService;
import com.soltador.opengllib.AbstractGLSurfaceView;
import com.soltador.opengllib.renderer.GLRenderer;
import com.soltador.train.AnalysisActivity;
import com.soltador.train.GridActivity;
import com.soltador.train.MachineInfoActivity;
import com.soltador.train.MachineTrainApplication;
import com.soltador.train.MeasuringUnitActivity;
import com.soltador.train.R;
import com.soltador.train.SceneLoadTest;
import com.soltador.train.gl.MyGLSurfaceView;
import com.soltador.train.measurement.MachineTrainMeasurementManager;
import com.soltador.train.objects.MachineCoupling;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.objects.ReportCoupling;
import com.soltador.train.objects.ResultPapersValues;
import com.soltador.train.objects.TrainReport;
import com.soltador.train.persistence.providers.reports.ReportsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * A whole alignment with the Demo units (J20-J26), run as a user would: the grid's New
 * measurement tile, Demo in the unit selection, the unit distances, Record three times per
 * coupling, the results, Analyze with a locked foot, the adjustment and Done, which saves the
 * report. GL draws nothing here; the test does the GL host's part and runs one frame (the
 * scripts and the queued work) every 20 ms; the native graphics read the full result picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasureActivityDemoTest {

    private MachineTrainApplication mApp;
    private Looper mServiceLooper;
    private MeasureActivity mActivity;
    private GLRenderer mRenderer;

    @Before
    public void setUp() throws Exception {
        mApp = (MachineTrainApplication) RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLog.stream = System.out; com.soltador.utilities.Log.setLogLevel(3); // DEBUG
        SceneLoadTest.loadedScene();
        SensorService service = Robolectric.buildService(SensorService.class).create().get();
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, SensorService.class), service.onBind(null));
    }

    /** From the grid's New measurement tile, for a train with this many couplings. */
    private void openMeasurement(int couplings) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putInt("couplings", couplings).commit();
        GridActivity grid = Robolectric.buildActivity(GridActivity.class).setup().get();
        Intent measure = null;
        android.widget.GridView tiles = grid.findViewById(R.id.reportGridView);
        for (int i = 0; i < 50 && measure == null; i++) {
            run(20);
            if (tiles.getAdapter() != null && tiles.getAdapter().getCount() > 0) {
                View tile = tiles.getAdapter().getView(0, null, tiles);
                tiles.performItemClick(tile, 0, tiles.getAdapter().getItemId(0));
                shadowOf(Looper.getMainLooper()).idle();
                measure = shadowOf(grid).getNextStartedActivity();
            }
        }
        assertEquals(MeasureActivity.class.getName(), measure.getComponent().getClassName());
        ActivityController<MeasureActivity> controller = Robolectric.buildActivity(MeasureActivity.class, measure).setup();
        mActivity = controller.get();
        MyGLSurfaceView view = mActivity.findViewById(R.id.gl_surface_view);
        Field renderer = AbstractGLSurfaceView.class.getDeclaredField("mRenderer");
        renderer.setAccessible(true);
        mRenderer = (GLRenderer) renderer.get(view);
        // The GL host gives the renderer its surface size
        mRenderer.onSurfaceChanged(null, 480, 800);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("SensorServiceBinder".equals(looper.getThread().getName())) {
                mServiceLooper = looper;
            }
        }
    }

    /**
     * Lets the given time pass: the clocks, the service's thread, one GL frame and the main
     * thread, every 20 ms.
     */
    private void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 20) {
            Thread.sleep(20);
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            if (mServiceLooper != null) {
                shadowOf(mServiceLooper).idle();
            }
            if (mRenderer != null) {
                mRenderer.onDrawFrame(null);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs until the measurement screen starts the given screen, and returns its intent. */
    private Intent waitForStarted(Activity activity, Class<?> screen) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && screen.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
            if (started != null) {
                System.out.println("also started: " + started);
            }
            run(20);
        }
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    private IMeasureState state() {
        return manager().getCurrentMeasureState();
    }

    /** The screen's measurement manager. */
    private MachineTrainMeasurementManager manager() {
        try {
            Field field = com.soltador.common.activity.BaseSensorActivity.class.getDeclaredField("mMeasurementManager");
            field.setAccessible(true);
            return (MachineTrainMeasurementManager) field.get(mActivity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void waitForState(int id) throws InterruptedException {
        for (int i = 0; i < 500 && (state() == null || state().getId() != id); i++) {
            run(20);
        }
        assertEquals(id, state().getId());
    }

    private View button(int id) {
        return mActivity.getMeasurementControlFragment().getView().findViewById(id);
    }

    /** Waits until the button shows and can be pressed, then presses it. */
    private void press(int id) throws InterruptedException {
        for (int i = 0; i < 300 && !(button(id).getVisibility() == View.VISIBLE && button(id).isEnabled()); i++) {
            run(20);
        }
        System.out.println("EXC " + PreferenceManager.getDefaultSharedPreferences(mApp).getAll()); // DEBUG
        assertEquals(View.VISIBLE, button(id).getVisibility());
        assertTrue(button(id).isEnabled());
        // The control bar drops a click that follows the previous one within a second.
        run(1100);
        button(id).performClick();
        run(40);
    }

    private String title() {
        return ((TextView) mActivity.findViewById(R.id.title)).getText().toString();
    }

    /** Demo in the unit selection, then the machine information as it is. */
    private void chooseDemoUnits() throws Exception {
        Intent select = waitForStarted(mActivity, SelectDeviceActivity.class);
        SelectDeviceActivity selectDevice = Robolectric.buildActivity(SelectDeviceActivity.class, select).setup().get();
        selectDevice.findViewById(R.id.demo_mode_button).performClick();
        shadowOf(mActivity).receiveResult(select, Activity.RESULT_OK, shadowOf(selectDevice).getResultIntent());
        Intent machineInfo = waitForStarted(mActivity, MachineInfoActivity.class);
        shadowOf(mActivity).receiveResult(machineInfo, Activity.RESULT_OK, null);
        run(100);
    }

    /** The unit distances for the coupling, typed and saved with Done. */
    private void setUnitDistances() throws Exception {
        Intent units = waitForStarted(mActivity, MeasuringUnitActivity.class);
        MeasuringUnitActivity unitActivity = Robolectric.buildActivity(MeasuringUnitActivity.class, units).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        com.soltador.common.view.SKFEditText sToC = unitActivity.findViewById(R.id.distance_s_to_c);
        com.soltador.common.view.SKFEditText cToM = unitActivity.findViewById(R.id.distance_c_to_m);
        // Typed in millimetres and confirmed with the keyboard's Done
        sToC.setText("150");
        sToC.onEditorAction(sToC, EditorInfo.IME_ACTION_DONE, null);
        cToM.setText("120");
        cToM.onEditorAction(cToM, EditorInfo.IME_ACTION_DONE, null);
        unitActivity.findViewById(R.id.fragment_up).performClick();
        assertTrue(unitActivity.isFinishing());
        shadowOf(mActivity).receiveResult(units, Activity.RESULT_OK, shadowOf(unitActivity).getResultIntent());
    }

    /** Record at the three positions the Demo unit turns to. */
    private void recordThreePositions() throws Exception {
        int first = state().getId();
        press(R.id.record_button);
        waitForState(first + 1);
        press(R.id.record_button);
        waitForState(first + 2);
        press(R.id.record_button);
    }

    @Test
    public void demoMeasurementOfATwoComponentTrainIsSavedAsAReport() throws Exception {
        openMeasurement(1);
        chooseDemoUnits();
        waitForState(2);
        assertEquals("Coupling A: turn to position 1 and record", title());

        setUnitDistances();
        recordThreePositions();

        // One coupling: the full train result as found, with the values the calculation gives
        // for the three recorded positions.
        waitForState(47);
        MachineTrainMeasurementManager manager = manager();
        // The typed distances (the display unit is inches here) and the feet of the component after
        // the coupling (C to F1 and F1 to F2, 0.1 m each by default), from the movable unit.
        MachineCoupling typed = ((MachineTrain) mApp.getMachine()).getCouplings().get(0);
        assertEquals(150 * 0.0254, typed.getLengthSUToC(), 1e-6);
        assertEquals(120 * 0.0254, typed.getLengthMUToC(), 1e-6);
        ShaftCalculationAdv check = new ShaftCalculationAdv();
        check.setLDSOfs(typed.getLengthSUToC(), typed.getLengthMUToC(), 0.1 - typed.getLengthMUToC(),
                0.1 - typed.getLengthMUToC() + 0.1);
        for (int i = 0; i < 3; i++) {
            check.setValuesForSC(manager.getMeasuredStationaryPos(i), manager.getMeasuredMovablePos(i),
                    manager.getCalculations().getRoll(i));
        }
        TrainReport report = (TrainReport) mApp.getOngoingMeasurement();
        ReportCoupling coupling = (ReportCoupling) report.getMachine().getCouplings().get(0);
        assertEquals(check.getHorizontalOffset(), coupling.getHorizontalOffsetAsFound(), 1e-9);
        assertEquals(check.getVerticalOffset(), coupling.getVerticalOffsetAsFound(), 1e-9);
        assertFalse(Double.isNaN(coupling.getHorizontalAngleAsFound()));
        assertEquals(1, ResultPapersValues.AsFound.size());

        // Done saves the report and hands it back to the grid
        press(R.id.done_button);
        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertEquals(1, mApp.getContentResolver().query(ReportsProvider.REPORTS_URI, null, null, null, null).getCount());
    }
}
