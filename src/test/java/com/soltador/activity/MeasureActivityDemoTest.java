package com.soltador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.soltador.calculation.ShaftCalculationAdv;
import com.soltador.common.activity.BaseSensorActivity;
import com.soltador.common.activity.SelectDeviceActivity;
import com.soltador.common.fragment.sensorstatus.AbstractSensorStatusFragment;
import com.soltador.common.service.DeviceType;
import com.soltador.math.FloatMath;
import com.soltador.common.measurement.state.BaseStateMachine;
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
import java.util.List;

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
        for (int i = 0; i < 250 && measure == null; i++) {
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
        assertEquals(View.VISIBLE, button(id).getVisibility());
        assertTrue(button(id).isEnabled());
        // The control bar drops a click that follows the previous one within a second.
        run(1100);
        button(id).performClick();
        run(40);
    }

    private int savedReports() {
        try (android.database.Cursor reports = mApp.getContentResolver().query(ReportsProvider.REPORTS_URI, null, null, null, null)) {
            return reports.getCount();
        }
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

    /** Record once the Demo units have turned to the position; returns the state after it. */
    private IMeasureState record() throws Exception {
        IMeasureState before = state();
        for (int i = 0; i < 600 && !(mActivity.getMeasurementControlFragment().isAngleExcellentMovable()
                && mActivity.getMeasurementControlFragment().isAngleExcellentStationary()
                && button(R.id.record_button).isEnabled()); i++) {
            handleMeasuringUnits();
        }
        press(R.id.record_button);
        for (int i = 0; i < 200 && state() == before; i++) {
            run(20);
        }
        return state();
    }

    /** Record at the three positions the Demo unit turns to. */
    private void recordThreePositions() throws Exception {
        int first = state().getId();
        assertEquals(first + 1, record().getId());
        assertEquals(first + 2, record().getId());
        record();
    }

    @Test
    public void demoMeasurementOfATwoComponentTrainIsSavedAsAReport() throws Exception {
        openMeasurement(1);
        chooseDemoUnits();
        waitForState(BaseStateMachine.STATE_MEASURE_1_FOUND_ID);
        assertEquals("Coupling A: turn to position 1 and record", title());

        setUnitDistances();
        recordThreePositions();

        // One coupling: the full train result as found, with the values the calculation gives
        // for the three recorded positions.
        waitForState(BaseStateMachine.STATE_FULL_RESULT_FOUND_ID);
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
        assertEquals(1, savedReports());
    }

    @Test
    public void threeComponentTrainIsMeasuredAnalysedAdjustedAndRemeasured() throws Exception {
        openMeasurement(2);
        chooseDemoUnits();
        waitForState(BaseStateMachine.STATE_MEASURE_1_FOUND_ID);

        // Coupling A, then Next coupling: B with its own unit distances
        setUnitDistances();
        recordThreePositions();
        waitForState(BaseStateMachine.STATE_RESULT_AS_FOUND_ID);
        assertEquals("Coupling A: result as found", title());
        press(R.id.coupling_button);
        waitForState(BaseStateMachine.STATE_MEASURE_1_FOUND_ID);
        assertEquals(1, manager().getCurrentCoupling());
        setUnitDistances();
        recordThreePositions();
        waitForState(BaseStateMachine.STATE_RESULT_AS_FOUND_ID);
        assertEquals("Coupling B: result as found", title());
        press(R.id.result_button);
        waitForState(BaseStateMachine.STATE_FULL_RESULT_FOUND_ID);

        // Analyze: lock the first foot of component 3 instead; the choice comes back into the
        // train calculation and the adjustment starts
        press(R.id.analyze_button);
        Intent analysis = waitForStarted(mActivity, AnalysisActivity.class);
        AnalysisActivity analysisActivity = Robolectric.buildActivity(AnalysisActivity.class, analysis).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View lock = lockButton(analysisActivity, 3, R.id.foot_1);
        // The feet values and their lock buttons get room beside the V/H keys
        assertTrue(lock.getWidth() > 0 && ((View) lock.getParent()).findViewById(R.id.vertical).getWidth() > 0);
        lock.performClick();
        analysisActivity.findViewById(R.id.adjustment_button).performClick();
        Intent lockedFeet = shadowOf(analysisActivity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(analysisActivity).getResultCode());
        shadowOf(mActivity).receiveResult(analysis, Activity.RESULT_OK, lockedFeet);
        assertEquals(lockedFeet.getIntExtra(AnalysisActivity.EXTRA_LOCKED_FOOT_ONE, -9),
                manager().getTrainCalculation().getLockedFoot1());
        assertEquals(lockedFeet.getIntExtra(AnalysisActivity.EXTRA_LOCKED_FOOT_TWO, -9),
                manager().getTrainCalculation().getLockedFoot2());

        // Adjust: shims, then horizontal with live values, motor by motor (recording where the
        // manager asks for it), until Remeasure is offered
        for (int step = 0; step < 40 && state().getId() != BaseStateMachine.STATE_REMEASURE; step++) {
            handleMeasuringUnits();
            int id = state().getId();
            if (id == BaseStateMachine.STATE_ALIGN_HORIZONTAL) {
                double before = manager().getCalculations().getHorizontalOffsetLive();
                run(3000);
                assertFalse(Double.isNaN(manager().getCalculations().getHorizontalOffsetLive()));
                assertTrue(before != manager().getCalculations().getHorizontalOffsetLive());
                press(R.id.adjustment_done_button);
            } else if (id == BaseStateMachine.STATE_ALIGN_SHIM || id == BaseStateMachine.STATE_ALIGN_VERTICAL) {
                press(R.id.adjustment_done_button);
            } else if (id >= 2 && id <= 7) {
                record();
            } else {
                run(100);
            }
        }
        waitForState(BaseStateMachine.STATE_REMEASURE);

        // Remeasure both couplings: the result as corrected, then the full result and Done
        press(R.id.remeasure_button);
        // The remeasurement starts three seconds after the tap
        run(3000);
        for (int step = 0; step < 20 && state().getId() != BaseStateMachine.STATE_FULL_RESULT_CORRECTED_ID; step++) {
            handleMeasuringUnits();
            int id = state().getId();
            if (id >= 2 && id <= 7) {
                record();
            } else if (id == BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID) {
                assertTrue(title().endsWith("result as corrected"));
                press(manager().getCurrentCoupling() == 1 ? R.id.result_button : R.id.coupling_button);
            } else {
                run(100);
            }
        }
        waitForState(BaseStateMachine.STATE_FULL_RESULT_CORRECTED_ID);
        press(R.id.done_button);
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        TrainReport saved = (TrainReport) BaseSensorActivity.getReportFromBundle(shadowOf(mActivity).getResultIntent());
        assertEquals(2, saved.getMachine().getCouplings().size());
        assertFalse(Double.isNaN(((ReportCoupling) saved.getMachine().getCouplings().get(1)).getHorizontalOffsetAsCorrected()));
    }

    @Test
    public void withoutUnitsTheSensorStatusShowsAndRecordSavesNothing() throws Exception {
        openMeasurement(1);
        Intent select = waitForStarted(mActivity, SelectDeviceActivity.class);
        shadowOf(mActivity).receiveResult(select, Activity.RESULT_CANCELED, null);
        Intent machineInfo = waitForStarted(mActivity, MachineInfoActivity.class);
        shadowOf(mActivity).receiveResult(machineInfo, Activity.RESULT_OK, null);
        run(300);

        assertTrue(mActivity.getSupportFragmentManager()
                .findFragmentByTag(AbstractSensorStatusFragment.TAG).isAdded());
        waitForState(BaseStateMachine.STATE_MEASURE_1_FOUND_ID);
        IMeasureState position1 = state();
        // Record stays disabled: a tap on it records nothing
        View record = button(R.id.record_button);
        assertFalse(record.isEnabled());
        long now = android.os.SystemClock.uptimeMillis();
        record.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        record.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        run(1500);
        assertEquals(BaseStateMachine.STATE_MEASURE_1_FOUND_ID, state().getId());
        assertEquals(0, manager().getCalculations().getMeasureState());
        assertTrue(position1 == state());
    }

    @Test
    public void backKeepsTheMeasurementAndPublishesTheResumeShortcut() throws Exception {
        openMeasurement(1);
        chooseDemoUnits();
        waitForState(BaseStateMachine.STATE_MEASURE_1_FOUND_ID);
        TrainReport ongoing = (TrainReport) mApp.getOngoingMeasurement();

        mActivity.onBackPressed();
        run(200);

        // The measurement stays ongoing, unsaved, for the grid's resume shortcut
        assertTrue(ongoing == mApp.getOngoingMeasurement());
        assertEquals(0, savedReports());
        List<ShortcutInfo> shortcuts = mApp.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals("resume", shortcuts.get(0).getId());
    }

    @Test
    public void fixedPositionsToggleTurnsTheUnitsBetweenNineAndThreeOClock() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("fixed_positions", true).commit();
        openMeasurement(1);
        chooseDemoUnits();
        waitForState(BaseStateMachine.STATE_MEASURE_1_FOUND_ID);
        setUnitDistances();
        assertEquals(FloatMath.HALF_PI, state().getTargetRoll(), 1e-6);

        press(R.id.toggle_9_3_button);
        assertEquals(-FloatMath.HALF_PI, state().getTargetRoll(), 1e-6);
        run(3000);
        // The arms are shown turned to 3 o'clock, the Demo unit has turned there too, and that
        // roll is the one recorded
        assertEquals(-FloatMath.HALF_PI, manager().getDeviceRotationHelper(DeviceType.MOVABLE).getFakeRoll(), 1e-3);
        assertEquals(-FloatMath.HALF_PI, manager().getDeviceRotationHelper(DeviceType.MOVABLE).getMeasuredRoll(), 0.05);
        assertEquals(BaseStateMachine.STATE_MEASURE_2_FOUND_ID, record().getId());
        assertEquals(-FloatMath.HALF_PI, manager().getCalculations().getRoll(0), 1e-3);
        // The third position is the other side, 9 o'clock, and coupling A has a result
        assertEquals(BaseStateMachine.STATE_MEASURE_3_FOUND_ID, record().getId());
        assertEquals(FloatMath.HALF_PI, state().getTargetRoll(), 1e-6);
        record();
        assertEquals(FloatMath.HALF_PI, manager().getCalculations().getRoll(2), 1e-3);
        waitForState(BaseStateMachine.STATE_FULL_RESULT_FOUND_ID);
        ReportCoupling coupling = (ReportCoupling) ((TrainReport) mApp.getOngoingMeasurement()).getMachine().getCouplings().get(0);
        assertFalse(Double.isNaN(coupling.getHorizontalOffsetAsFound()));
        assertFalse(Double.isNaN(coupling.getVerticalOffsetAsFound()));
    }

    /** The lock button of a foot (R.id.foot_1 or foot_2) of the numbered component. */
    private static View lockButton(AnalysisActivity activity, int component, int foot) {
        android.view.ViewGroup row = ((android.view.ViewGroup) activity.getSupportFragmentManager()
                .findFragmentByTag(com.soltador.train.fragment.AnalysisFragment.class.getSimpleName())
                .getView().findViewById(R.id.container));
        // Components and couplings alternate: component n is child 2 (n - 1)
        return row.getChildAt(2 * (component - 1)).findViewById(foot).findViewById(R.id.lock);
    }

    /** Sets the unit distances if the screen asks for them. */
    private void handleMeasuringUnits() throws Exception {
        run(20);
        Intent started = shadowOf(mActivity).peekNextStartedActivity();
        if (started != null && started.getComponent() != null
                && MeasuringUnitActivity.class.getName().equals(started.getComponent().getClassName())) {
            setUnitDistances();
        }
    }
}
