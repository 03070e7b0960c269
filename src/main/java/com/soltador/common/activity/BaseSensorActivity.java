/*
 * Abstract base activity that binds to the sensor service, connects a movable and a stationary
 * measuring unit, and switches their lasers as the measurement state changes. Each onResume binds
 * to the service. onServiceConnected then registers listeners and connects the units, and
 * calibration callbacks through MainConnectionListener record each unit and reapply the laser
 * flag. onNewMeasurementState turns state ids into demo-device events and laser on/off decisions,
 * with mDemoEvent remembering the last event sent. On finish the application's ongoing report is
 * inserted or updated through subclass hooks, and the outcome goes back to the caller in the
 * result intent.
 */
package com.soltador.common.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.soltador.GlobalValues;
import com.soltador.calculation.calibration.CalibrationData;
import com.soltador.common.R;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.fragment.sensorstatus.AbstractSensorStatusFragment;
import com.soltador.common.fragment.sensorstatus.SensorStatusFragmentListener;
import com.soltador.common.helper.ReportDBHelperInterface;
import com.soltador.common.measurement.IMeasurementManager;
import com.soltador.common.measurement.listener.IMeasureStateListener;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measuringunit.Demo;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.object.ShaftWarning;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.IConnectionListener;
import com.soltador.common.service.ISensorService;
import com.soltador.common.service.SensorService;
import com.soltador.common.service.SensorState;
import com.soltador.objects.CommonReport;
import com.soltador.objects.Machine;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The report type is bound to the machine type, so insertNewReport and updateOldReport receive the
 * subclass's concrete report. The activity is also the ServiceConnection for its own binding and
 * the dismiss listener for the sensor status dialog.
 */
public abstract class BaseSensorActivity<GenericMachine extends Machine, GenericReport extends CommonReport<GenericMachine>> extends
		ToolbarActivity implements ServiceConnection, IMeasureStateListener, SensorStatusFragmentListener,
		DialogInterface.OnDismissListener {

	private static final String TAG = "BaseSensorActivity";
	/**
	 * When the app's package name contains this text, finish returns the report in the result
	 * intent rather than writing it to shared preferences.
	 */
	private static final String MACHINE_TRAIN_SHAFT_ALIGNMENT_PACKAGE = "com.soltador.train";

	/**
	 * Result extra keys, read back by the static getReportFromBundle and
	 * getIsMeasurementDoneFromBundle.
	 */
	private static final String REPORT_TAG = "report";
	private static final String REPORT_DONE = "report_done";

	/**
	 * The same key is used in the saved-state bundle and in the launching intent's extras, so a
	 * caller can preset the direction and recreation keeps it.
	 */
	private static final String BUNDLE_MEASUREMENT_DIRECTION = "BUNDLE_MEASUREMENT_DIRECTION";

	/**
	 * Assigned by subclasses; onCalibrationData forwards calibration data only while it is
	 * non-null.
	 */
	protected IMeasurementManager mMeasurementManager;

	/**
	 * Binder proxy, null until onServiceConnected assigns it; every call to the service first
	 * checks it for null.
	 */
	private ISensorService mSensorService;
	/**
	 * A single listener is created with the activity and handed to subclasses through
	 * getConnectionListener.
	 */
	private MainConnectionListener mConnectionListener = new MainConnectionListener ();

	/**
	 * Only setDemoMode changes this. While true, onResume skips connecting, and laser commands
	 * from state changes and from the status dialog are skipped.
	 */
	private boolean mDemoMode;
	private boolean mKeepConnection;
	/**
	 * Set by setMeasurementDone; finish writes the report only when it is true.
	 */
	private boolean mIsMeasurementDone;

	/**
	 * True between onResume and onPause. The service connection and calibration callbacks arrive
	 * later and asynchronously, so they switch lasers only while this is set.
	 */
	private boolean mResumed;
	protected ShaftWarning mShaftWarning;

    /**
     * Last demo event sent. onCalibrationData resends it when a stationary demo unit reports, and
     * the values-measurement state steps on from it.
     */
    private int mDemoEvent = SensorService.DEMO_REQUEST_12_O_CLOCK_FOUND;

	/*
	 * Laser control flag: whether the lasers of the measuring units should be on.
	 */
	private boolean mLaserControl = true;

	/**
	 * Measurement direction.<br>
	 * False = normal direction, i.e. movable unit connected to the
	 * movable shaft and stationary unit to the stationary shaft.<br>
	 * True = reverse direction, i.e. stationary unit connected to the
	 * movable shaft and movable unit to the stationary shaft
	 */
	protected boolean mReverseMeasurement = false;

	/**
	 * Last connection status reported by the SensorService.
	 */
	protected SensorState mSensorState;

	/**
	 * The units start null and are set by setUnitS and setUnitM, normally from onCalibrationData.
	 * Connect and laser methods return early while either unit is null.
	 */
	private MeasuringUnit mStationary;
	private MeasuringUnit mMovable;
	private ReportDBHelperInterface<GenericReport> mReportDBHelper;
	/**
	 * Holds the path returned by cloning the machine photo in finish.
	 */
	private String newPhoto;

	/**
	 * Called from onSaveInstanceState and from onPause through storeMeasuredResults, after the
	 * direction is already in the bundle, so subclasses add their own keys beside it.
	 */
	protected abstract void storeSavedState(Bundle savedInstanceState);

	public abstract void onDevicesConnected();

	@Override
	public abstract void requestSelectHardware(final View v);

	/**
	 * Called only from onCreate, and only when the fragment manager holds no fragment under the
	 * status tag.
	 */
	protected abstract AbstractSensorStatusFragment instantiateSensorStatusFragment();

	/**
	 * Called on every onServiceConnected, before the units are connected.
	 */
	protected abstract void registerListeners();

	protected abstract void unregisterListeners();

	protected abstract void insertNewReport(GenericReport report);
	protected abstract void updateOldReport(GenericReport report);

	protected AbstractSensorStatusFragment mSensorStatusFragment;

	public abstract void onSensorStatusOpened();

	public abstract void onSensorStatusClosed();

	/**
	 * The direction comes from saved state first, otherwise from the intent extra, otherwise it
	 * stays false. After rotation, for example, the saved value wins even if the intent says
	 * otherwise.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);

		mShaftWarning = new ShaftWarning(this);

		// Checks if the sensor status fragment is already here otherwise instantiate new one
		if ((mSensorStatusFragment = (AbstractSensorStatusFragment) getSupportFragmentManager().findFragmentByTag (AbstractSensorStatusFragment.TAG)) == null){
            mSensorStatusFragment = instantiateSensorStatusFragment();
		}

        final Bundle bundle = getIntent().getExtras();

		if (savedInstanceState != null) {
			mReverseMeasurement = savedInstanceState.getBoolean(BUNDLE_MEASUREMENT_DIRECTION);
		}
		else if (bundle != null && bundle.containsKey(BUNDLE_MEASUREMENT_DIRECTION)){
			mReverseMeasurement = bundle.getBoolean(BUNDLE_MEASUREMENT_DIRECTION);
		}
	}

	/**
	 * Re-requests sensor landscape on every configuration change when the landscapeOnly resource
	 * is true.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Lock orientation in an activity in case only landscape mode is allowed.
		final boolean mIsLandscapeOnly = getResources().getBoolean(R.bool.landscapeOnly);
		if (mIsLandscapeOnly) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}

	/**
	 * Fills the field only when it is empty, so it never replaces a fragment found or created in
	 * onCreate.
	 */
	protected void loadSensorStatusFragment (AbstractSensorStatusFragment frag){
		if (mSensorStatusFragment == null){
			mSensorStatusFragment = frag;
		}
	}

	/**
	 * The activity binds on every resume. On the first resume the service is still null, so
	 * connecting and laser calls return early and the work happens in onServiceConnected. On later
	 * resumes the existing proxy reconnects straight away.
	 */
	@Override
	public void onResume() {
		mResumed = true;
		super.onResume ();
		Log.d (TAG, "onResume()");

		if (!mDemoMode) {
			connectToMeasuringUnits (mMovable, mStationary);
			controlMeasuringUnitLaser(mMovable, mStationary, mLaserControl);
		}
		bindToSensorService ();
	}

    /**
     * unbindService throws IllegalArgumentException when no binding is registered; that case is
     * only logged.
     */
    @Override
    protected void onDestroy() {
		super.onDestroy ();
        try {
            unbindService(this);
        }catch (IllegalArgumentException e){
            Log.w (TAG, e.getMessage());
        }
    }

    /**
     * Every pause copies the direction and the subclass state into the application's stored
     * bundle.
     */
    @Override
	public void onPause() {
		mResumed = false;
		super.onPause ();
		Log.v (TAG, "onPause()");

		storeMeasuredResults();
	}

	/**
	 * openSensorStatus forces the lasers on while the dialog shows if mLaserControl is false.
	 * Dismissing turns them off again, so the lasers return to the flag.
	 */
	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		Log.v (TAG, "onDismiss()");
		onSensorStatusClosed ();

		if (!isDemoMode () && !mLaserControl ) {
			controlMeasuringUnitLaser(mMovable, mStationary, false);
		}
	}

	/**
	 * Only a binding whose component is SensorService is handled. Listeners are registered before
	 * connecting, lasers are switched only when resumed, and the fragment is told last.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.v(TAG, "onServiceConnected()");
		if (SensorService.class.getName().equals(name.getClassName())) {
			mSensorService = ISensorService.Stub.asInterface(service);
			registerListeners ();
			connectToMeasuringUnits (mMovable, mStationary);
			if (mResumed) {
				Log.v (TAG, "Controlling laser in resumed state.");
				controlMeasuringUnitLaser(mMovable, mStationary, mLaserControl);
			}
			Log.d(TAG, "Connected to SensorService");
			if (mSensorStatusFragment != null) {
				mSensorStatusFragment.onSensorServiceConnected (true);
			}
		}
	}

	/**
	 * Only the status fragment is told. The stored proxy and units are left as they are.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.v(TAG, "onServiceDisconnected()");
		if (mSensorStatusFragment != null) {
			mSensorStatusFragment.onSensorServiceConnected (false);
		}
	}

	/**
	 * The report is written only when the measurement is done, an ongoing report exists and it
	 * asks for a db change; otherwise the result is RESULT_CANCELED.
	 */
	@Override
	public void finish (){
		Log.v(TAG, "finish()");

		CommonReport tempReport = ((TksaApplication) getApplication()).getOngoingMeasurement();


		if (mIsMeasurementDone && tempReport != null && tempReport.shouldWeModifyDb()) {
			final Intent result = new Intent();
			result.putExtra(REPORT_DONE, mIsMeasurementDone);

			// Without an as-found result nothing is passed back. With one, the package check
			// chooses between the intent extra and a Gson JSON string stored under "myobject" in
			// the default shared preferences.
			if (tempReport.getResultAsFound() != null) {
				if(getApplicationContext().getPackageName().contains(MACHINE_TRAIN_SHAFT_ALIGNMENT_PACKAGE)) {
					result.putExtra(REPORT_TAG, tempReport);
				} else {
					final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
					editor.putString("myobject", new Gson().toJson(tempReport));
					editor.commit();
				}
			}

			// On insert the machine photo is cloned so the new report points to its own file. Any
			// exception is only printed, and the insert still runs with the old photo reference.
			if (tempReport.shouldWeUseInsert()){
				try {
					newPhoto = ImageHelper.cloneImageFile(this,tempReport.getMachine().getPhotoData());
					tempReport.getMachine().setPhotoData(newPhoto);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				insertNewReport((GenericReport) tempReport);
			}
			else if(tempReport.getId() != -1){
				Log.d(TAG,"INSIDE ELSE1 " + tempReport.getNotes());
				tempReport.setNotes(GlobalValues.report_notes);
				tempReport.getCompany().setCompany(GlobalValues.companyName);
				tempReport.getCompany().setOperator(GlobalValues.operatorName);
				tempReport.setName(GlobalValues.report_name);
				updateOldReport((GenericReport) tempReport);
			}
			
			// RESULT_OK with the done flag is set even when neither the insert nor the update
			// branch ran.
			setResult(RESULT_OK, result);
		}
		else {
			Log.d(TAG, "Not modifying db");
			setResult(RESULT_CANCELED);
		}

		super.finish();
	}

	@Override
	public ShaftWarning getShaftWarning (){
		return mShaftWarning;
	}

	public void setKeepConnection() { this.mKeepConnection = true; }

	/**
	 * Sends laser-on without changing mLaserControl, so the next state change still compares
	 * against the old flag.
	 */
	public void forceLasersOn() {
		controlMeasuringUnitLaser(mMovable, mStationary, true);
	}

	/**
	 * Does nothing until the service is bound and both units are known. A RemoteException is only
	 * printed.
	 */
	protected void connectToMeasuringUnits(final MeasuringUnit movable, final MeasuringUnit stationary) {
		if (getSensorService () == null || movable == null || stationary == null){
			return;
		}

		Log.d(TAG, "Connecting to devices " + movable.getSerialNo () + " and " + stationary.getSerialNo ());

		try {
			getSensorService ().connect (movable, stationary);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when the service is not bound.
	 */
	protected void disconnectFromMeasuringUnits() {
		Log.v(TAG, "disconnectFromMeasuringUnits()");

		if (getSensorService () == null){
			return;
		}

		try {
 			getSensorService ().disconnect ();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Control laser of both measuring units.
	 */
	protected void controlMeasuringUnitLaser(final MeasuringUnit movable, final MeasuringUnit stationary,
											 final boolean laserControl) {
		// Both units get the same command, and the shaft warning flags change only after both
		// service calls succeed. If the first call throws, the second unit and the warnings are
		// left unchanged.
		if (getSensorService () == null || movable == null || stationary == null){
			return;
		}

		Log.d(TAG, "Controlling laser of devices " + movable.getSerialNo () + " and " + stationary.getSerialNo ());

		try {
			getSensorService ().controlLaser(movable, laserControl);
			getSensorService ().controlLaser(stationary, laserControl);
			getShaftWarning().setLaserControlStationary(laserControl);
			getShaftWarning().setLaserControlMovable(laserControl);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * BIND_AUTO_CREATE starts the service if needed. The proxy arrives later in
	 * onServiceConnected, and a SecurityException is only printed.
	 */
	private void bindToSensorService() {
		Log.v (TAG, "bindToSensorService()");

		Intent intent = new Intent(this, SensorService.class);

		try {
			this.bindService(intent, this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The last cached sensor state is handed to the fragment before it is shown. If show throws
	 * IllegalStateException, onSensorStatusOpened and the forced laser-on are skipped.
	 */
	public void openSensorStatus (){
		Log.v(TAG, "openSensorStatus()");
		final FragmentManager fragMan = getSupportFragmentManager();

		mSensorStatusFragment.setSensorState (mSensorState);

		if (!mSensorStatusFragment.isVisible()) {
			try {
				mSensorStatusFragment.show(fragMan, AbstractSensorStatusFragment.TAG);
				onSensorStatusOpened ();
				if (!isDemoMode () && !mLaserControl) {
					controlMeasuringUnitLaser(mMovable, mStationary, true);
				}
			}catch (IllegalStateException e){
				Log.e (TAG, e.getMessage ());
			}
		}
	}

	@Override
	public void onNewMeasurementState(final IMeasureState newState) {
		Log.v (TAG, "onNewMeasurementState " + newState.toString());
		/*
		 * This method controls whether lasers should be on or off and demo mode screen.
		 * It also controls demo mode events.
		 */
		int demoEvent = -1;
		// demoEvent stays -1 when nothing is to be sent. laserControl starts as the current flag,
		// so states that do not set it leave the lasers unchanged.
		boolean laserControl = mLaserControl;
		final int id = newState.getId();

		switch (id) {
			case BaseStateMachine.STATE_MEASURE_1_FOUND_ID:
				// The reverse direction swaps the 3 and 9 o'clock events. For example, with
				// reverse set, the first found position sends the 3 o'clock request.
				demoEvent = mReverseMeasurement ? SensorService.DEMO_REQUEST_3_O_CLOCK_FOUND : SensorService.DEMO_REQUEST_9_O_CLOCK_FOUND;
				laserControl = true;
				break;
			case BaseStateMachine.STATE_MEASURE_2_FOUND_ID:
				demoEvent = SensorService.DEMO_REQUEST_12_O_CLOCK_FOUND;
				break;
			case BaseStateMachine.STATE_MEASURE_3_FOUND_ID:
				demoEvent = mReverseMeasurement ? SensorService.DEMO_REQUEST_9_O_CLOCK_FOUND : SensorService.DEMO_REQUEST_3_O_CLOCK_FOUND;
				break;
			case BaseStateMachine.STATE_MEASURE_1_CORRECTED_ID:
			case BaseStateMachine.STATE_VERTICAL_1_CORRECTED_ID:
				demoEvent = mReverseMeasurement ? SensorService.DEMO_REQUEST_3_O_CLOCK_CORRECTED : SensorService.DEMO_REQUEST_9_O_CLOCK_CORRECTED;
				laserControl = true;
				break;
			case BaseStateMachine.STATE_MEASURE_2_CORRECTED_ID:
			case BaseStateMachine.STATE_VERTICAL_2_CORRECTED_ID:
				demoEvent = SensorService.DEMO_REQUEST_12_O_CLOCK_CORRECTED;
				break;
			case BaseStateMachine.STATE_MEASURE_3_CORRECTED_ID:
			case BaseStateMachine.STATE_VERTICAL_3_CORRECTED_ID:
				demoEvent = mReverseMeasurement ? SensorService.DEMO_REQUEST_9_O_CLOCK_CORRECTED : SensorService.DEMO_REQUEST_3_O_CLOCK_CORRECTED;
				break;
			case BaseStateMachine.STATE_RESULT_AS_FOUND_ID:
			case BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID:
			case BaseStateMachine.STATE_ALIGN_SHIM:
			case BaseStateMachine.STATE_REMEASURE:
				laserControl = false;
				break;
			// With the default 2000 ms the final event goes out after 2 s. When the last event was
			// align-vertical, a rotation or nine event goes out at 2 s and the final one at 6 s.
			// The final event depends on whether the ongoing report has an as-corrected result.
			case BaseStateMachine.STATE_ALIGN_HORIZONTAL: {
				final Handler handler = new Handler();
				int delay = 2000;

				// An extra demo step is sent first when coming from event 8
				if (mDemoEvent == SensorService.DEMO_REQUEST_ALIGN_VERTICAL) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mDemoEvent = mReverseMeasurement ? SensorService.DEMO_REQUEST_ALIGN_HORIZONTAL_ROTATION : SensorService.DEMO_REQUEST_ALIGN_HORIZONTAL_NINE;

							if (mSensorService != null) {
								try {
									mSensorService.onDemoEvent(mDemoEvent);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						}
					}, 2000);
					delay = 6000;
				}

				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (((TksaApplication)getApplication()).getOngoingMeasurement().getResultAsCorrected() != null) {
							mDemoEvent = SensorService.DEMO_REQUEST_ALIGN_HORIZONTAL_CORRECTED;
						} else {
							mDemoEvent = mReverseMeasurement ? SensorService.DEMO_REQUEST_ALIGN_HORIZONTAL : SensorService.DEMO_REQUEST_ALIGN_HORIZONTAL_NINE;
						}

						if (mSensorService != null) {
							try {
								mSensorService.onDemoEvent(mDemoEvent);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				}, delay);

				laserControl = true;
				break;
			}
			// Sends the vertical rotation event after 3 s, then the vertical event, or its
			// corrected version when a corrected result exists, after 9 s.
			case BaseStateMachine.STATE_ALIGN_VERTICAL: {
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mDemoEvent = SensorService.DEMO_REQUEST_ALIGN_VERTICAL_ROTATION;

						if (mSensorService != null) {
							try {
								mSensorService.onDemoEvent(mDemoEvent);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				}, 3000);

				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (((TksaApplication)getApplication()).getOngoingMeasurement().getResultAsCorrected() != null) {
							mDemoEvent = SensorService.DEMO_REQUEST_ALIGN_VERTICAL_CORRECTED;
						} else {
							mDemoEvent = SensorService.DEMO_REQUEST_ALIGN_VERTICAL;
						}

						if (mSensorService != null) {
							try {
								mSensorService.onDemoEvent(mDemoEvent);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				}, 9000);

				laserControl = true;
				break;
			}
			// For these states the state id itself is sent as the demo event.
			case BaseStateMachine.STATE_MEASURE_FLL_FOUND_ID:
			case BaseStateMachine.STATE_MEASURE_FLL_CORRECTED_ID:
				demoEvent = id;
				laserControl = true;
				break;
			case BaseStateMachine.STATE_MEASURE_FLT_FOUND_ID:
			case BaseStateMachine.STATE_MEASURE_BRL_FOUND_ID:
			case BaseStateMachine.STATE_MEASURE_BRT_FOUND_ID:
			case BaseStateMachine.STATE_MEASURE_FRL_FOUND_ID:
			case BaseStateMachine.STATE_MEASURE_FRT_FOUND_ID:
			case BaseStateMachine.STATE_MEASURE_BLL_FOUND_ID:
			case BaseStateMachine.STATE_MEASURE_BLT_FOUND_ID:
			case BaseStateMachine.STATE_MEASURE_FLT_CORRECTED_ID:
			case BaseStateMachine.STATE_MEASURE_BRL_CORRECTED_ID:
			case BaseStateMachine.STATE_MEASURE_BRT_CORRECTED_ID:
			case BaseStateMachine.STATE_MEASURE_FRL_CORRECTED_ID:
			case BaseStateMachine.STATE_MEASURE_FRT_CORRECTED_ID:
			case BaseStateMachine.STATE_MEASURE_BLL_CORRECTED_ID:
			case BaseStateMachine.STATE_MEASURE_BLT_CORRECTED_ID:
				demoEvent = id;
				break;
			// After 3 s this sends axis A, or the horizontal corrected event when a corrected
			// result exists; axis B below works the same way.
			case BaseStateMachine.STATE_ALIGN_AXIS_A:
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (((TksaApplication)getApplication()).getOngoingMeasurement().getResultAsCorrected() != null) {
							mDemoEvent = SensorService.DEMO_REQUEST_ALIGN_HORIZONTAL_CORRECTED;
						} else {
							mDemoEvent = SensorService.DEMO_REQUEST_ALIGN_AXIS_A;
						}

						if (mSensorService != null) {
							try {
								mSensorService.onDemoEvent(mDemoEvent);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				}, 3000);

				laserControl = true;
				break;
			case BaseStateMachine.STATE_ALIGN_AXIS_B:
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (((TksaApplication)getApplication()).getOngoingMeasurement().getResultAsCorrected() != null) {
							mDemoEvent = SensorService.DEMO_REQUEST_ALIGN_HORIZONTAL_CORRECTED;
						} else {
							mDemoEvent = SensorService.DEMO_REQUEST_ALIGN_AXIS_B;
						}

						if (mSensorService != null) {
							try {
								mSensorService.onDemoEvent(mDemoEvent);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				}, 3000);

				laserControl = true;
				break;
			// When a corrected result exists, mDemoEvent is not changed and the previous event is
			// sent again after 1 s.
			case BaseStateMachine.STATE_ALIGN_SHIM_VERTICAL:
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (((TksaApplication)getApplication()).getOngoingMeasurement().getResultAsCorrected() == null) {
							mDemoEvent = SensorService.DEMO_REQUEST_ALIGN_SHIM_VERTICAL;
						}

						if (mSensorService != null) {
							try {
								mSensorService.onDemoEvent(mDemoEvent);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				}, 1000);

				laserControl = false;
				break;
			case BaseStateMachine.STATE_MEASURE_4_FOUND_ID:
				demoEvent = SensorService.DEMO_REQUEST_6_O_CLOCK_FOUND;
				break;
			case BaseStateMachine.STATE_VALUES_MEASUREMENT_ID:
				// Continue the demo sequence from the last sent event
				switch (mDemoEvent) {
					case SensorService.DEMO_REQUEST_9_O_CLOCK_FOUND:
						demoEvent = SensorService.DEMO_REQUEST_12_O_CLOCK_FOUND;
						break;
					case SensorService.DEMO_REQUEST_12_O_CLOCK_FOUND:
						demoEvent = SensorService.DEMO_REQUEST_3_O_CLOCK_FOUND;
						break;
					case SensorService.DEMO_REQUEST_3_O_CLOCK_FOUND:
						demoEvent = SensorService.DEMO_REQUEST_6_O_CLOCK_FOUND;
						break;
					case SensorService.DEMO_REQUEST_6_O_CLOCK_FOUND:
						demoEvent = SensorService.DEMO_REQUEST_9_O_CLOCK_FOUND;
						break;
					default:
						demoEvent = -1;
						break;
				}
				laserControl = true;
				break;
			default:	// for all the other states do not send messages in the demo mode
				break;
		}

		/*
		 * Send message to the demo device in demo mode.
		 */
		if (demoEvent > -1 ) {
			mDemoEvent = demoEvent;

			if (mSensorService != null) {
				try {
					mSensorService.onDemoEvent(demoEvent);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

        // A command is sent only when the wanted state differs from the flag and demo mode is off.
        // The unit order does not matter because both units get the same command.
        if (laserControl != mLaserControl && !mDemoMode) {
			mLaserControl = laserControl;
			controlMeasuringUnitLaser(mStationary, mMovable, laserControl);
        }
	}

	public ISensorService getSensorService() {
		return mSensorService;
	}

	public boolean isLaserControl() {
		return mLaserControl;
	}

	/**
	 * Only stores the flag. Nothing reaches the units until a later connect, resume, calibration
	 * callback or state change.
	 */
	public void setLaserControl(boolean laserControl) {
		Log.v (TAG, "setLaserControl() " + laserControl);
		this.mLaserControl = laserControl;
	}

	/**
	 * A fresh bundle is built on each pause and replaces the one stored in the application.
	 */
	private void storeMeasuredResults() {
		final Bundle inSaveInstanceState = new Bundle ();
		inSaveInstanceState.putBoolean(BUNDLE_MEASUREMENT_DIRECTION, mReverseMeasurement);
		storeSavedState(inSaveInstanceState);
		((TksaApplication)getApplication()).setStoredBundle(inSaveInstanceState);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(BUNDLE_MEASUREMENT_DIRECTION, mReverseMeasurement);
		storeSavedState(outState);
	}

	protected MainConnectionListener getConnectionListener() {
		return mConnectionListener;
	}

	/**
	 * Stub for the service's connection callbacks. Selected-device and new-device callbacks are
	 * ignored.
	 */
	public class MainConnectionListener extends IConnectionListener.Stub {

		protected MainConnectionListener() {
		}

		/**
		 * The state is cached so openSensorStatus can pass it to a fragment that is shown later.
		 */
		@Override
		public void onConnectionStatus(final SensorState state) throws RemoteException {
			Log.v (TAG, "onConnectionStatus()");

			Log.d(TAG, "Connection status changed: " + state);
			mSensorState = state;

			if (mSensorStatusFragment != null) {
				mSensorStatusFragment.setSensorState (state);
			}
		}

		@Override
		public void onSelectedDevices(MeasuringUnit unitS, MeasuringUnit unitM) throws RemoteException {

		}

		@Override
		public void onNewDevice(final MeasuringUnit device) throws RemoteException {

		}

		/**
		 * Each reported unit is stored by its device type. For a stationary Demo unit, the current
		 * demo event is resent and onDevicesConnected is called. Lasers are then reapplied once
		 * both units are known and the activity is resumed.
		 */
		@Override
		public void onCalibrationData (final DeviceType device,
									   final MeasuringUnit unit) throws RemoteException {
			Log.v (TAG, "onCalibrationData()");

			final CalibrationData cData = unit.getCalibrationData ();
			if (Log.isEnabled () && cData != null) {
				cData.print ();
			}

			if (DeviceType.MOVABLE == device) {
				setUnitM(unit);
			} else if (DeviceType.STATIONARY == device) {
				setUnitS(unit);
			}

			// The instanceof test is false for null, so missing calibration data is never
			// forwarded.
			if (mMeasurementManager != null && cData instanceof CalibrationData) {
				mMeasurementManager.setCalibrationData(device, cData);
			}

			if(device == DeviceType.STATIONARY) {
				if (unit instanceof Demo) {
					mSensorService.onDemoEvent(mDemoEvent);
					onDevicesConnected();
				}
			}

			/*
			 * Turn lasers on/off when connecting to the measuring units.
			 */
			if (mResumed && mMovable != null && mStationary != null) {
                controlMeasuringUnitLaser(mMovable, mStationary, mLaserControl);
			}


		}
	}

	public boolean isDemoMode () {
		return mDemoMode;
	}

	public void setDemoMode(boolean demoMode) {
		this.mDemoMode = demoMode;
	}

	/**
	 * Disconnects from the units on every call, even when passed false.
	 */
	protected void setMeasurementDone(boolean isMeasurementDone) {
        this.mIsMeasurementDone = isMeasurementDone;
		disconnectFromMeasuringUnits();
    }

	/**
	 * Returns the report that finish put into the result intent, or null when the extra is absent,
	 * as on the shared-preferences path.
	 */
	public static CommonReport getReportFromBundle (Intent inIntent) {
		return inIntent.getParcelableExtra(REPORT_TAG);
	}

	/**
	 * Defaults to false when the extra is absent, as with a cancelled result.
	 */
	public static boolean getIsMeasurementDoneFromBundle (Intent inIntent) {
		return inIntent.getBooleanExtra(REPORT_DONE, false);
	}

    @Override
    public SensorState getSensorState() {
        return mSensorState;
    }

	@Override
	public MeasuringUnit getUnitS() {
		Log.v(TAG, "getUnitS()");
		return mStationary;
	}

	@Override
	public MeasuringUnit getUnitM() {
		Log.v(TAG, "getUnitM()");
		return mMovable;
	}

	protected void setUnitS(MeasuringUnit mStationary) {
		this.mStationary = mStationary;
	}

	protected void setUnitM(MeasuringUnit mMovable) {
		this.mMovable = mMovable;
	}

	public void setReportDBHelper(ReportDBHelperInterface reportDBHelper){
		this.mReportDBHelper = reportDBHelper;
	}

	public ReportDBHelperInterface<GenericReport> getReportDBHelper(){
		return mReportDBHelper;
	}

	public int getDemoEvent() {
		return mDemoEvent;
	}

	/**
	 * Changes only the stored value; nothing is sent to the service.
	 */
	public void setDemoEvent(int mDemoEvent) {
		this.mDemoEvent = mDemoEvent;
	}

	/**
	 * Affects the 3 and 9 o'clock choices on later state changes and is saved on the next pause or
	 * state save.
	 */
	public void setReverseMeasurement(boolean reverseMeasurement) {
		this.mReverseMeasurement = reverseMeasurement;
	}
}
