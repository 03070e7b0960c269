/*
 * Runs the screen that takes a multi-coupling shaft-alignment measurement from two sensor units,
 * one stationary and one movable, and turns its results into a stored report. onCreate builds a
 * MachineTrainMeasurementManager, sizes per-coupling and per-motor value arrays from the train's
 * coupling count, and wires the manager's rotation and distance helpers and its state machine to
 * the control fragment, the GL view and the shaft warning. State changes arrive in
 * onNewMeasurementState and values in onValue; these write as-found or as-corrected figures into
 * the ongoing TrainReport's couplings, redraw result papers and feed the GL scene. Device
 * selection, machine info, measuring units and analysis run as sub-activities whose results return
 * through onActivityResult. storeSavedState and setMeasurementsFromBundle save and replay the
 * session, and the replay waits until the GL view has processed its queue.
 */
package com.soltador.activity;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.soltador.GlobalValues;
import com.soltador.calculation.TrainCalculation;
import com.soltador.common.activity.BaseSensorActivity;
import com.soltador.common.activity.SelectDeviceActivity;
import com.soltador.common.activity.ShowInfoActivity;
import com.soltador.common.analytics.MeasurementApi;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.fragment.sensorstatus.AbstractSensorStatusFragment;
import com.soltador.common.helper.FixedPositionsHelper;
import com.soltador.common.helper.MeasureActivityHelper;
import com.soltador.common.helper.MeasuringUnitManager;
import com.soltador.common.measurement.LaserMeasurementManager;
import com.soltador.common.measurement.fragment.AbstractMeasurementControlFragment;
import com.soltador.common.measurement.helper.DeviceDistanceHelper;
import com.soltador.common.measurement.helper.DeviceRotationHelper;
import com.soltador.common.measurement.listener.IShaftAlignmentCalculationsListener;
import com.soltador.common.measurement.state.AlignHorizontalState;
import com.soltador.common.measurement.state.AlignVerticalState;
import com.soltador.common.measurement.state.BaseState;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measurement.state.IStateMachine;
import com.soltador.common.measurement.state.NotMeasuringState;
import com.soltador.common.measuringunit.Demo;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.DeviceType;
import com.soltador.objects.Machine;
import com.soltador.train.AnalysisActivity;
import com.soltador.train.MachineInfoActivity;
import com.soltador.train.MachineTrainApplication;
import com.soltador.train.MeasuringUnitActivity;
import com.soltador.train.R;
import com.soltador.train.fragment.SensorStatusFragment;
import com.soltador.train.gl.MyGLSurfaceView;
import com.soltador.train.helper.CouplingHelper;
import com.soltador.train.helper.FirebaseAnalyticsHelper;
import com.soltador.train.measurement.MachineTrainMeasurementManager;
import com.soltador.train.measurement.fragment.MeasurementControlFragment;
import com.soltador.train.measurement.state.FullResultCorrectedState;
import com.soltador.train.measurement.state.FullResultFoundState;
import com.soltador.train.measurement.state.MachineTrainBaseState;
import com.soltador.train.objects.MachineComponent;
import com.soltador.train.objects.MachineCoupling;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.objects.MachineTrainID;
import com.soltador.train.objects.MachineTrainMeasurementResult;
import com.soltador.train.objects.ReportComponent;
import com.soltador.train.objects.ReportCoupling;
import com.soltador.train.objects.ResultPaperObjects;
import com.soltador.train.objects.ResultPapersValues;
import com.soltador.train.objects.TrainReport;
import com.soltador.train.persistence.dao.MachineTrainDetailsDAO;
import com.soltador.train.persistence.helper.ReportDBHelper;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.Log;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The inherited mMeasurementManager is cast to MachineTrainMeasurementManager throughout, so it
 * must hold the instance created in onCreate before any listener method, lifecycle callback or
 * activity result runs. The implemented interfaces make this activity the receiver of calculated
 * values (onValue, onLiveValue), control-fragment button events and coupling or motor changes;
 * initializeListeners registers it for all of them.
 */
public class MeasureActivity extends BaseSensorActivity<MachineTrain, TrainReport> implements
        IShaftAlignmentCalculationsListener,
        ServiceConnection,
        MeasurementControlFragment.IFragmentListener,
        MachineTrainMeasurementManager.MachineTrainChangeListener {
    private static final String TAG = "MeasureActivity";

    /**
     * Short aliases for the two device roles; each register and unregister call pairs a role with
     * the helper of that same role, so the stationary accelerometer feeds only the stationary
     * rotation helper.
     */
    private static final DeviceType STATIONARY = DeviceType.STATIONARY;
    private static final DeviceType MOVABLE = DeviceType.MOVABLE;

    /**
     * Request codes for the sub-activities; onActivityResult dispatches on them and hands any
     * other code to the superclass, so they must stay distinct from each other.
     */
    private static final int ACTION_SELECT_DEVICES  = 1;
    private static final int ACTION_MACHINE_INFO    = 2;
    private static final int ACTION_MEASURING_UNITS = 3;
    private static final int ACTION_ANALYSIS        = 4;

    /**
     * Keys for the GL arrow state and colour; both are written only when an arrow state exists and
     * are read back during the delayed restore.
     */
    private static final String BUNDLE_LAST_ARROW_STATE = "Arrow_last_state";
    private static final String BUNDLE_LAST_ARROW_COLOR = "lastArrowColor";

    /**
     * Holds UIState.ordinal(), so the enum order is part of the saved format: reordering UIState
     * would reopen a different sub-screen after restore.
     */
    private static final String STATE_MEASURE_UI_STATE = "state_measure_ui_state";

    // Private string IDS
    private static final String STATE_GL_SCENE_TRANSFORM         = "state_gl_scene_transform";
    /**
     * Keys shared by storeSavedState and setMeasurementsFromBundle, so a key written in one must
     * be read under the same name in the other. The two angle keys carry the ratio arrays
     * (mHorizontalRatio, mVerticalRatio).
     */
    private static final String STATE_MEASURE_STATE              = "state_measure_state";
    private static final String STATE_MEASURE_HORIZONTAL_ANGLE   = "state_measure_horizontal_angle";
    private static final String STATE_MEASURE_HORIZONTAL_OFFSET  = "state_measure_horizontal_offset";
    private static final String STATE_MEASURE_VERTICAL_ANGLE     = "state_measure_vertical_angle";
    private static final String STATE_MEASURE_VERTICAL_OFFSET    = "state_measure_vertical_offset";
    private static final String STATE_MEASURE_IS_IN_DEMO         = "state_measure_is_in_demo";
    private static final String STATE_MEASURE_STATIONARY         = "stationary";
    private static final String STATE_MEASURE_MOVABLE            = "movable";
    private static final String STATE_MEASURE_FIRST_MEASUREMENT  = "state_first_measurement";

    /**
     * Delay used by showSelectDevices before it launches SelectDeviceActivity;
     * requestSelectHardware launches without it.
     */
    private static final long SELECT_DEVICE_ACTIVITY_DELAY = 800; // ms
    private MeasureActivityHelper mActivityHelper;
    private FirebaseAnalytics mFirebaseAnalytics;
    private FixedPositionsHelper mFixedPositionsHelper;
    /**
     * Renders the horizontal and vertical result bitmaps per coupling. Its data arrays are resized
     * with updateDataArrays each time the local value arrays are rebuilt, so both use the same
     * coupling count.
     */
    private ResultPapersManager mPaperUtil;
    /**
     * Last state delivered to onNewMeasurementState; null until the first state arrives.
     * onFullResultButton expects it to be set, and showMachineInfo passes false for its last
     * launch argument while it is null.
     */
    private IMeasureState mMeasureState;
    /**
     * mUseGap comes from the angular_error_gap preference and is copied onto the machine and each
     * result paper. mUsesFixedPositions can only become true when the uses_fixed_positions
     * resource is true and the fixed_positions preference is set; mFixedPositionsHelper is created
     * only in that case.
     */
    private boolean mUseGap,mUsesFixedPositions;
    private MyGLSurfaceView mMyGLSurfaceView;
    private View mView;
    /**
     * Created in onCreate as a MeasurementControlFragment and swapped into the measurement
     * container on each state change; several calls cast it back to that subclass.
     */
    private AbstractMeasurementControlFragment mMeasurementControlFragment;
    /**
     * Per-motor arrays with one slot more than there are couplings, indexed by the manager's
     * current motor. onValue stores the shim values negated.
     */
    private double[] mFrontFootShims, mBackFootShims    , mFrontFootMove, mBackFootMove;
    /**
     * Per-coupling arrays indexed by the manager's current coupling. Example: a train with 2
     * couplings gives length 2 here and length 3 for the motor arrays, so coupling indexes 0..1
     * and motor indexes 0..2 fit.
     */
    private double[] mHorizontalRatio, mHorizontalOffset , mVerticalRatio, mVerticalOffset;
    /**
     * Set true by processActionMachineInfo when the machine-info screen reports a changed gap
     * value or changed tolerances. ismUseGap returns it, and updateResultPapers captures a GL
     * image only while it is true.
     */
    private boolean isCouplingDiamterUpdated = false;


    /**
     * Records which sub-screen is open; saved as an ordinal so a restore can reopen it. The show
     * and request methods set it before launching, and each of the four result handlers sets it
     * back to MEASURING.
     */
    private UIState mUIState = UIState.MEASURING;
    /**
     * Created with the no-argument Handler constructor during activity construction, so posted
     * runnables run on the main thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Set when updateResultPapers sees STATE_NOT_MEASURING_ID. The next result-as-found or
     * result-as-corrected update consumes it and skips redrawing papers from the stored snapshot.
     */
    private boolean mMeasurementCompleted;

    public void setcouplingDiamter(boolean isDiamterUpdated){
        isCouplingDiamterUpdated = false;
    }

    /**
     * Ordinals are persisted under STATE_MEASURE_UI_STATE, so new constants belong at the end.
     */
    private enum UIState {
        MEASURING, SELECTDEVICE, MACHINEINFO, MEASURINGUNITS
    }

    /**
     * Consulted once in onCreate. When it holds a machine train, that train is used for the new
     * measurement and then cleared so it is not picked up again.
     */
    private MachineTrainID machineTrainID;
    /**
     * True while a screenshot Callable sits in the GL view's queue. onPause leaves the GL view
     * running in that window, and the Callable clears the flag once the capture has run.
     */
    private boolean mScreenshotPending = false;

    /**
     * Setup order matters. The measurement manager must exist before the fixed-positions helper
     * and initializeListeners, which read its helpers and state machine. The value arrays are
     * sized before any restore can call onValue. Restore from a bundle runs after the listeners
     * are attached, and decideUIState comes last so it sees the restored units and demo mode. A
     * train counts as new when there is no ongoing measurement or the grid shortcut asked for a
     * new alignment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate() " + savedInstanceState);
        // Created before any array sizing, because both branches below call updateDataArrays on
        // it.
        mPaperUtil = new ResultPapersManager(this);
        DeviceRotationHelper.setUseThirdStateException();

        setContentView(R.layout.activity_measure);

        // Keep the screen on while the activity is running
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setupToolbar(true);
        setToolbarTitle(getString(R.string.AppNamePrefixKey) + " - " + getString(R.string.AppNameSuffixKey));
        setToolbarSubTitle(null);

        // Create the helper that will perform most of the tasks related to this activity
        mActivityHelper = new MeasureActivityHelper(this);
        // Replaces the inherited measurement manager. Current motor 0 makes the first calculations
        // target motor slot 0.
        mMeasurementManager = new MachineTrainMeasurementManager(this);
        ((MachineTrainMeasurementManager) mMeasurementManager).setCurrentMotor(0);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        mUseGap = preferences.getBoolean("angular_error_gap", false);
        if(getResources().getBoolean(R.bool.uses_fixed_positions))
            mUsesFixedPositions=preferences.getBoolean("fixed_positions", false);

        // Check if we have a report in progress or if this is a new measurement
        TrainReport ongoingMeasurement = (TrainReport) getTksaApplication().getOngoingMeasurement();
        // Extras are used for restore only when there is no saved instance state.
        Bundle extras = getIntent().getExtras();
        boolean newMeasurement = ongoingMeasurement == null;

        Log.d(TAG,"New measurement "+newMeasurement);
        mMyGLSurfaceView = (MyGLSurfaceView) findViewById(R.id.gl_surface_view);
        machineTrainID = new MachineTrainID();

        // The shortcut flag is compared case-insensitively and reset right away, so one
        // NEW_ALIGNMENT_STATE request forces exactly one fresh measurement, even when a report is
        // ongoing.
        if(newMeasurement||GlobalValues.MACHINE_TRAIN_GRID_SHORTCUT_SELECTED_STATE.equalsIgnoreCase("NEW_ALIGNMENT_STATE")) {
            GlobalValues.MACHINE_TRAIN_GRID_SHORTCUT_SELECTED_STATE = "NOT_SELECTED_STATE";
            Log.d(TAG,"machine null");
            MachineTrain machine;
            // A freshly constructed MachineTrainID is checked here. With no train in it, the train
            // is built from preferences using the default coupling count resource, and the gap
            // preference is applied to it.
            if(machineTrainID.getMachineTrain()==null)
            {
                Log.d(TAG,"machineTrainID null ");
                machine=(MachineTrain) getTksaApplication().getMachine();
                machine = MachineTrain.fromPreferences(PreferenceManager.getDefaultSharedPreferences(this),
                        getResources().getInteger(R.integer.default_nbr_couplings));
                machine.usesGap(mUseGap);
            }
            else
            {
                Log.d(TAG,"machineTrainID not null");
                machine=machineTrainID.getMachineTrain();
                machineTrainID.setMachineTrain(null);

            }
            // The chosen train becomes the application's machine before the report is created, and
            // the soft-foot check flag starts false for each new measurement.
            getTksaApplication().setMachine(machine);

            machine.setSoftFootCheckPerformed(false);
            mMyGLSurfaceView.setShowMeasuringUnitSetter(true);
            ongoingMeasurement = (TrainReport) mActivityHelper.createReport(TrainReport.class);
            // Both the paper manager and the local arrays are sized by this train's coupling
            // count; onValue and updateResultPapers index them by coupling and motor.
            mPaperUtil.updateDataArrays(machine.getCouplings().size());
            initiateDataArrays(machine.getCouplings().size());
            // Forced true so the shortcut path behaves like a new measurement for the fragment,
            // the analytics reset and the UI decision below.
            newMeasurement = true;
        } else {
            Log.d(TAG,"New measurement else"+newMeasurement);
            SharedPreferences preferences1 = PreferenceManager.getDefaultSharedPreferences(MeasureActivity.this);
            mMyGLSurfaceView.setShowMeasuringUnitSetter(true);
            // Resuming an ongoing report: its info is refreshed, the gap preference is re-read
            // onto the current machine, and the arrays are sized from that machine's couplings.
            mActivityHelper.updateReportInfo(ongoingMeasurement);
            machineTrainID.setMachineTrain(null);
            getTksaApplication().getMachine().usesGap(preferences1.getBoolean("angular_error_gap", false));
            mPaperUtil.updateDataArrays(getMachineTrain().getCouplings().size());
            initiateDataArrays(getMachineTrain().getCouplings().size());
        }

        mView = findViewById(android.R.id.content);
        // The fragment receives the new-measurement flag; on a new measurement the record button
        // starts disabled.
        mMeasurementControlFragment = MeasurementControlFragment.newInstance(newMeasurement);
        mMeasurementControlFragment.addMeasureButtonListener(this);
        if(newMeasurement)
        {
            mMeasurementControlFragment.disableRecordButton();
            // The as-found and as-corrected paper lists are static and outlive this activity, so a
            // new measurement empties them before any coupling is stored.
            ResultPapersValues.AsFound.clear();
            ResultPapersValues.AsCorrected.clear();

            // NAN matches neither AS_FOUND nor AS_CORRECTED, so updateResultPapers takes its
            // single-coupling branch until a STATE_MEASURE_3 state stores a coupling.
            GlobalValues.CHECK_STATE="NAN";
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .edit().putInt("machine_id_from_list",123).commit();
        }
        // Load the correct OpenGLES Scene or a gray scene (dependent on mUIState attribute)
        mActivityHelper.loadGLScene(mMyGLSurfaceView);
        mActivityHelper.checkGLViewOnTop(mMyGLSurfaceView);
        // Listeners are wired after the GL scene is loaded and the fragment exists, since both are
        // registered as listeners.
        initializeListeners();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // A new measurement starts a new analytics session: its counters and timers in preferences.
        if (newMeasurement) {
            getAnalytics().getMeasurementApi().reset();
            getAnalytics().getMeasurementApi().sendStart(getUnitM(), mFirebaseAnalytics, new Bundle());
        }

        if(mUsesFixedPositions)
        {

            // Built only when fixed positions are enabled. It shares the GL view, control fragment
            // and measurement manager with this activity and has the train roll check turned on.
            mFixedPositionsHelper = new FixedPositionsHelper(mMyGLSurfaceView,
                    mMeasurementControlFragment, mMeasurementManager, this);
            mFixedPositionsHelper.setUseTrainRollCheck(true);
        }

        // Saved instance state wins over intent extras, and only one source is replayed. For a new
        // measurement the replay only reloads the measuring units.
        if (savedInstanceState != null)
        {
            setMeasurementsFromBundle(savedInstanceState, newMeasurement);
        }
        else if (extras != null)
        {
            setMeasurementsFromBundle(extras, newMeasurement);
        }

        // Runs through the GL queue, so the choice of which sub-screen to open waits until the GL
        // thread has handled earlier work.
        decideUIState(newMeasurement);
        // 0 is the value of RESULT_CANCELED.
        setResult(0);

        // The machine-info icon opens MachineInfoActivity directly; its result comes back as
        // ACTION_MACHINE_INFO.
        View machineInfoIcon = mView.findViewById(R.id.machine_info_icon);
        machineInfoIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showMachineInfo();
            }
        });
        ((TextView) machineInfoIcon).setTypeface(FontLoader.getTypeface(this, 2));

        if(getResources().getBoolean(R.bool.landscapeOnly))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        mActivityHelper.lockOrientation();

        // insertNewReport and updateOldReport persist through this helper, so it has to be set
        // before a report is saved.
        setReportDBHelper(new ReportDBHelper(new MachineTrainDetailsDAO(this)));
    }

    /**
     * Mirrors onPause: the GL view and the measurement manager are resumed together.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Log.v(TAG, "onResume()");
        resumeGL();
        mMeasurementManager.onResume();
    }

    /**
     * On each pause the filter length is re-applied from preferences to both the manager and the
     * fragment.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        Log.v(TAG, "onPause()");

        // Skipped while an exit screenshot is queued. Otherwise the capture could not run.
        if (!mScreenshotPending)
        {
            pauseGL();
        }

        mMeasurementManager.onPause();
        updateFilter();
    }
    /**
     * Back does not leave at once. A screenshot is queued on the GL thread, and only after it is
     * taken does the UI thread add the resume shortcut (API 25 and up), pause the GL view and run
     * the superclass back handling. Setting mScreenshotPending first keeps onPause from pausing GL
     * while the capture waits.
     */
    @Override
    public void onBackPressed() {
        Log.v(TAG, "onBackPressed()");

        // Take a screenshot before exiting and go back to main activity
        mScreenshotPending = true;

        mMyGLSurfaceView.enqueue(new Callable<Void>() {

            @Override
            public Void call() throws Exception
            {
                mActivityHelper.takeScreenshotOnExit();
                mScreenshotPending = false;

                runOnUiThread(new Runnable() {

                    @Override
                    public void run()
                    {
                        // add shortcut
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                            getTksaApplication().addResumeShortcut();
                        }
                        pauseGL();
                        MeasureActivity.super.onBackPressed();
                    }
                });

                return null;
            }
        });
    }




    /**
     * Stores a new report, sets its id from the insert, makes it the application's measurement and
     * sends analytics. A report without an as-corrected result is reported as AS_FOUND with the
     * as-found time and count. Otherwise it is reported as AS_CORRECTED, followed by a second
     * event with the vertical, horizontal and as-corrected adjustment times. Preference counters
     * and timers read as 0 when missing. A null report does nothing.
     */
    @Override
    protected void insertNewReport(final TrainReport report) {
        Log.d("TestInsert","insertNewReport()");
        if(report==null)
            return;
        report.setId(getReportDBHelper().insert(report));
        ((TksaApplication)getApplication()).setMeasurement(report);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The double negation reads as: no as-corrected result yet.
        if(!(report.getResultAsCorrected() != null))
        {
            // The tolerance check uses the manager's latest measurement result rather than values
            // stored in the report.
            @SuppressWarnings("unchecked")
            MachineTrainMeasurementResult oReport = (MachineTrainMeasurementResult) ((MachineTrainMeasurementManager)mMeasurementManager).getMeasurementResult();
            // A value counts as within tolerance only if its magnitude is strictly below the limit. With an
            // offset tolerance of 0.05, an offset of exactly 0.05 makes the whole check false. All
            // four values must pass.
            boolean valuesWithinTolerance = Math.abs(oReport.getHorizontalOffset()) < report.getMachine().getAcceptableOffsetTolerance() &&
                    Math.abs(oReport.getVerticalOffset()) < report.getMachine().getAcceptableOffsetTolerance() &&
                    Math.abs(oReport.getHorizontalAngle()) < report.getMachine().getAcceptableAngleTolerance() &&
                    Math.abs(oReport.getVerticalAngle()) <  report.getMachine().getAcceptableAngleTolerance();

            // Main API
            getAnalytics().getMeasurementApi().sendCreatedReport(MeasurementApi.MeasurementType.AS_FOUND, getUnitM(), valuesWithinTolerance);

            // Firebase API
            Bundle event = new Bundle();
            // Sent as the string true or false; it is true when real hardware, not demo units,
            // produced the values.
            event.putString(FirebaseAnalyticsHelper.USES_HARDWARE, "" + !isDemoMode()); // Boolean
            event.putBoolean("values_uses_tolerance", valuesWithinTolerance);
            event.putString(FirebaseAnalyticsHelper.MEASUREMENT_START_TIME, "" +
                    prefs.getLong("MeasurementStartTimeKey", 0));
            event.putString(FirebaseAnalyticsHelper.AS_FOUND_TIME, "" +
                    prefs.getLong("AsFoundTimeKey", 0));
            event.putString(FirebaseAnalyticsHelper.AS_FOUND_COUNT, "" +
                    prefs.getInt("AsFoundCountKey", 0));
            event.putString(FirebaseAnalyticsHelper.REPORT_DATE, "" + report.getDate());
            event.putString(FirebaseAnalyticsHelper.NUMBER_OF_COMPONENTS, "" +
                    report.getMachine().getComponents().size());

            mFirebaseAnalytics.logEvent(FirebaseAnalyticsHelper.REPORT_INFORMATION, event);

        }
        else {
            // As-corrected branch: the same strict tolerance rule applies, and REPORT_COUNT
            // carries the database id assigned above.
            @SuppressWarnings("unchecked")
            MachineTrainMeasurementResult oReport = (MachineTrainMeasurementResult) ((MachineTrainMeasurementManager)mMeasurementManager).getMeasurementResult();
            boolean valuesWithinTolerance = Math.abs(oReport.getHorizontalOffset())<report.getMachine().getAcceptableOffsetTolerance() &&
                    Math.abs(oReport.getVerticalOffset())<report.getMachine().getAcceptableOffsetTolerance() &&
                    Math.abs(oReport.getHorizontalAngle())<report.getMachine().getAcceptableAngleTolerance() &&
                    Math.abs(oReport.getVerticalAngle())<report.getMachine().getAcceptableAngleTolerance();

            // Main API
            getAnalytics().getMeasurementApi().sendCreatedReport(MeasurementApi.MeasurementType.AS_CORRECTED, getUnitM(), valuesWithinTolerance);

            // Firebase API
            Bundle event = new Bundle();
            event.putString(FirebaseAnalyticsHelper.MEASUREMENT_START_TIME, "" +
                    prefs.getLong("MeasurementStartTimeKey", 0));
            event.putString(FirebaseAnalyticsHelper.REPORT_COUNT, "" + report.getId());
            event.putString(FirebaseAnalyticsHelper.USES_HARDWARE, "" + !isDemoMode()); // Boolean
            event.putBoolean("values_uses_tolerance", valuesWithinTolerance);
            event.putString(FirebaseAnalyticsHelper.AS_CORRECTED_COUNT, "" + prefs.getInt("AsCorrectedCountKey", 0));
            event.putString(FirebaseAnalyticsHelper.REPORT_DATE, "" + report.getDate());
            event.putString(FirebaseAnalyticsHelper.NUMBER_OF_COMPONENTS, "" +
                    report.getMachine().getComponents().size());

            mFirebaseAnalytics.logEvent(FirebaseAnalyticsHelper.REPORT_INFORMATION, event);

            Bundle times = new Bundle();
            times.putString(FirebaseAnalyticsHelper.VERTICAL_ADJUSTMENT_TIME, "" +
                    prefs.getLong("VerticalAdjustTimeKey", 0));
            times.putString(FirebaseAnalyticsHelper.HORIZONTAL_ADJUSTMENT_TIME, "" +
                    prefs.getLong("HorizontalAdjustTimeKey", 0));
            times.putString(FirebaseAnalyticsHelper.AS_CORRECTED_TIME, "" +
                    prefs.getLong("AsCorrectedTimeKey", 0));

            mFirebaseAnalytics.logEvent(FirebaseAnalyticsHelper.ADJUSTMENT_INFORMATION, times);
        }
    }

    /**
     * Updates the existing report in the database on every call, but sends analytics only once an
     * as-corrected result exists. The report event on this path carries no component count.
     */
    @Override
    protected void updateOldReport(final TrainReport report)
    {
        getReportDBHelper().update(report);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Send the new information to the API.
        if (report.getResultAsCorrected() != null)
        {
            @SuppressWarnings("unchecked")
            MachineTrainMeasurementResult oReport = (MachineTrainMeasurementResult) ((MachineTrainMeasurementManager)mMeasurementManager).getMeasurementResult();
            boolean valuesWithinTolerance = Math.abs(oReport.getHorizontalOffset())<report.getMachine().getAcceptableOffsetTolerance() &&
                    Math.abs(oReport.getVerticalOffset())<report.getMachine().getAcceptableOffsetTolerance() &&
                    Math.abs(oReport.getHorizontalAngle())<report.getMachine().getAcceptableAngleTolerance() &&
                    Math.abs(oReport.getVerticalAngle())<report.getMachine().getAcceptableAngleTolerance();

            // Main API
            getAnalytics().getMeasurementApi().sendCreatedReport(MeasurementApi.MeasurementType.AS_CORRECTED, getUnitM(), valuesWithinTolerance);

            // Firebase API
            Bundle event = new Bundle();
            event.putString(FirebaseAnalyticsHelper.MEASUREMENT_START_TIME, "" +
                    prefs.getLong("MeasurementStartTimeKey", 0));
            event.putString(FirebaseAnalyticsHelper.REPORT_COUNT, "" + report.getId());
            event.putString(FirebaseAnalyticsHelper.USES_HARDWARE, "" + !isDemoMode()); // Boolean
            event.putBoolean("values_uses_tolerance", valuesWithinTolerance);
            event.putString(FirebaseAnalyticsHelper.AS_CORRECTED_COUNT, "" + prefs.getInt("AsCorrectedCountKey", 0));
            event.putString(FirebaseAnalyticsHelper.REPORT_DATE, "" + report.getDate());

            mFirebaseAnalytics.logEvent(FirebaseAnalyticsHelper.REPORT_INFORMATION, event);

            Bundle times = new Bundle();
            times.putString(FirebaseAnalyticsHelper.VERTICAL_ADJUSTMENT_TIME, "" +
                    prefs.getLong("VerticalAdjustTimeKey", 0));
            times.putString(FirebaseAnalyticsHelper.HORIZONTAL_ADJUSTMENT_TIME, "" +
                    prefs.getLong("HorizontalAdjustTimeKey", 0));
            times.putString(FirebaseAnalyticsHelper.AS_CORRECTED_TIME, "" +
                    prefs.getLong("AsCorrectedTimeKey", 0));

            mFirebaseAnalytics.logEvent(FirebaseAnalyticsHelper.ADJUSTMENT_INFORMATION, times);
        }
    }

    /**
     * Does nothing until the sensor service is bound. Each device's accelerometer feeds that
     * device's rotation helper, and both photodiode streams feed the distance helpers. Battery and
     * connection events also reach the status fragment and the shaft warning. Calibration data is
     * requested after all the registrations. A RemoteException is only logged, so registrations
     * made before it stay in place.
     */
    @Override
    protected void registerListeners()
    {
        Log.v(TAG, "registerListeners()");

        if (getSensorService() == null)
        {
            return;
        }

        try {
            getSensorService().registerConnectionListener(getConnectionListener());
            getSensorService().registerAccelerometerListener(STATIONARY,
                    mMeasurementManager.getDeviceRotationHelper(STATIONARY));
            getSensorService().registerAccelerometerListener(MOVABLE,
                    mMeasurementManager.getDeviceRotationHelper(MOVABLE));
            getSensorService().registerPhotoDiodeListener(mMeasurementManager.getDeviceDistanceHelper(STATIONARY));
            getSensorService().registerPhotoDiodeListener(mMeasurementManager.getDeviceDistanceHelper(MOVABLE));
            getSensorService().registerBatteryListener(mSensorStatusFragment.getBatteryStub());
            getSensorService().registerBatteryListener(mShaftWarning.getBatteryStub());
            getSensorService().registerConnectionListener(mShaftWarning.getConnectionListener());
            mShaftWarning.addListener(mSensorStatusFragment);
            getSensorService().requestCalibrationData();
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Undoes registerListeners with the same helper instances, taken from the same measurement
     * manager; no calibration request is made here.
     */
    @Override
    protected void unregisterListeners() {
        Log.v(TAG, "unregisterListeners()");

        if (getSensorService() == null) {
            return;
        }

        try {
            getSensorService().unregisterConnectionListener(getConnectionListener());

            getSensorService().unregisterAccelerometerListener(MOVABLE,
                    mMeasurementManager.getDeviceRotationHelper(MOVABLE));
            getSensorService().unregisterAccelerometerListener(STATIONARY,
                    mMeasurementManager.getDeviceRotationHelper(STATIONARY));
            getSensorService().unregisterPhotoDiodeListener(mMeasurementManager.getDeviceDistanceHelper(MOVABLE));
            getSensorService().unregisterPhotoDiodeListener(mMeasurementManager.getDeviceDistanceHelper(STATIONARY));
            getSensorService().unregisterBatteryListener(mSensorStatusFragment.getBatteryStub());
            getSensorService().unregisterBatteryListener(mShaftWarning.getBatteryStub());
            getSensorService().unregisterConnectionListener(mShaftWarning.getConnectionListener());
            mShaftWarning.removeListener(mSensorStatusFragment);
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * The GL view is paused while the sensor status panel is open and resumed when it closes.
     */
    @Override
    public void onSensorStatusClosed()
    {
        Log.v(TAG, "onSensorStatusClosed()");

        resumeGL();
    }

    @Override
    public void onSensorStatusOpened()
    {
        Log.v(TAG, "onSensorStatusOpened()");

        pauseGL();
    }

    @Override
    protected AbstractSensorStatusFragment instantiateSensorStatusFragment()
    {
        Log.v(TAG, "instantiateSensorStatusFragment()");

        return SensorStatusFragment.newInstance();
    }

    /**
     * After machine info, the activity adds itself to the manager again and asks it to broadcast,
     * so current values reach the listeners right away under the new settings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.v(TAG, "onActivityResult() " + resultCode);

        if (requestCode == ACTION_SELECT_DEVICES)
        {
            processActionSelectDevices(resultCode, data);
        }
        else if (requestCode == ACTION_MACHINE_INFO)
        {
            processActionMachineInfo(resultCode, data);
            mMeasurementManager.addListener(this);
            mMeasurementManager.broadcastValues();
        }
        else if (requestCode == ACTION_MEASURING_UNITS)
        {
            processActionMeasuringUnits(resultCode, data);
        }
        else if (requestCode == ACTION_ANALYSIS)
        {
            processActionAnalysis(resultCode, data);
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Writes what setMeasurementsFromBundle reads back: manager state, units, demo flag, measure
     * state, the four per-coupling arrays, UI state ordinal, first-measurement flag, arrow state
     * and colour, scene rotation and fixed-position data. Per-motor shim and move arrays are left
     * out; the restore rebuilds them through onValue.
     */
    @Override
    public void storeSavedState(Bundle outState) {
        Log.v(TAG, "storeSavedState()");


        // The most interesting part to store is the machine information
        ((MachineTrainMeasurementManager) mMeasurementManager).storeStateToBundle(outState);

        // Measuring units can also be relevant.
        outState.putParcelable(STATE_MEASURE_MOVABLE, getUnitM());
        outState.putParcelable(STATE_MEASURE_STATIONARY, getUnitS());

        outState.putBoolean(STATE_MEASURE_IS_IN_DEMO, isDemoMode());

        // Store the last state of measure state
        outState.putParcelable(STATE_MEASURE_STATE, getCurrentMeasureState());

        // The UI state also
        outState.putDoubleArray(STATE_MEASURE_HORIZONTAL_ANGLE,  mHorizontalRatio);
        outState.putDoubleArray(STATE_MEASURE_HORIZONTAL_OFFSET, mHorizontalOffset);
        outState.putDoubleArray(STATE_MEASURE_VERTICAL_ANGLE,    mVerticalRatio);
        outState.putDoubleArray(STATE_MEASURE_VERTICAL_OFFSET,   mVerticalOffset);
        outState.putInt(STATE_MEASURE_UI_STATE, mUIState.ordinal());
        outState.putBoolean(STATE_MEASURE_FIRST_MEASUREMENT,
                mMeasurementControlFragment.isNewMeasurement());
        // The arrow entries are written only when an arrow state exists; the restore applies them
        // only when a scene transform is present.
        if(mMyGLSurfaceView.getLastArrowState() != null) {
            android.util.Log.d(TAG, "storeSavedState: Arrow_last_state " + mMyGLSurfaceView.getLastArrowState());
            // Stored as text through String.valueOf; setArrowStateFromBundle takes that string
            // back.
            outState.putString(BUNDLE_LAST_ARROW_STATE, String.valueOf(mMyGLSurfaceView.getLastArrowState()));
            outState.putFloatArray(BUNDLE_LAST_ARROW_COLOR, mMyGLSurfaceView.getLastArrowColor());
        }

        // Keep the scene transform
        outState.putFloatArray(STATE_GL_SCENE_TRANSFORM, new float[] {
                mMyGLSurfaceView.getRotationX(),
                mMyGLSurfaceView.getRotationY(),
                mMyGLSurfaceView.getRotationZ()
        });
        if(mUsesFixedPositions)
            mFixedPositionsHelper.storeSavedState(outState);
    }



    /**
     * Opens device selection immediately, unlike showSelectDevices, which waits
     * SELECT_DEVICE_ACTIVITY_DELAY first. The unit connections are kept while the other activity
     * is on top.
     */
    @Override
    public void requestSelectHardware(View anchor) {
        Log.v(TAG, "requestSelectHardware()");

        // The user goes to Select Device activity.
        mUIState = UIState.SELECTDEVICE;

        // We want to keep the connections to the units when going to other activities
        setKeepConnection();

        SelectDeviceActivity.startActivityForResult(this, anchor, true, false, getUnitS(), getUnitM(), true, ACTION_SELECT_DEVICES);
    }

    /**
     * Show Info returns no result, so the UI state stays MEASURING, and a restore while it is open
     * reopens nothing.
     */
    @Override
    public void requestShowInformation(View anchor) {
        Log.v(TAG, "requestShowInformation()");

        // The user goes to Show Info activity.
        mUIState = UIState.MEASURING;

        // We want to keep the connections to the units when going to other activities
        setKeepConnection();

        ShowInfoActivity.startActivity(this, getUnitS(), getUnitM());
    }


    /**
     * Each state change re-attaches the control fragment with a fade, then runs per-state work:
     * restarting calculations, applying machine settings, copying results into the report or
     * sending adjustment analytics. The fixed-position helper hears the state afterwards, and the
     * toolbar title is set from the state's subtitle resource.
     */
    @Override
    public void onNewMeasurementState(final IMeasureState newState) {
        Log.d(TAG, "onNewMeasurementState(" + BaseStateMachine.resolveStateName(newState) + ") " +
                "motor: " + ((MachineTrainMeasurementManager) mMeasurementManager).getCurrentMotor() + " " +
                "coupling: " + ((MachineTrainMeasurementManager) mMeasurementManager).getCurrentCoupling());

        // Start by storing the state
        mMeasureState = newState;

        super.onNewMeasurementState(newState);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.replace(R.id.measurement_container, mMeasurementControlFragment);

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // commitAllowingStateLoss lets the replacement go through even after instance state has
        // been saved, at the cost of the change being lost if the activity is recreated.
        transaction.commitAllowingStateLoss();

        switch (newState.getId())
        {
            case BaseStateMachine.STATE_MEASURE_1_CORRECTED_ID:

                // Start new calculations
                mMeasurementManager.getCalculations().restartMeasurement();

                break;

            // Entering the first as-found point pushes the application's current machine settings
            // into the manager.
            case BaseStateMachine.STATE_MEASURE_1_FOUND_ID:
                mMeasurementManager.applyMachineSettings(getTksaApplication().getMachine());
                break;

            // Per-coupling results are copied into the report whenever a result screen is reached.
            case BaseStateMachine.STATE_RESULT_AS_FOUND_ID:
            case BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID:
                handleCouplings(newState);
                break;

            case BaseStateMachine.STATE_FULL_RESULT_FOUND_ID:
            case BaseStateMachine.STATE_FULL_RESULT_CORRECTED_ID:
                // Only handled here when the train has a single coupling
                if (((MachineTrain) ((MachineTrainApplication) getApplication()).getMachine()).getCouplings().size() == 1)
                {
                    handleCouplings(newState);
                }
                break;

            // Shimming and vertical alignment both count as the start of a vertical adjustment for
            // analytics.
            case BaseStateMachine.STATE_ALIGN_SHIM:
            case BaseStateMachine.STATE_ALIGN_VERTICAL:
                getAnalytics().getMeasurementApi().sendStartedAdjustment(MeasurementApi.AdjustmentType.VERTICAL, getUnitM());
                break;

            case BaseStateMachine.STATE_ALIGN_HORIZONTAL:
                getAnalytics().getMeasurementApi().sendStartedAdjustment(MeasurementApi.AdjustmentType.HORIZONTAL, getUnitM());
                break;

            // Remeasuring after alignment records the end of the horizontal adjustment, which
            // onVerticalAdjustmentDone started.
            case BaseStateMachine.STATE_REMEASURE:
                getAnalytics().getMeasurementApi().sendFinishedAdjustment(MeasurementApi.AdjustmentType.HORIZONTAL, getUnitM());
                break;
        }

        if (this.mFixedPositionsHelper != null)
        {
            mFixedPositionsHelper.onNewMeasurementState(newState);
        }

        // The title is dynamically updated to the current measurement state.
        if (newState instanceof MachineTrainBaseState)
        {
            MachineTrainBaseState state = (MachineTrainBaseState) newState;

            // The subtitle is a format string: the current coupling's key is stored on the state
            // and inserted as its argument. Other states use the subtitle unformatted.
            state.setTitleArg(CouplingHelper.resolveCouplingKey(
                    ((MachineTrainMeasurementManager)mMeasurementManager).getCurrentCoupling() )
            );
            setToolbarTitle(getString(newState.getSubtitle(), state.getTitleArg()));
        }
        else
        {
            setToolbarTitle(getString(newState.getSubtitle()));
        }
    }

    /**
     * Writes the manager's latest result into the ongoing report's couplings. Each component and
     * coupling not yet of the report type is replaced in place by its report form. Coupling i is
     * named from (char)(i+65), so 0 becomes A and 2 becomes C. Only the coupling at the manager's
     * current index gets values: as-found fields for the result-as-found and full-result-found
     * states, as-corrected fields for any other state, together with the state id.
     */
    private void handleCouplings(final IMeasureState newState)
    {
        Log.d(TAG,"handleCouplings ");
        @SuppressWarnings("unchecked")
        MachineTrainMeasurementResult oReport = (MachineTrainMeasurementResult) ((MachineTrainMeasurementManager)mMeasurementManager).getMeasurementResult();

        TrainReport aReport = (TrainReport) getTksaApplication().getOngoingMeasurement();

        // We need to convert all components and couplings.
        for (int i = 0; i < aReport.getMachine().getComponents().size(); ++i)
        {
            MachineComponent component = aReport.getMachine().getComponents().get(i);

            if (!(component instanceof ReportComponent))
            {
                aReport.getMachine().getComponents().set(i, ReportComponent.fromMachineComponent(component, i));
            }
        }

        int currentCoupling =  ((MachineTrainMeasurementManager)mMeasurementManager).getCurrentCoupling();

        for (int i = 0; i < aReport.getMachine().getCouplings().size(); ++i)
        {
            MachineCoupling coupling = aReport.getMachine().getCouplings().get(i);

            if (!(coupling instanceof ReportCoupling))
            {
                Log.d(TAG,"Changing the MachineCoupling to a ReportCoupling for coupling "+i);

                ReportCoupling couping = ReportCoupling.fromMachineCoupling(coupling, Character.toString((char) (i+65)));
                aReport.getMachine().getCouplings().set(i, couping);

            }

            if(i == currentCoupling) {

                // This cast holds because the same index was converted to a ReportCoupling earlier
                // in this iteration.
                ReportCoupling couping = (ReportCoupling) aReport.getMachine().getCouplings().get(currentCoupling);
                //As Found Values
                if((BaseStateMachine.STATE_RESULT_AS_FOUND_ID == newState.getId()) || (BaseStateMachine.STATE_FULL_RESULT_FOUND_ID == newState.getId())) {
                    couping.setHorizontalAngleAsFound(oReport.getHorizontalAngle());
                    couping.setHorizontalOffsetAsFound(oReport.getHorizontalOffset());
                    couping.setVerticalAngleAsFound(oReport.getVerticalAngle());
                    couping.setVerticalOffsetAsFound(oReport.getVerticalOffset());
                    couping.setResult_state(newState.getId());
                }
                else
                {
                    couping.setHorizontalAngleAsCorrected(oReport.getHorizontalAngle());
                    couping.setHorizontalOffsetAsCorrected(oReport.getHorizontalOffset());
                    couping.setVerticalAngleAsCorrected(oReport.getVerticalAngle());
                    couping.setVerticalOffsetAsCorrected(oReport.getVerticalOffset());
                    couping.setResult_state(newState.getId());
                }

            }
        }
    }

    /**
     * Live values follow the same path as final ones.
     */
    @Override
    public void onLiveValue(double horizontalAngle, double horizontalOffset, double frontFootMove,
                            double backFootMove, double verticalAngle, double verticalOffset,
                            double frontFootShims, double backFootShims, double horizontalRatio, double verticalRatio)
    {
        onValue(horizontalAngle, horizontalOffset, frontFootMove, backFootMove, verticalAngle,
                verticalOffset, frontFootShims, backFootShims,horizontalRatio,verticalRatio);
    }

    /**
     * Snapshot of the last coupling stored by updateResultPapers; result states redraw papers from
     * it.
     */
    private double updatedmHorizontalOffset,updatedmHorizontalRatio, updatedmVerticalOffset,updatedmVerticalRatio;
    private int updatedCoupling;




    /**
     * Stores one update of calculated values for the manager's current coupling and motor, then
     * redraws that coupling's papers and the GL results. A NaN coupling value leaves the previous
     * entry in place, while foot values are always written. Shims are stored negated:
     * frontFootShims 0.12 is kept as -0.12 and sent to the GL view as -0.12f. The coupling index
     * must be below the coupling count, and the motor index at most that count.
     */
    @Override
    public void onValue(double horizontalAngle, double horizontalOffset, double frontFootMove,
                        double backFootMove, double verticalAngle, double verticalOffset,
                        double frontFootShims, double backFootShims, double horizontalRatio, double verticalRatio) {
        Log.v(TAG, "onValue() " + horizontalAngle + " " +
                horizontalOffset + " " +
                frontFootMove + " " +
                backFootMove + " " +
                verticalAngle + " " +
                verticalOffset + " " +
                frontFootShims + " " +
                backFootShims + " " +
                horizontalRatio + " " +
                verticalRatio);
        int currentCoupling = ((MachineTrainMeasurementManager) mMeasurementManager).getCurrentCoupling();
        int currentMotor = ((MachineTrainMeasurementManager) mMeasurementManager).getCurrentMotor();

        if (!Double.isNaN(horizontalOffset))
            mHorizontalOffset[currentCoupling] = horizontalOffset;
        if (!Double.isNaN(horizontalRatio))
            mHorizontalRatio[currentCoupling] = horizontalRatio;
        if (!Double.isNaN(verticalOffset))
            mVerticalOffset[currentCoupling] = verticalOffset;
        if (!Double.isNaN(verticalRatio))
            mVerticalRatio[currentCoupling] = verticalRatio;
        mFrontFootShims[currentMotor] = -frontFootShims;
        mBackFootShims[currentMotor] = -backFootShims;
        mFrontFootMove[currentMotor] = frontFootMove;
        mBackFootMove[currentMotor] = backFootMove;
        Log.v(TAG, "FFS: " + mFrontFootShims[currentMotor] + " BFS: " + mBackFootShims[currentMotor] + " FFM: " + mFrontFootMove[currentMotor] + " BFM: " + mBackFootMove[currentMotor]);
        // Papers are updated from the arrays just written, before the GL view receives the motor
        // results.
        updateResultPapers(getCurrentMeasureState(), currentCoupling, currentMotor);
        mMyGLSurfaceView.setResults(currentMotor,
                (float) mFrontFootShims[currentMotor],
                (float) mBackFootShims[currentMotor],
                (float) mFrontFootMove[currentMotor],
                (float) mBackFootMove[currentMotor]);

        mPaperUtil.clearPapers(currentCoupling);
    }

    /**
     * Vertical alignment is marked done before the horizontal one is started.
     */
    @Override
    public void onVerticalAdjustmentDone()
    {
        Log.v(TAG, "onVerticalAdjustmentDone()");
        ((MachineTrainMeasurementManager) mMeasurementManager).verticalAlignmentDone();
        ((MachineTrainMeasurementManager) mMeasurementManager).startHorizontalAlignment();
    }

    @Override
    public void onHorizontalAdjustmentDone()
    {
        Log.v(TAG, "onHorizontalAdjustmentDone()");
        ((MachineTrainMeasurementManager) mMeasurementManager).horizontalAlignmentDone();
        mMeasurementControlFragment.resetMeasurement();
    }

    /**
     * Resets the control fragment, then restarts measuring with startMeasuring(true).
     */
    @Override
    public void onCouplingButton(int coupling)
    {
        Log.v(TAG, "onCouplingButton() " + coupling);
        mMeasurementControlFragment.resetMeasurement();

        mMeasurementManager.startMeasuring(true);
    }

    /**
     * Picks the full-result state: full-result-found when the ongoing report has no as-corrected
     * result and the current state is not result-as-corrected, otherwise full-result-corrected.
     * Example: with no corrected result yet but the current state result-as-corrected, the
     * corrected view is chosen. mMeasureState must already be set by a state change.
     */
    @Override
    public void onFullResultButton()
    {
        Log.v(TAG, "onFullResultButton()");

        mMeasurementControlFragment.resetMeasurement();

        BaseState newState = null;

        // Send the correct full result state based on if it is as found or as corrected
        if ((getTksaApplication().getOngoingMeasurement().getResultAsCorrected() == null) &&
                mMeasureState.getId() != BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID)
        {
            newState = new FullResultFoundState(getStateMachine());
        }
        else
        {
            newState = new FullResultCorrectedState(getStateMachine());
        }

        getStateMachine().setState(newState);
    }

    /**
     * The analysis screen receives the train calculation and returns under ACTION_ANALYSIS, where
     * the locked feet are applied.
     */
    @Override
    public void onAnalyzeButton()
    {
        Log.v(TAG, "onAnalyzeButton()");

        // Start the analysis activity
        setKeepConnection();

        AnalysisActivity.startActivityForResult(this, mView, ((MachineTrainMeasurementManager)mMeasurementManager).getTrainCalculation(), ACTION_ANALYSIS);
    }

    /**
     * Delegates to the fixed-positions helper, which exists only when fixed positions are enabled.
     */
    @Override
    public void onToggled93Pressed() {
        Log.v(TAG, "onToggled93Pressed()");
        mFixedPositionsHelper.onToggled93Pressed();
    }

    @Override
    public void onCouplingChanged(int coupling) {

        Log.v(TAG, "onCouplingChanged() " + coupling);

        // Update coupling information
        if (((MachineTrainMeasurementManager)mMeasurementManager).getCurrentCoupling() != coupling)
        {
            // Disable the measure button. Will be reenabled when the state machine
            // reaches the relevant measurement state
            mMeasurementControlFragment.disableRecordButton();
        }
    }

    @Override
    public void onMotorChanged(int motor) {
        Log.v(TAG, "onMotorChanged() " + motor);
    }

    /**
     * Clears the GL view's first-measurement flag, then asks the manager to save the current
     * readings; onRemeasure sets the flag back to true.
     */
    @Override
    public void onMeasureButtonClicked()
    {
        Log.v(TAG, "onMeasureButtonClicked()");
        mMyGLSurfaceView.setFirstmeasurement(false);
        mMeasurementManager.saveMeasuredValues();
    }

    /**
     * Queues an exit screenshot and finishes right away without waiting for it. mScreenshotPending
     * keeps onPause from pausing the GL view, so the queued capture can still run.
     */
    @Override
    public void onMeasurementDone()
    {
        Log.v(TAG, "onMeasurementDone()");

        mMyGLSurfaceView.onMeasurementComplete();
        mScreenshotPending = true;
        mMyGLSurfaceView.enqueue(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                mActivityHelper.takeScreenshotOnExit();
                mScreenshotPending = false;
                return null;
            }

        });

        setMeasurementDone(true);
        finish();
    }

    /**
     * The motor is reset to -1 before decideNextMotor picks one, and vertical alignment starts
     * afterwards. processActionAnalysis calls this only when the analysis screen returned OK.
     */
    @Override
    public void onStartAlignment()
    {
        Log.v(TAG, "onStartAlignment()");
        // Tell the measurement manager to start vertical alignment.
        MachineTrainMeasurementManager manager = (MachineTrainMeasurementManager) mMeasurementManager;
        manager.setCurrentMotor(-1);
        manager.decideNextMotor();
        manager.startVerticalAlignment();
    }

    /**
     * Prepares a new measurement: the filter is reloaded, the GL first-measurement flag is set and
     * the measuring-unit setter hidden, then the fragment and manager are reset. With fixed
     * positions the helper resets too, and the current state's target roll is taken from the
     * movable rotation helper.
     */
    @Override
    public void onRemeasure() {
        Log.v(TAG, "onRemeasure()");

        updateFilter();
        mMyGLSurfaceView.setFirstmeasurement(true);

        mMyGLSurfaceView.setShowMeasuringUnitSetter(false);
        // Tell the gui and measurement manager to
        // prepare for a new measurement.
        mMeasurementControlFragment.resetMeasurement();
        ((MachineTrainMeasurementManager) mMeasurementManager).remeasure();
        if(mUsesFixedPositions)
        {
            mFixedPositionsHelper.onRemeasure();
            mMeasurementManager.getCurrentMeasureState().setTargetRoll(mMeasurementManager.getDeviceRotationHelper(DeviceType.MOVABLE).getFakeRoll());

        }
    }

    private TksaApplication getTksaApplication()
    {
        return (TksaApplication) getApplication();
    }

    /**
     * These casts assume the application holds a MachineTrain.
     */
    private MachineTrain getMachineTrain()
    {
        return (MachineTrain) getTksaApplication().getMachine();
    }

    private IMeasureState getCurrentMeasureState()
    {
        return mMeasurementManager.getCurrentMeasureState();
    }

    private IStateMachine getStateMachine()
    {
        return mMeasurementManager.getStateMachine();
    }

    //set state name
    private void setState(IMeasureState newState)
    {
        Log.v(TAG, "setState() newState: " + BaseStateMachine.resolveStateName(newState));
        getStateMachine().setState(newState);
    }

    /**
     * Class overload, used by the restore to refresh an alignment state in demo mode; the instance
     * overload replays a saved state.
     */
    private void setState(Class<? extends IMeasureState> newState)
    {
        Log.v(TAG, "setState() newState: " + newState.getSimpleName());
        getStateMachine().setState(newState);
    }

    /**
     * Both GL helpers do nothing when the view has not been found.
     */
    private void pauseGL()
    {
        if (mMyGLSurfaceView != null)
        {
            mMyGLSurfaceView.onPause();
        }
    }

    private void resumeGL()
    {
        if (mMyGLSurfaceView != null)
        {
            mMyGLSurfaceView.onResume();
        }
    }

    /**
     * Handles the return from device selection. Unless the sensor status panel is visible, machine
     * info opens 100 ms later, whatever the result. On OK, demo mode creates two Demo units;
     * otherwise the chosen units are checked against those stored in MeasuringUnitManager. Lasers
     * are then switched on, unit identities written into the report, the units connected and demo
     * mode passed to the shaft warning. The UI state returns to MEASURING in every case.
     */
    private void processActionSelectDevices(int resultCode, Intent data)
    {
        Log.v(TAG, "processActionSelectDevices() resultCode: " + resultCode);

        if (!mSensorStatusFragment.isVisible())
        {
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    showMachineInfo();
                }
            }, 100);
        }
        // User pressed start measurement button
        if (resultCode == RESULT_OK)
        {
            // Create the measuring units from the device types
            // If no demo mode, connection should be established at this time

            // Demo mode
            setDemoMode(SelectDeviceActivity.getDemoMode(data.getExtras()));

            // Demo units get an empty model number and fixed serial labels, which the report
            // stores as they are.
            if (isDemoMode())
            {
                Demo demoUnitS = new Demo(STATIONARY);
                demoUnitS.setModelNo("");
                demoUnitS.setSerialNo("Demo 1");
                setUnitS(demoUnitS);

                Demo demoUnitM = new Demo(MOVABLE);
                demoUnitM.setModelNo("");
                demoUnitM.setSerialNo("Demo 2");
                setUnitM(demoUnitM);
            }
            else
            {
                boolean unitsHasChanged = false;

                MeasuringUnit stationaryUnit = getUnitS();
                MeasuringUnit movableUnit = getUnitM();

                // Get the previously selected units that are stored in the app
                MeasuringUnit previousStationaryUnit = MeasuringUnitManager.getStationary();
                MeasuringUnit previousMovableUnit = MeasuringUnitManager.getMovable();

                // With nothing stored yet, the current unit is stored; the local previous value
                // stays null, so the serial check below is skipped and the unit is kept unless it
                // is null.
                if (previousStationaryUnit == null)
                {
                    MeasuringUnitManager.setStationary(stationaryUnit);
                }

                if (previousMovableUnit == null)
                {
                    MeasuringUnitManager.setMovable(movableUnit);
                }

                // Example: current stationary serial A1 and stored serial B2 differ, so the stored
                // unit replaces the current one and a disconnect follows. A null current unit is
                // also replaced, by the stored unit or by null.
                if (stationaryUnit == null || (previousStationaryUnit != null &&
                        stationaryUnit.getSerialNo() != null &&
                        !stationaryUnit.getSerialNo().equals(previousStationaryUnit.getSerialNo())))
                {
                    setUnitS(previousStationaryUnit);
                    unitsHasChanged = true;
                }

                if (movableUnit == null || (previousMovableUnit != null &&
                        movableUnit.getSerialNo() != null &&
                        !movableUnit.getSerialNo().equals(previousMovableUnit.getSerialNo())))
                {
                    setUnitM(previousMovableUnit);
                    unitsHasChanged = true;
                }

                // The disconnect happens before connectToMeasuringUnits below, so the connection
                // is rebuilt with the units just set.
                if (unitsHasChanged)
                {
                    Log.i(TAG, "Measuring units has changed. Disconnecting from the previously selected units.");
                    disconnectFromMeasuringUnits();
                }
            }

            // Lasers on right away
            Log.d(TAG,"Sensor status is visible. Turning on lasers");
            // Lasers are switched on for both units before the connection call.
            controlMeasuringUnitLaser(getUnitM(), getUnitS(), true);

            // Demo reports keep only the serial label; real units record name and serial joined by
            // a comma, for example "Name, 1234".
            if(isDemoMode())
            {
                getTksaApplication().getOngoingMeasurement().setSerialDeviceUnitS(getUnitS().getSerialNo());
                getTksaApplication().getOngoingMeasurement().setSerialDeviceUnitM(getUnitM().getSerialNo());
            }
            else
            {
                getTksaApplication().getOngoingMeasurement().setSerialDeviceUnitS(getUnitS().getName() + ", " + getUnitS().getSerialNo());
                getTksaApplication().getOngoingMeasurement().setSerialDeviceUnitM(getUnitM().getName() + ", " + getUnitM().getSerialNo());
            }

            connectToMeasuringUnits(getUnitM(), getUnitS());

            mShaftWarning.setDemoMode(isDemoMode());
        }

        mUIState = UIState.MEASURING;
    }


    /**
     * Handles the return from machine info. With result data, the manager takes the current
     * machine settings. A changed live-chock setting restarts vertical alignment when the state
     * and the live_shims preference match, and a changed gap or tolerance sets the flag ismUseGap
     * reports. The filter is then reapplied, measuring starts if nothing is running, sensor status
     * opens when no unit is set, and the value arrays are rebuilt for the current coupling count.
     */
    private void processActionMachineInfo(int resultCode, Intent data)
    {
        Log.v(TAG, "processActionMachineInfo() resultCode: " + resultCode);

        // Update machine settings
        if (data != null)
        {
            // Update machine in measurement manager
            mMeasurementManager.applyMachineSettings(getMachineTrain());
            if (MachineInfoActivity.getUpdatedLiveChocks(data.getExtras()))
            {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MeasureActivity.this);
                boolean liveShims = prefs.getBoolean("live_shims", false);

                // Vertical alignment restarts in two cases: state align-vertical with live_shims
                // off, or state align-shim with live_shims on. Other combinations leave the
                // alignment as it is.
                if (getCurrentMeasureState() != null &&
                        (getCurrentMeasureState().getId() == BaseStateMachine.STATE_ALIGN_VERTICAL) &&
                        !liveShims)
                {
                    ((MachineTrainMeasurementManager) mMeasurementManager).startVerticalAlignment();
                }
                else if (getCurrentMeasureState() != null &&
                        (((getCurrentMeasureState().getId()) == BaseStateMachine.STATE_ALIGN_SHIM) && liveShims))
                {
                    ((MachineTrainMeasurementManager) mMeasurementManager).startVerticalAlignment();
                }
            }
            else
            {

                // Either a changed gap value or changed tolerances is enough to set the flag.
                if(MachineInfoActivity.getUpdatedGapValue(data.getExtras()) ||MachineInfoActivity.getUpdatedTolerances(data.getExtras()) )
                {
                    Log.d(TAG,"ISTOLERANCE UPDATED "+MachineInfoActivity.getUpdatedGapValue(data.getExtras()));
                    isCouplingDiamterUpdated = true;

                }
            }


        }

        updateFilter();

        // Start measurement if the state is not set.
        if (getCurrentMeasureState() == null || (getCurrentMeasureState().getId() == BaseStateMachine.STATE_NOT_MEASURING_ID))
        {
            // Current measure state is set here..
            mMeasurementManager.startMeasuring(true);


            // Wait for the scenes to load
            waitForAllScenesLoaded();
        }

        // Open the sensor status when no units are set
        if (getUnitM() == null && getUnitS() == null)
        {
            // Sensor status opens 100 ms later only when neither unit is set; with one unit set it
            // stays closed.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    openSensorStatus();
                }
            }, 100);
        }
        mUIState = UIState.MEASURING;

        // Reallocation zeroes each stored offset, ratio, shim and move, and the paper manager is
        // sized to match; a coupling count changed in machine info takes effect here.
        mPaperUtil.updateDataArrays(getMachineTrain().getCouplings().size());
        initiateDataArrays(getMachineTrain().getCouplings().size());
    }

    /**
     * Polls every 50 ms on the calling thread, sleeping at least once, and returns only after the
     * application reports all scenes loaded. An interrupt is printed and polling continues.
     */
    private void waitForAllScenesLoaded()
    {
        do {
            Log.i(TAG, "Waiting for all scenes to be loaded...");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (!getTksaApplication().hasLoadedAllScenes());

    }

    /**
     * The record button is enabled whatever the result code; settings are applied only when data
     * came back.
     */
    private void processActionMeasuringUnits(int resultCode, Intent data)
    {
        Log.v(TAG, "processActionMeasuringUnits() resultCode: " + resultCode);

        // Update machine settings
        if (data != null)
        {
            // Update machine in measurement manager
            mMeasurementManager.applyMachineSettings(getMachineTrain());
        }
        mMeasurementControlFragment.enableRecordButton();

        mUIState = UIState.MEASURING;
    }

    /**
     * Reads both locked feet from the result extras, where a missing key reads as 0, saves them to
     * preferences and to the train calculation, and starts alignment only on OK. Result data must
     * be present. In the full-result-corrected state the motor is reset to -1 first.
     */
    private void processActionAnalysis(int resultCode, Intent data)
    {
        Log.v(TAG, "processActionAnalysis() resultCode: " + resultCode);
        mUIState = UIState.MEASURING;
        if (getCurrentMeasureState().getId() == BaseStateMachine.STATE_FULL_RESULT_CORRECTED_ID)
        {
            ((MachineTrainMeasurementManager) mMeasurementManager).setCurrentMotor(-1);
        }

        // Update locked feet
        int lockedFootOne = data.getExtras().getInt("EXTRA_LOCKED_FOOT_ONE");
        int lockedFootTwo = data.getExtras().getInt("EXTRA_LOCKED_FOOT_TWO");

        // Store locked feet in shared preferences
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MeasureActivity.this);
        // Each foot is saved with its own commit under the same keys the extras used.
        prefs.edit().putInt("EXTRA_LOCKED_FOOT_ONE", lockedFootOne).commit();
        prefs.edit().putInt("EXTRA_LOCKED_FOOT_TWO", lockedFootTwo).commit();

        // Store measurements in local variables
        ((MachineTrainMeasurementManager)mMeasurementManager).getTrainCalculation().setLockedFeet(lockedFootOne, lockedFootTwo);

        // If the user pressed OK do alignment, otherwise not.
        if (resultCode == RESULT_OK)
        {
            onStartAlignment();
        }
    }

    //
    // Methods for handling the fragment interface
    //

    private void decideUIState(final boolean newMeasurement)
    {
        // Queued on the GL thread, then posted back to the UI thread. A missing unit or demo mode
        // opens device selection with preferred units; otherwise machine info opens for a new
        // measurement, and a resumed measurement with real units opens nothing. Example: resuming
        // with Demo units still reopens device selection.
        Log.v(TAG, "decideUIState() " + newMeasurement );

        if (mMyGLSurfaceView != null)
        {
            mMyGLSurfaceView.enqueue(new Callable<Void>()
            {
                @Override
                public Void call() throws Exception {

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (getUnitM() == null ||
                                    getUnitS() == null ||
                                    isDemoMode())
                            {
                                showSelectDevices(true);
                            }
                            else
                            {
                                if (newMeasurement)
                                {
                                    showMachineInfo();
                                }
                            }
                        }
                    });

                    return null;
                }
            });
        }
    }


    //
    // convenience methods for initiating screen specific variables (new measurement or old)
    //

    private void initiateDataArrays(int aNbrCouplings)
    {
        // Motor arrays get aNbrCouplings + 1 slots and coupling arrays aNbrCouplings; with 3
        // couplings that is 4 and 3. New arrays start at zero, so earlier values are dropped.
        Log.v(TAG, "updateDataArrays() " + aNbrCouplings);
        mFrontFootShims    = new double[aNbrCouplings + 1];
        mBackFootShims     = new double[aNbrCouplings + 1];
        mFrontFootMove     = new double[aNbrCouplings + 1];
        mBackFootMove      = new double[aNbrCouplings + 1];

        mHorizontalRatio   = new double[aNbrCouplings];
        mHorizontalOffset  = new double[aNbrCouplings];
        mVerticalRatio     = new double[aNbrCouplings];
        mVerticalOffset    = new double[aNbrCouplings];
    }

    /**
     * Connects each producer to its consumers. Both rotation helpers feed the control fragment,
     * sensor status and shaft warning, and report tolerance to the GL view and the fragment. Both
     * distance helpers feed the same three consumers, and the state machine notifies this
     * activity, the shaft warning, the GL view and the fragment. It relies on
     * mSensorStatusFragment and mShaftWarning already being set.
     */
    private void initializeListeners() {
        Log.v(TAG, "initializeListeners()");

        // Store the state for the measure state machine
        IStateMachine stateMachine = getStateMachine();
        stateMachine.addListener(this);

        // Connect the fragment and the live helps to the rotation meters (Both movable and stationary)
        DeviceRotationHelper movableDeviceRotationHelper = mMeasurementManager.getDeviceRotationHelper(MOVABLE);
        movableDeviceRotationHelper.addRotationListener(mMeasurementControlFragment);
        movableDeviceRotationHelper.addRotationListener(mSensorStatusFragment);
        movableDeviceRotationHelper.addRotationListener(mShaftWarning);
        movableDeviceRotationHelper.addToleranceListener(mMyGLSurfaceView);
        movableDeviceRotationHelper.addToleranceListener(mMeasurementControlFragment);

        DeviceRotationHelper stationaryDeviceRotationHelper = mMeasurementManager.getDeviceRotationHelper(STATIONARY);
        stationaryDeviceRotationHelper.addRotationListener(mMeasurementControlFragment);
        stationaryDeviceRotationHelper.addRotationListener(mSensorStatusFragment);
        stationaryDeviceRotationHelper.addRotationListener(mShaftWarning);
        stationaryDeviceRotationHelper.addToleranceListener(mMyGLSurfaceView);
        stationaryDeviceRotationHelper.addToleranceListener(mMeasurementControlFragment);

        // With fixed positions the direction flips: the GL view feeds the rotation helpers instead
        // of listening to them.
        if(mUsesFixedPositions)
        {
            mMyGLSurfaceView.addListener(MOVABLE, movableDeviceRotationHelper);
            mMyGLSurfaceView.addListener(STATIONARY, stationaryDeviceRotationHelper);
        }
        else
        {
            movableDeviceRotationHelper.addRotationListener(mMyGLSurfaceView);
            stationaryDeviceRotationHelper.addRotationListener(mMyGLSurfaceView);
        }

        stateMachine.addListener(mShaftWarning); // Current measure state
        stateMachine.addListener(mMyGLSurfaceView); // Current measure state
        stateMachine.addListener(mMeasurementControlFragment);

        // Add the distance views to both movable and stationary distance meters
        DeviceDistanceHelper movableDeviceDistanceHelper = mMeasurementManager.getDeviceDistanceHelper(MOVABLE);
        DeviceDistanceHelper stationaryDeviceDistanceHelper = mMeasurementManager.getDeviceDistanceHelper(STATIONARY);

        movableDeviceDistanceHelper.addListener(mMeasurementControlFragment);
        movableDeviceDistanceHelper.addListener(mSensorStatusFragment);
        movableDeviceDistanceHelper.addListener(mShaftWarning);

        stationaryDeviceDistanceHelper.addListener(mMeasurementControlFragment);
        stationaryDeviceDistanceHelper.addListener(mSensorStatusFragment);
        stationaryDeviceDistanceHelper.addListener(mShaftWarning);

        ((MachineTrainMeasurementManager) mMeasurementManager).addMachineTrainChangeListener(this);
        ((MachineTrainMeasurementManager) mMeasurementManager).addMachineTrainChangeListener(mMyGLSurfaceView);

        ((MachineTrainMeasurementManager) mMeasurementManager).addMachineTrainChangeListener(
                (MeasurementControlFragment) mMeasurementControlFragment);

        // This activity is a manager listener; onActivityResult adds it again after machine info.
        mMeasurementManager.addListener(this);
        mMeasurementManager.addListener(mMeasurementControlFragment);

        mShaftWarning.addListener(mMeasurementControlFragment);
        mShaftWarning.addListener(mMyGLSurfaceView);
        ((LaserMeasurementManager) mMeasurementManager).addChangeListener(this);
    }

    /**
     * Builds or refreshes the result papers for one coupling according to the state.
     * STATE_MEASURE_3 states store a snapshot in the static lists. Alignment states draw one side
     * only. Result states redraw from the last snapshot, and final states either replay stored
     * couplings or draw the current one.
     */
    private void updateResultPapers(IMeasureState state, int aCoupling, int aMotor)
    {
        Log.v(TAG, "updateResultPapers() " + state.toString());

        // (char)(aCoupling + 65) gives A for coupling 0 and B for coupling 1.
        String couplingName = Character.toString((char) (aCoupling+65));

        switch (state.getId()) {
        // As-found snapshot. It is stored in the static AsFound list at its coupling index, which
        // states 13, 47 and 48 later read back with get(i) as coupling i.
        // CHECK_STATE and CHECK_COUPLING_AS_FOUND mark how far that replay goes.
        case BaseStateMachine.STATE_MEASURE_3_FOUND_ID:

            ResultPaperObjects object = new ResultPaperObjects();
            GlobalValues.CHECK_COUPLING_AS_FOUND=aCoupling;
            GlobalValues.CHECK_STATE = "AS_FOUND";
            object.setMachine(getMachineTrain());
            object.setCouplingName(couplingName);
            object.setCoupling(aCoupling);
            object.setVerticalRatio(mVerticalRatio[aCoupling]);
            object.setVerticalOffset(mVerticalOffset[aCoupling]);
            object.setHorizontalRatio(mHorizontalRatio[aCoupling]);
            object.setHorizontalOffset(mHorizontalOffset[aCoupling]);
            object.setUsesGap(mUseGap);
            object.setHorizontalBitmap(mPaperUtil.getHorizontalResult(aCoupling));
            object.setVerticalBitmap(mPaperUtil.getVerticalResult(aCoupling));
            // Remembered so later result states can redraw from these values after the arrays have
            // moved on.
            updatedmHorizontalOffset = mHorizontalOffset[aCoupling];
            updatedmHorizontalRatio = mHorizontalRatio[aCoupling];
            updatedmVerticalOffset = mVerticalOffset[aCoupling];
            updatedmVerticalRatio = mVerticalRatio[aCoupling];
            updatedCoupling =aCoupling;
            // Padded insert: the list grows with nulls until the coupling index is valid.
            putResultPaper(ResultPapersValues.AsFound, aCoupling, object);
            mPaperUtil.updateCouplingPapers(getMachineTrain(),
                    couplingName, aCoupling,
                    mVerticalRatio[aCoupling], mVerticalOffset[aCoupling],
                    mHorizontalRatio[aCoupling], mHorizontalOffset[aCoupling], mUseGap);
            mMyGLSurfaceView.setResultImages(aCoupling,
                    mPaperUtil.getVerticalResult(aCoupling),
                    mPaperUtil.getHorizontalResult(aCoupling));
            break;

        // Horizontal alignment redraws only the horizontal paper for the current motor and passes
        // null for the vertical image.
        case BaseStateMachine.STATE_ALIGN_HORIZONTAL:
            Bitmap horizontalPlainImage = mPaperUtil.updateHorizontalAlignmentPapers(getMachineTrain(),
                    couplingName, aCoupling, aMotor,
                    mHorizontalRatio[aCoupling], mHorizontalOffset[aCoupling], mUseGap);
            mMyGLSurfaceView.setResultImages(aCoupling, null , horizontalPlainImage);
            break;

        // Vertical alignment redraws only the vertical paper and passes null for the horizontal
        // image.
        case BaseStateMachine.STATE_ALIGN_VERTICAL:
            Bitmap verticalPlainImage = mPaperUtil.updateVerticalAlignmentPapers(getMachineTrain(),
                    couplingName, aCoupling, aMotor, mVerticalRatio[aCoupling], mVerticalOffset[aCoupling], mUseGap);
            mMyGLSurfaceView.setResultImages(aCoupling, verticalPlainImage, null);
            break;

        // As-corrected counterpart of case 4. It stores into AsCorrected by coupling index and sets the matching
        // coupling marker and CHECK_STATE.
        case BaseStateMachine.STATE_MEASURE_3_CORRECTED_ID:
            object = new ResultPaperObjects();
            GlobalValues.CHECK_COUPLING_AS_CORRECTED=aCoupling;
            GlobalValues.CHECK_STATE = "AS_CORRECTED";
            object.setMachine(getMachineTrain());
            object.setCouplingName(couplingName);
            object.setCoupling(aCoupling);
            object.setVerticalRatio(mVerticalRatio[aCoupling]);
            object.setVerticalOffset(mVerticalOffset[aCoupling]);
            object.setHorizontalRatio(mHorizontalRatio[aCoupling]);
            object.setHorizontalOffset(mHorizontalOffset[aCoupling]);
            object.setUsesGap(mUseGap);
            object.setHorizontalBitmap(mPaperUtil.getHorizontalResult(aCoupling));
            object.setVerticalBitmap(mPaperUtil.getVerticalResult(aCoupling));
            updatedmHorizontalOffset = mHorizontalOffset[aCoupling];
            updatedmHorizontalRatio = mHorizontalRatio[aCoupling];
            updatedmVerticalOffset = mVerticalOffset[aCoupling];
            updatedmVerticalRatio = mVerticalRatio[aCoupling];
            updatedCoupling =aCoupling;
            putResultPaper(ResultPapersValues.AsCorrected, aCoupling, object);

            mPaperUtil.updateCouplingPapers(getMachineTrain(),
                    couplingName, aCoupling,
                    mVerticalRatio[aCoupling], mVerticalOffset[aCoupling],
                    mHorizontalRatio[aCoupling], mHorizontalOffset[aCoupling], mUseGap);
            mMyGLSurfaceView.setResultImages(aCoupling,
                    mPaperUtil.getVerticalResult(aCoupling),
                    mPaperUtil.getHorizontalResult(aCoupling));

            break;
        // Right after a NOT_MEASURING update, the flag is cleared and nothing is redrawn.
        // Otherwise this coupling's papers are redrawn from the last snapshot, which may come from
        // a different coupling.
        case BaseStateMachine.STATE_RESULT_AS_FOUND_ID:
        case BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID:
            if (mMeasurementCompleted) {
                //Alignment completed. Do nothing. Since you don't want to over-write the filename back with older one.
                mMeasurementCompleted = false;
            }
            else { //If an irrelevant coupling is chosen, updating the values from previous coupling.
                mPaperUtil.updateCouplingPapers(getMachineTrain(),
                        couplingName, aCoupling,
                        updatedmVerticalRatio,
                        updatedmVerticalOffset,
                        updatedmHorizontalRatio,
                        updatedmHorizontalOffset, mUseGap);
                mMyGLSurfaceView.setResultImages(aCoupling,
                        mPaperUtil.getVerticalResult(aCoupling),
                        mPaperUtil.getHorizontalResult(aCoupling));
            }
            break;
        // Final states. Coupling 0 always takes the last branch. For another coupling, the
        // CHECK_STATE left by the last STATE_MEASURE_3 state picks a replay of the as-found or
        // as-corrected list. Example: with CHECK_STATE AS_FOUND and aCoupling 2, each stored
        // as-found coupling up to CHECK_COUPLING_AS_FOUND is redrawn.
        case BaseStateMachine.STATE_NOT_MEASURING_ID:
        case BaseStateMachine.STATE_FULL_RESULT_FOUND_ID:
        case BaseStateMachine.STATE_FULL_RESULT_CORRECTED_ID:
            if (state.getId() == BaseStateMachine.STATE_NOT_MEASURING_ID) {
                mMeasurementCompleted = true;
            }
            if(aCoupling != 0 && GlobalValues.CHECK_STATE.equalsIgnoreCase("AS_FOUND") ) {
                Log.d(TAG,"IN AS_FOUND ");

                // The bound is inclusive. With CHECK_COUPLING_AS_FOUND = 2, entries 0, 1 and 2 are
                // read, and couplings without a stored entry are skipped.
                for(int i =0;i<=GlobalValues.CHECK_COUPLING_AS_FOUND;i++)
                {
                    if (i >= ResultPapersValues.AsFound.size() || ResultPapersValues.AsFound.get(i) == null)
                        continue;
                    String coupling = Character.toString((char) (i+65));
                    mPaperUtil.updateCouplingPapers(getMachineTrain(),
                            coupling, i,
                            ResultPapersValues.AsFound.get(i).getVerticalRatio(),
                            ResultPapersValues.AsFound.get(i).getVerticalOffset(),
                            ResultPapersValues.AsFound.get(i).getHorizontalRatio(),
                            ResultPapersValues.AsFound.get(i).getHorizontalOffset(),
                            ResultPapersValues.AsFound.get(i).isUsesGap());
                    mMyGLSurfaceView.setResultImages(i,
                            mPaperUtil.getVerticalResult(i),
                            mPaperUtil.getHorizontalResult(i));
                    // In the as-found replay a GL image is captured after each coupling redraw,
                    // while the as-corrected replay below captures once after its loop.
                    if(ismUseGap()) {
                       mMyGLSurfaceView.captureImage();
                    }
                }
            }
            else if(aCoupling != 0 && GlobalValues.CHECK_STATE.equalsIgnoreCase("AS_CORRECTED") ) {

                Log.d(TAG,"IN AS_CORRECTED ");
                // Same inclusive bound as the as-found loop, here against
                // CHECK_COUPLING_AS_CORRECTED.
                for(int i =0;i<=GlobalValues.CHECK_COUPLING_AS_CORRECTED;i++)
                {
                    if (i >= ResultPapersValues.AsCorrected.size() || ResultPapersValues.AsCorrected.get(i) == null)
                        continue;
                    String coupling = Character.toString((char) (i+65));
                    mPaperUtil.updateCouplingPapers(getMachineTrain(),
                            coupling, i,
                            ResultPapersValues.AsCorrected.get(i).getVerticalRatio(),
                            ResultPapersValues.AsCorrected.get(i).getVerticalOffset(),
                            ResultPapersValues.AsCorrected.get(i).getHorizontalRatio(),
                            ResultPapersValues.AsCorrected.get(i).getHorizontalOffset(),
                            ResultPapersValues.AsCorrected.get(i).isUsesGap());
                    mMyGLSurfaceView.setResultImages(i,
                            mPaperUtil.getVerticalResult(i),
                            mPaperUtil.getHorizontalResult(i));
                }
               if(ismUseGap()) {
                   mMyGLSurfaceView.captureImage();
               }

            }
            else {
                // Draws the current coupling from the live arrays and makes it the new snapshot
                // for the result states.
                mPaperUtil.updateCouplingPapers(getMachineTrain(),
                        couplingName, aCoupling,
                        mVerticalRatio[aCoupling],
                        mVerticalOffset[aCoupling],
                        mHorizontalRatio[aCoupling],
                        mHorizontalOffset[aCoupling], mUseGap);
                mMyGLSurfaceView.setResultImages(aCoupling,
                        mPaperUtil.getVerticalResult(aCoupling),
                        mPaperUtil.getHorizontalResult(aCoupling));

                updatedmHorizontalOffset = mHorizontalOffset[aCoupling];
                updatedmHorizontalRatio = mHorizontalRatio[aCoupling];
                updatedmVerticalOffset = mVerticalOffset[aCoupling];
                updatedmVerticalRatio = mVerticalRatio[aCoupling];
                updatedCoupling =aCoupling;
                Log.d(TAG,"IN ELSEEEE ismUseGap "+ismUseGap());
                if(ismUseGap()) {
                    mMyGLSurfaceView.captureImage();
                }
            }
            break;
        }
    }


    /**
     * Returns the machine-info update flag, not mUseGap; updateResultPapers uses it to decide
     * whether to capture GL images.
     */
    public boolean ismUseGap() {
        Log.d(TAG,"ismUseGap "+isCouplingDiamterUpdated);
        return isCouplingDiamterUpdated;
    }

    /**
     * Example: a list of size 1 and index 3 gets nulls added at 1, 2 and 3, then index 3 is set,
     * leaving size 4. An existing index is overwritten without growth.
     */
    private static void putResultPaper(List<ResultPaperObjects> list, int index, ResultPaperObjects object)
    {
        while (list.size() <= index)
        {
            list.add(null);
        }
        list.set(index, object);
    }
    /**
     * The cast holds because onCreate creates the fragment through
     * MeasurementControlFragment.newInstance.
     */
    public MeasurementControlFragment getMeasurementControlFragmentTrain()
    {
        return (MeasurementControlFragment) mMeasurementControlFragment;
    }
    /**
     * Replays a saved session from instance state or extras. The units always come from
     * MeasuringUnitManager, and for a new measurement nothing else is restored. Otherwise demo
     * mode, device connections and the open sub-screen are restored, the state machine is set to
     * not measuring, calculations and filter are reset, the manager is restored, and the arrays
     * are replaced by the saved ones. The saved measure state and GL scene are applied 1500 ms
     * later through the GL queue, on the UI thread.
     */
    private void setMeasurementsFromBundle(final Bundle bundle, boolean aNewMeasurement)
    {
        Log.v(TAG, "setMeasurementsFromBundle() New:" + aNewMeasurement + " ");

        setUnitM(MeasuringUnitManager.getMovable());
        setUnitS(MeasuringUnitManager.getStationary());

        if(aNewMeasurement)
        {
            return;
        }
        setDemoMode(bundle.getBoolean(STATE_MEASURE_IS_IN_DEMO));
        // Demo units force demo mode even when the saved flag is false.
        if (getUnitM() instanceof Demo || getUnitS() instanceof Demo)
        {
            setDemoMode(true);
        }

        if (!isDemoMode())
        {
            try {
                // Real units are announced to the connection listener as new devices so their
                // connections are set up again.
                getConnectionListener().onNewDevice(getUnitM());
                getConnectionListener().onNewDevice(getUnitS());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Set the state for the ui (if we where in menu)
        final int uiStateOrdinal = bundle.getInt(STATE_MEASURE_UI_STATE, UIState.MEASURING.ordinal());
        Log.d(TAG, "setMeasurementsFromBundle() UI-state: " + uiStateOrdinal);

        try {
            // An ordinal outside UIState's range throws before assignment and is caught below;
            // mUIState then keeps its earlier value and no sub-screen opens.
            mUIState = UIState.values()[uiStateOrdinal];

            switch (mUIState) {
                case MEASURING:
                    // Do nothing, this is default.
                    break;
                case SELECTDEVICE:
                    showSelectDevices(true);
                    break;
                case MACHINEINFO:
                    showMachineInfo();
                    break;
                case MEASURINGUNITS:
                    showMeasuringUnitsSetter();
                    break;
                default:
                    // Do nothing
                    break;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // The state machine starts from not measuring; the saved state is applied later in the
        // delayed block.
        setState(new NotMeasuringState(getStateMachine())); // TODO Shouldn't this be measuring ?
        mMeasurementManager.getCalculations().init();

        // Update the filter for the measuring manager and for the control fragment.
        updateFilter();

        MachineTrainMeasurementManager manager = (MachineTrainMeasurementManager) mMeasurementManager;
        // Measuring restarts with false before the manager restores its bundle state onto the
        // application's train.
        mMeasurementManager.startMeasuring(false);
        manager.restoreStateFromBundle(bundle, (MachineTrain) getTksaApplication().getMachine());

        mPaperUtil.updateDataArrays(((MachineTrainMeasurementManager) mMeasurementManager).getCouplingsCount());

        // Arrays are sized by the restored coupling count, then the four coupling arrays are
        // replaced by the saved ones, so their length is whatever was saved.
        initiateDataArrays(manager.getCouplingsCount());

        mHorizontalRatio  = bundle.getDoubleArray(STATE_MEASURE_HORIZONTAL_ANGLE);
        mHorizontalOffset = bundle.getDoubleArray(STATE_MEASURE_HORIZONTAL_OFFSET);
        mVerticalRatio    = bundle.getDoubleArray(STATE_MEASURE_VERTICAL_ANGLE);
        mVerticalOffset   = bundle.getDoubleArray(STATE_MEASURE_VERTICAL_OFFSET);

        mMeasurementControlFragment.setNewMeasurement(bundle.getBoolean(STATE_MEASURE_FIRST_MEASUREMENT));

        // Read now but applied only in the delayed block below.
        final IMeasureState measureState = (IMeasureState) bundle.getParcelable(STATE_MEASURE_STATE);

        if(mUsesFixedPositions)
            mFixedPositionsHelper.restoreFromBundle(bundle);

        // Restore the scene and the measure state once the GL view is ready
        mHandler.postDelayed(new Runnable() {
            // After 1500 ms the work goes through the GL queue and then back to the UI thread, so
            // it runs after the GL view has processed earlier queued work.
            public void run() {
                mMyGLSurfaceView.enqueue(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Saved so the loops below, which move the manager's current
                                // coupling, can put it back.
                                int currentCoupling = ((MachineTrainMeasurementManager) mMeasurementManager).getCurrentCoupling();
                                ((MachineTrainMeasurementManager) mMeasurementManager).getCurrentMotor();
                                float[] transform = bundle.getFloatArray(MeasureActivity.STATE_GL_SCENE_TRANSFORM);
                                String mLastArrowState = bundle.getString(BUNDLE_LAST_ARROW_STATE);
                                float[] mLastArrowColor = bundle.getFloatArray(BUNDLE_LAST_ARROW_COLOR);
                                // Transform, arrow state and arrow colour are restored together,
                                // and only when a transform was saved.
                                if (transform != null) {

                                    mMyGLSurfaceView.setSceneTransform(transform);
                                    mMyGLSurfaceView.setArrowStateFromBundle(mLastArrowState);
                                    mMyGLSurfaceView.setArrowColorFrombundle(mLastArrowColor);
                                }

                                // Without a saved state nothing more is restored, including the
                                // fixed-position notification and setState.
                                if (measureState == null) {
                                    Log.w(TAG, "Current measure state is null. Aborting");
                                    return;
                                }

                                switch (measureState.getId()) {
                                    // Demo units only refresh the alignment state by class; real
                                    // units restart horizontal alignment through the manager. Both
                                    // paths broadcast values and update the locked feet first.
                                    case BaseStateMachine.STATE_ALIGN_HORIZONTAL:
                                        mMeasurementManager.broadcastValues();
                                        updateTrainCalculationLockedFeet();

                                        if (isDemoMode()) {
                                            setState(AlignHorizontalState.class); // Refresh the state
                                        }
                                        else {
                                            ((MachineTrainMeasurementManager) mMeasurementManager).startHorizontalAlignment();
                                        }
                                        break;

                                    case BaseStateMachine.STATE_ALIGN_VERTICAL:

                                        mMeasurementManager.broadcastValues();
                                        updateTrainCalculationLockedFeet();

                                        if (isDemoMode()) {
                                            setState(AlignVerticalState.class); // Refresh the state
                                        }
                                        else {
                                            ((MachineTrainMeasurementManager) mMeasurementManager).startVerticalAlignment();
                                        }
                                        break;
                                    // Measurement states only rebroadcast values and reapply the
                                    // arrow state.
                                    case BaseStateMachine.STATE_MEASURE_1_FOUND_ID:
                                    case BaseStateMachine.STATE_MEASURE_2_FOUND_ID:
                                    case BaseStateMachine.STATE_MEASURE_3_FOUND_ID:
                                    case BaseStateMachine.STATE_MEASURE_1_CORRECTED_ID:
                                    case BaseStateMachine.STATE_MEASURE_2_CORRECTED_ID:
                                    case BaseStateMachine.STATE_MEASURE_3_CORRECTED_ID:
                                    case BaseStateMachine.STATE_REMEASURE:
                                        mMeasurementManager.broadcastValues();
                                        mMyGLSurfaceView.setArrowStateFromBundle(mLastArrowState);
                                        break;
                                    case BaseStateMachine.STATE_ALIGN_SHIM:

                                        mMeasurementManager.broadcastValues();
                                        TrainCalculation calculation = updateTrainCalculationLockedFeet();

                                        // Replays only the shims. The zeros are not NaN, so the
                                        // current coupling's offsets and ratios become 0, and
                                        // onValue negates the shims.
                                        onValue(0, 0, 0, 0, 0, 0,
                                                calculation.getFrontFootShim(), calculation.getBackFootShim(), 0, 0);

                                        break;

                                    // Each coupling becomes current in turn, and its as-corrected
                                    // values go through onValue, with the angles also passed as
                                    // ratios. A coupling that is not a ReportCoupling throws; the
                                    // exception is printed and values are still broadcast. The
                                    // saved current coupling is restored afterwards.
                                    case BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID:
                                    case BaseStateMachine.STATE_FULL_RESULT_CORRECTED_ID:
                                        MachineTrain machineN =
                                                (MachineTrain) ((MachineTrainApplication) getApplication()).getMachine();
                                        for (int i = 0; i < machineN.getCouplings().size(); i++) {
                                            ((MachineTrainMeasurementManager) mMeasurementManager).setCurrentCoupling(i);
                                            ReportCoupling couplingN = null;
                                            try {
                                                couplingN = (ReportCoupling) machineN.getCouplings().get(i);

                                                onValue(couplingN.getHorizontalAngleAsCorrected(), couplingN.getHorizontalOffsetAsCorrected(),
                                                        0, 0,
                                                        couplingN.getVerticalAngleAsCorrected(), couplingN.getVerticalOffsetAsCorrected(),
                                                        0, 0, couplingN.getHorizontalAngleAsCorrected(),
                                                        couplingN.getVerticalAngleAsCorrected());

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            mMeasurementManager.broadcastValues();
                                        }
                                        ((MachineTrainMeasurementManager) mMeasurementManager).setCurrentCoupling(currentCoupling);

                                        break;
                                    // Same loop as the corrected case, with as-found fields.
                                    case BaseStateMachine.STATE_FULL_RESULT_FOUND_ID:
                                        // Broadcast all as found values
                                        MachineTrain machineF =
                                                (MachineTrain) ((MachineTrainApplication) getApplication()).getMachine();
                                        for (int i = 0; i < machineF.getCouplings().size(); i++) {
                                            ((MachineTrainMeasurementManager) mMeasurementManager).setCurrentCoupling(i);
                                            ReportCoupling couplingF = null;
                                            try {
                                                couplingF = (ReportCoupling) machineF.getCouplings().get(i);
                                                onValue(couplingF.getHorizontalAngleAsFound(), couplingF.getHorizontalOffsetAsFound(),
                                                        0, 0,
                                                        couplingF.getVerticalAngleAsFound(), couplingF.getVerticalOffsetAsFound(),
                                                        0, 0, couplingF.getHorizontalAngleAsFound(),
                                                        couplingF.getVerticalAngleAsFound());

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            mMeasurementManager.broadcastValues();
                                        }
                                        ((MachineTrainMeasurementManager) mMeasurementManager).setCurrentCoupling(currentCoupling);
                                        break;
                                    // Coupling 0 only rebroadcasts. For any other current
                                    // coupling, as-found values are replayed for all couplings,
                                    // and only ClassCastException is caught in this loop.
                                    case BaseStateMachine.STATE_RESULT_AS_FOUND_ID:
                                        if (((MachineTrainMeasurementManager) mMeasurementManager).getCurrentCoupling() == 0) {
                                            // If main coupling do nothing
                                            mMeasurementManager.broadcastValues();
                                        } else {
                                            // Broadcast all as found values
                                            MachineTrain machine = (MachineTrain) ((MachineTrainApplication) getApplication()).getMachine();
                                            for (int i = 0; i < machine.getCouplings().size(); i++) {
                                                ((MachineTrainMeasurementManager) mMeasurementManager).setCurrentCoupling(i);
                                                ReportCoupling coupling = null;
                                                try {
                                                    coupling = (ReportCoupling) machine.getCouplings().get(i);
                                                    onValue(coupling.getHorizontalAngleAsFound(), coupling.getHorizontalOffsetAsFound(),
                                                            0, 0,
                                                            coupling.getVerticalAngleAsFound(), coupling.getVerticalOffsetAsFound(),
                                                            0, 0, coupling.getHorizontalAngleAsFound(),
                                                            coupling.getVerticalAngleAsFound());

                                                } catch (ClassCastException e) {
                                                    e.printStackTrace();
                                                }
                                                mMeasurementManager.broadcastValues();
                                            }
                                            ((MachineTrainMeasurementManager) mMeasurementManager).setCurrentCoupling(currentCoupling);
                                        }
                                        break;
                                    default:
                                        Log.w(TAG, "setMeasurementsFromBundle " + uiStateOrdinal);
                                        break;
                                }

                                // The fixed-position helper hears the restored state before it is
                                // set on the state machine.
                                if (mUsesFixedPositions)
                                    mFixedPositionsHelper.onNewMeasurementState(measureState);
                                setState(measureState);

                            }
                        });
                        return null;
                    }
                });
            }
        }, 1500);
    }

    /**
     * Points the train calculation at the manager's current coupling and motor before the
     * conditional locked-feet update, and returns it so callers can read the shim values.
     */
    private TrainCalculation updateTrainCalculationLockedFeet()
    {
        Log.v(TAG, "updateTrainCalculationLockedFeet()");
        MachineTrainMeasurementManager manager = (MachineTrainMeasurementManager) mMeasurementManager;
        TrainCalculation calculation = manager.getTrainCalculation();
        calculation.setCoupling(manager.getCurrentCoupling());
        calculation.setMotor(manager.getCurrentMotor());
        calculation.updateLockedFeetConditionally();
        return calculation;
    }

    /**
     * Filter length is 1 unless extended_filter is on; then filter_length is used, defaulting to
     * 1. Example: extended on with length 5 gives 5, while extended off gives 1 whatever length is
     * stored. Manager and fragment always receive the same value.
     */
    private void updateFilter()
    {
        Log.v(TAG, "updateFilter()");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean useExtendedFilter = prefs.getBoolean("extended_filter", false);
        int filter = 1;

        if (useExtendedFilter)
        {
            filter = prefs.getInt("filter_length", 1);
        }

        mMeasurementManager.setFilterLength(filter);
        mMeasurementControlFragment.setFilterLength(filter);
    }

    //
    // Methods for showing the different tabs
    //
    private void showSelectDevices(final boolean usePreferredUnits)
    {
        // mUIState is set at once and again when the delayed launch runs, so state saved during
        // the 800 ms delay already names device selection.
        Log.v(TAG, "showSelectDevices()");
        mUIState = UIState.SELECTDEVICE;
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mUIState = UIState.SELECTDEVICE;

                // We want to keep the connections to the units when going to other activities
                setKeepConnection();
                SelectDeviceActivity.startActivityForResult(MeasureActivity.this,
                        mView,
                        true,
                        usePreferredUnits,
                        getUnitS(),
                        getUnitM(),
                        true,
                        ACTION_SELECT_DEVICES);
            }
        }, SELECT_DEVICE_ACTIVITY_DELAY);
    }

    /**
     * A negative current coupling is clamped to 0 and written back to the manager before launch.
     * The last argument is true when a state exists and it is not the first as-found point, and
     * false before any state has arrived.
     */
    private void showMachineInfo()
    {
        Log.v(TAG, "showMachineInfo()");
        mUIState = UIState.MACHINEINFO;
        // We want to keep the connections to the units when going to other activities
        setKeepConnection();

        int currentCoupling = ((MachineTrainMeasurementManager)mMeasurementManager).getCurrentCoupling();
        if (currentCoupling < 0 )
        {
            currentCoupling = 0;
            ((MachineTrainMeasurementManager)mMeasurementManager).setCurrentCoupling(currentCoupling);
        }
        MachineInfoActivity.startActivityForResult(this, mView, ACTION_MACHINE_INFO, currentCoupling, mMeasureState != null && mMeasureState.getId() != BaseStateMachine.STATE_MEASURE_1_FOUND_ID);
    }


    public AbstractMeasurementControlFragment getMeasurementControlFragment() {
        return mMeasurementControlFragment;
    }

    /**
     * The machine is read before posting. The launch goes through runOnUiThread, which runs at
     * once when already on the UI thread.
     */
    public void showMeasuringUnitsSetter()
    {
        Log.d(TAG, "showMeasuringUnitsSetter()");
        mUIState = UIState.MEASURINGUNITS;
        // We want to keep the connections to the units when going to other activities
        setKeepConnection();

        final Machine machine = getTksaApplication().getMachine();

        MeasureActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MeasuringUnitActivity.startActivityForResult(MeasureActivity.this,
                        mView,
                        ACTION_MEASURING_UNITS,
                        ((MachineTrainMeasurementManager)mMeasurementManager).getCurrentCoupling(),
                        machine.getMachineUuid());
            }
        });

    }

    @Override
    public void onDevicesConnected() {

    }

    @Override
    public void isCurrentMotorLocked(int pFrontFeetLocked, int pBackFeetLocked) {

    }
}
