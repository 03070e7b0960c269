/*
 * Builds a dialog of status rows for two measuring units, the stationary one (S) and the movable
 * one (M), plus a setup-assistance panel that shows the current shaft warning. The host activity
 * must implement SensorStatusFragmentListener; every refresh pulls the units, sensor state and
 * warning from it rather than storing them here. The rows refresh in full when the sensor service
 * connects after the view exists, when the dialog starts after the service has connected, and on
 * each sensor-state change. Rotation, distance, warning and battery callbacks each refresh only
 * their own rows. Those callbacks may arrive off the main thread, so each posts its work through
 * runOnUiThread and checks visibility both before posting and again when the work runs.
 */
package com.soltador.common.fragment.sensorstatus;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.common.R;
import com.soltador.common.fragment.DialogCardFragment;
import com.soltador.common.fragment.ISensorStateConnectedListener;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.helper.StringHelper;
import com.soltador.common.measurement.listener.IDeviceDistanceListener;
import com.soltador.common.measurement.listener.IDeviceRotationListener;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.object.ShaftWarning;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.IBatteryListener;
import com.soltador.common.service.SensorState;
import com.soltador.common.view.statusviews.AbstractCertificationRow;
import com.soltador.common.view.statusviews.AngleDifferenceRow;
import com.soltador.common.view.statusviews.BatteryLevelRow;
import com.soltador.common.view.statusviews.ConnectionRow;
import com.soltador.common.view.statusviews.DetectorLevelRow;
import com.soltador.common.view.statusviews.RotationAngleRow;
import com.soltador.common.view.statusviews.SelectHardwareRow;
import com.soltador.common.view.statusviews.SerialNumberRow;
import com.soltador.utilities.Log;

public abstract class AbstractSensorStatusFragment extends DialogCardFragment<MeasuringUnit> implements ISensorStateConnectedListener, IDeviceRotationListener, IDeviceDistanceListener, ShaftWarning.ShaftWarningListener
{
	public static final String TAG = "AbstractSensorStatusFragment";
	/**
	 * Set by onSensorServiceConnected; onStart reads it to decide whether the rows can be filled
	 * straight away.
	 */
	private boolean mSensorServiceConnected = false;
	/**
	 * Lets onSensorServiceConnected skip refreshing until onViewCreated has looked up the
	 * setup-assistance views that updateErrorStatus uses.
	 */
	private boolean mOnViewCreated = false;
	private LinearLayout mSetupAssistance;
	private TextView mSetupAssistanceDesc;
	private ButtonRectangle mDone;
	private SensorStatusFragmentListener mFragmentListener;
	/**
	 * Latest roll and distance feedback for each unit, written only on the UI thread by the
	 * feedback callbacks. They stay 0 until the first feedback arrives, and full refreshes reuse
	 * them because the listener does not supply them.
	 */
	private float mRollS;
	private float mRollM;
	private double mDistanceS;
	private double mDistanceM;
	/**
	 * One binder stub created with the fragment, so every call to getBatteryStub returns the same
	 * instance.
	 */
	private BatteryStub mBatteryStub = new BatteryStub();

	@Override
	@SuppressWarnings("unchecked")
	protected void addCards()
	{
		Log.d(TAG, "addCards()");
		// If adding the row fragments throws IllegalStateException, the error is logged and the
		// dialog opens with no rows.
		try
		{
			addCardFragments(	SerialNumberRow.newInstance(),
								ConnectionRow.newInstance(),
								BatteryLevelRow.newInstance(),
								DetectorLevelRow.newInstance(),
								RotationAngleRow.newInstance(),
								AngleDifferenceRow.newInstance(),
								SelectHardwareRow.newInstance(),
								AbstractCertificationRow.newInstance()
							);
		}catch (IllegalStateException e)
		{
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	protected void updateCards(final MeasuringUnit obj)
	{
		Log.d(TAG, "updateCards()");

		// The single-object form cannot carry both units, so it fails loudly to force callers onto
		// the three-argument overload.
		throw new RuntimeException("Do not use the CardFragment.updateCards(T) method, instead use the " +
			"AbstractSensorStatusFragment.updateCards(T, T) method");
	}

	/**
	 * Refreshes every row. The unit objects feed the serial, connection and battery rows; the
	 * detector, rotation and angle-difference rows get the cached feedback fields instead. Each
	 * row update does nothing when its card is missing.
	 */
	protected void updateCards(final SensorState sensorState, final MeasuringUnit objS, final MeasuringUnit objM)
	{
		Log.d(TAG, "updateCards(" + sensorState + ", " + objS + ", " + objM + ")");

		updateSerialNumberRow(sensorState, objS, objM);
		updateConnectionRow(sensorState, objS, objM);
		updateBatteryLevelRow(sensorState, objS, objM);
		updateDetectorLevelRow(sensorState, mDistanceS, mDistanceM);
		updateRotationAngleRow(sensorState, mRollS, mRollM);
		updateAngleDifferenceRow(sensorState, mRollS, mRollM);
		updateSelectHardwareRow(sensorState);
		updateCertificationRow(objS, objM);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		Log.d(TAG, "onAttach()");
		try
		{
			// Fails fast at attach time so later calls through mFragmentListener can assume the
			// host implements the interface.
			mFragmentListener = (SensorStatusFragmentListener) activity;
		} catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement SensorStatusFragmentListener");
		}
	}

	@Override
	protected int getLayout()
	{
		return R.layout.fragment_abstract_sensor_status;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Set first so that a service connection arriving later can refresh the rows and the
		// warning panel.
		mOnViewCreated = true;
		mSetupAssistance = (LinearLayout) view.findViewById(R.id.setup_assistance);
		setFont(getActivity(), view.findViewById(R.id.setup_assistance_title), FontHelper.FontStyle.BOLD);
		mSetupAssistanceDesc = (TextView) setFont(getActivity(), view.findViewById(R.id.setup_assistance_desc), FontHelper.FontStyle.LIGHT);
		mDone = (ButtonRectangle) view.findViewById(R.id.done_button);
		mDone.setRippleSpeed(60);
		setFont(getActivity(), mDone, FontHelper.FontStyle.LIGHT);
		mDone.getTextView().setTextSize(20);
		mDone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
	}

	@Override
	public void onStart()
	{
		super.onStart();

		Log.d(TAG, "onStart()");

		SerialNumberRow serialNumberRow = getCard(SerialNumberRow.class);
		if (serialNumberRow != null)
		{
			serialNumberRow.setListener(new SerialNumberRow.OnSerialNumberRowChangedListener()
			{
				@Override
				public void onRowClicked(SerialNumberRow view)
				{

				}
			});
		}

		ConnectionRow connectionRow = getCard(ConnectionRow.class);
		if (connectionRow != null)
		{
			connectionRow.setListener(new ConnectionRow.OnConnectionRowChangedListener()
			{
				@Override
				public void onRowClicked(ConnectionRow view)
				{

				}
			});
		}

		BatteryLevelRow batteryLevelRow = getCard(BatteryLevelRow.class);
		if (batteryLevelRow != null)
		{
			batteryLevelRow.setListener(new BatteryLevelRow.OnBatteryLevelRowChangedListener()
			{
				@Override
				public void onRowClicked(BatteryLevelRow view)
				{

				}
			});
		}

		DetectorLevelRow detectorLevelRow = getCard(DetectorLevelRow.class);
		if (detectorLevelRow != null)
		{
			detectorLevelRow.setListener(new DetectorLevelRow.OnDetectorLevelRowChangedListener()
			{
				@Override
				public void onRowClicked(DetectorLevelRow view)
				{

				}
			});
		}

		AngleDifferenceRow angleDifferenceRow = getCard(AngleDifferenceRow.class);
		if (angleDifferenceRow != null)
		{
			angleDifferenceRow.setListener(new AngleDifferenceRow.OnAngleDifferenceRowChangedListener()
			{
				@Override
				public void onRowClicked(AngleDifferenceRow view)
				{

				}
			});
		}

		SelectHardwareRow setupHardwareRow = getCard(SelectHardwareRow.class);
		if (setupHardwareRow != null)
		{
			setupHardwareRow.setListener(new SelectHardwareRow.OnSetupHardwareRowChangedListener()
			{

				@Override
				public void onRowClicked(SelectHardwareRow view)
				{
					if(mFragmentListener != null)
						mFragmentListener.requestSelectHardware(view.getView());
				}
			});
		}

		// Splits the done label on spaces and joins it with newlines, so a two-word label shows as
		// two stacked lines.
		setUp(StringHelper.join(getString( R.string.DoneKey).split(" "), "\n"), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.d(TAG, "dismiss()");
				dismiss();
			}
		});

		setTitle(R.string.VerifySetupSensorStatusKey);
		setSubTitle(null);
		setNext(R.string.InfoSymbol, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.d(TAG, "requestShowInformation()");
				if(mFragmentListener != null)
					mFragmentListener.requestShowInformation(v);
			}
		});

		// Needs getDialog() to have a window, which holds once the dialog fragment has started.
		dialogSizeHack();

		// Covers the case where the service connected before the view existed.
		// onSensorServiceConnected skipped its refresh then, so the rows are filled here.
		if (mSensorServiceConnected && mFragmentListener != null)
		{
			MeasuringUnit objS = mFragmentListener.getUnitS();
			MeasuringUnit objM = mFragmentListener.getUnitM();
			SensorState sensorState = mFragmentListener.getSensorState();
			ShaftWarning shaftWarning = mFragmentListener.getShaftWarning();

			updateCards(sensorState, objS, objM);
			updateErrorStatus(shaftWarning);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);

		FragmentActivity activity = getActivity();
		// Passes the dismiss event on to the host activity, but only if it listens for dismissals;
		// otherwise nothing more happens.
		if((activity instanceof DialogInterface.OnDismissListener) == false)
			return;

		((DialogInterface.OnDismissListener)activity).onDismiss(dialog);
	}

	/**
	 * Sizes the dialog window from the screen. A zero dialog_margin makes it full width; any other
	 * margin lets the width wrap its content. The height is the screen height minus the margin at
	 * top and bottom. For example, with a 1920 px tall display and a 32 px margin, the height is
	 * 1920 - 64 = 1856 px.
	 */
	private void dialogSizeHack()
	{
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// getDimension returns pixels as a float; the cast drops the fraction, for example 32.7
		// becomes 32.
		int dialogMargin = (int) getResources().getDimension(R.dimen.dialog_margin);

		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		params.width = dialogMargin == 0 ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = size.y - (dialogMargin * 2);

		getDialog().getWindow().setAttributes(params);
	}

	protected void updateSerialNumberRow(final SensorState sensorState, final MeasuringUnit objS, final MeasuringUnit objM)
	{
		Log.v(TAG, "updateSerialNumberRow(" + sensorState + ", " + objS + ", " + objM + ")");

		SerialNumberRow serialNumberRow = getCard(SerialNumberRow.class);
		if (serialNumberRow != null)
		{
			serialNumberRow.setSensorState(sensorState);
			serialNumberRow.setSerialUnitS(objS);
			serialNumberRow.setSerialUnitM(objM);
		}
	}

	protected void updateConnectionRow(final SensorState sensorState, final MeasuringUnit objS, final MeasuringUnit objM)
	{
		Log.v(TAG, "updateConnectionRow(" + sensorState + ", " + objS + ", " + objM + ")");

		ConnectionRow connectionRow = getCard(ConnectionRow.class);
		if (connectionRow != null)
		{
			connectionRow.setSensorState(sensorState);
			connectionRow.setConnectionS(objS);
			connectionRow.setConnectionM(objM);
		}
	}

	protected void updateBatteryLevelRow(final SensorState sensorState, final MeasuringUnit objS, final MeasuringUnit objM)
	{
		Log.v(TAG, "updateBatteryLevelRow(" + sensorState + ", " + objS + ", " + objM + ")");

		BatteryLevelRow batteryLevelRow = getCard(BatteryLevelRow.class);
		if (batteryLevelRow != null)
		{
			batteryLevelRow.setSensorState(sensorState);
			batteryLevelRow.setUnitS(objS);
			batteryLevelRow.setUnitM(objM);
		}
	}

	protected void updateDetectorLevelRow(final SensorState sensorState, final double distanceS, final double distanceM)
	{
		DetectorLevelRow detectorLevelRow = getCard(DetectorLevelRow.class);
		if (detectorLevelRow != null)
		{
			detectorLevelRow.setSensorState(sensorState);
			detectorLevelRow.setDistanceS(distanceS);
			detectorLevelRow.setDistanceM(distanceM);
		}
	}

	protected void updateRotationAngleRow(final SensorState sensorState, final float rollS, final float rollM)
	{
		RotationAngleRow rotationAngleRow = getCard(RotationAngleRow.class);
		if (rotationAngleRow != null)
		{
			rotationAngleRow.setSensorState(sensorState);
			rotationAngleRow.setRollS(rollS);
			rotationAngleRow.setRollM(rollM);
		}
	}

	protected void updateAngleDifferenceRow(final SensorState sensorState, final float rollS, final float rollM)
	{
		AngleDifferenceRow angleDifferenceRow = getCard(AngleDifferenceRow.class);
		if (angleDifferenceRow != null)
		{
			angleDifferenceRow.setSensorState(sensorState);
			angleDifferenceRow.setRollS(rollS);
			angleDifferenceRow.setRollM(rollM);
		}
	}

	/**
	 * Only logs here; the hardware row's click handling is set up in onStart, and subclasses can
	 * override this to change the row itself.
	 */
	protected void updateSelectHardwareRow(final SensorState sensorState)
	{
		Log.d(TAG, "updateSelectHardwareRow()");
	}

	/**
	 * Looks up the certification row by its fixed child-fragment tag. It returns quietly if the
	 * fragment is not attached or no child has that tag. Any exception, including a failed cast,
	 * is printed rather than passed up, so a full refresh never aborts at this last step.
	 */
	private void updateCertificationRow(MeasuringUnit objS, MeasuringUnit objM)
	{
		if(isAdded() == false)
			return;

		try
		{
			AbstractCertificationRow f = (AbstractCertificationRow) getChildFragmentManager().findFragmentByTag("Tksa71CertificationRow");
			if (f == null)
				return;

			f.setCertificationDates(objS, objM);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onRotationMeasurementValue(DeviceType deviceType, float value, float inclination)
	{

	}

	@Override
	public void onRotationFeedbackValue(final DeviceType deviceType, final float value, final float inclination)
	{
		// Checked once here to avoid posting work for a hidden dialog, and again inside run()
		// because the dialog may be hidden before the posted code runs.
		if(isVisible() == false)
			return;

		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				if(isVisible() == false)
					return;

				// Only STATIONARY and MOVABLE update a cached roll. Any other device type leaves
				// both unchanged, but the rows are still redrawn with the current values.
				switch(deviceType)
				{
					case STATIONARY:
						mRollS = value;
						break;
					case MOVABLE:
						mRollM = value;
						break;
				}

				if(mFragmentListener != null)
				{
					SensorState sensorState = mFragmentListener.getSensorState();

					// Both rows take the same pair of rolls, so a new value for either unit
					// refreshes both.
					updateRotationAngleRow(sensorState, mRollS, mRollM);
					updateAngleDifferenceRow(sensorState, mRollS, mRollM);
				}
			}
		};

		getActivity().runOnUiThread(runnable);
	}

	@Override
	public void onMeasurementComplete()
	{

	}

	@Override
	public void onDistanceMeasurementValue(DeviceType deviceType, double value)
	{

	}

	@Override
	public void onDistanceFeedbackValue(final DeviceType deviceType, final double value)
	{
		if(isVisible() == false)
			return;

		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				if(isVisible() == false)
					return;

				// Same routing as the rotation feedback: the device type picks which cached
				// distance to replace, and the detector row then redraws with both.
				switch(deviceType)
				{
					case STATIONARY:
						mDistanceS = value;
						break;
					case MOVABLE:
						mDistanceM = value;
						break;
				}

				if (mFragmentListener != null)
				{
					SensorState sensorState = mFragmentListener.getSensorState();
					updateDetectorLevelRow(sensorState, mDistanceS, mDistanceM);
				}
			}
		};

		getActivity().runOnUiThread(runnable);
	}

	/**
	 * The state arguments are ignored; the posted code reads the full warning from the listener so
	 * the panel always shows the listener's current warning.
	 */
	@Override
	public void onWarning(ShaftWarning.State state, ShaftWarning.State stationaryState, ShaftWarning.State movableState)
	{
		if(isVisible() == false)
			return;

		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				if(isVisible() == false)
					return;

				if (mFragmentListener != null)
				{
					ShaftWarning shaftWarning = mFragmentListener.getShaftWarning();
					updateErrorStatus(shaftWarning);
				}
			}
		};

		getActivity().runOnUiThread(runnable);
	}

	@Override
	public void onSensorServiceConnected(boolean connected)
	{
		Log.d(TAG, "onSensorServiceConnected(" + connected + ")");
		mSensorServiceConnected = connected;
		// Always records the flag, but refreshes only when connected, the view exists and a host
		// is attached. A disconnect changes nothing on screen.
		if(mSensorServiceConnected == false || mOnViewCreated == false || mFragmentListener == null)
			return;

		MeasuringUnit objS = mFragmentListener.getUnitS();
		MeasuringUnit objM = mFragmentListener.getUnitM();
		SensorState sensorState = mFragmentListener.getSensorState();
		ShaftWarning shaftWarning = mFragmentListener.getShaftWarning();

		updateCards(sensorState, objS, objM);
		updateErrorStatus(shaftWarning);
	}

	/**
	 * Relies on onViewCreated having set mSetupAssistance and mSetupAssistanceDesc. A null warning
	 * or STATE_NONE hides the panel with INVISIBLE, so it keeps its layout space and the rows do
	 * not shift. Any other state shows the warning's description.
	 */
	protected void updateErrorStatus(ShaftWarning shaftWarning)
	{
		Log.v(TAG, "updateErrorStatus(" + (shaftWarning != null ? shaftWarning.getWarningDescription() : null) + ")");

		if (shaftWarning == null || shaftWarning.getWarningState() == ShaftWarning.State.STATE_NONE)
		{
			// Visibility is compared before it is set so repeated calls with the same state do not
			// set it again.
			if(mSetupAssistance.getVisibility() != View.INVISIBLE)
				mSetupAssistance.setVisibility(View.INVISIBLE);
		} else
		{
			mSetupAssistanceDesc.setText(shaftWarning.getWarningDescription());
			if(mSetupAssistance.getVisibility() != View.VISIBLE)
				mSetupAssistance.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The new state s is passed on as given, not read from the listener, while the units are
	 * fetched fresh. Like the other callbacks, the refresh is moved to the UI thread and skipped
	 * while the dialog is not visible.
	 */
	public void setSensorState(final SensorState s)
	{
		Log.d(TAG, "setSensorState(" + s + ")");
		if(isVisible() == false)
			return;

		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				if(isVisible() == false)
					return;

				if(mFragmentListener != null)
				{
					MeasuringUnit objS = mFragmentListener.getUnitS();
					MeasuringUnit objM = mFragmentListener.getUnitM();

					updateCards(s, objS, objM);
				}
			}
		};

		getActivity().runOnUiThread(runnable);
	}

	/**
	 * Inner, not static, so its callbacks can reach the fragment's visibility, listener and row
	 * updates. As an AIDL stub, its methods may be called on binder threads rather than the main
	 * thread.
	 */
	public class BatteryStub extends IBatteryListener.Stub
	{
		public BatteryStub(){}

		@Override
		public void onBatteryLevel(final DeviceType deviceType, int level) throws RemoteException
		{
			Log.v(TAG, "onBatteryLevel()");

			if(isVisible() == false)
				return;

			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					if(isVisible() == false)
						return;

					if(mFragmentListener != null)
					{
						MeasuringUnit objS = mFragmentListener.getUnitS();
						MeasuringUnit objM = mFragmentListener.getUnitM();
						SensorState sensorState = mFragmentListener.getSensorState();

						updateBatteryLevelRow(sensorState, objS, objM);
					}
				}
			};

			getActivity().runOnUiThread(runnable);

		}

		@Override
		public void onChargingStatus(final DeviceType deviceType, boolean charging) throws RemoteException
		{
			Log.v(TAG, "onBatteryLevel()");

			if(isVisible() == false)
				return;

			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					if(isVisible() == false)
						return;

					if(mFragmentListener != null)
					{
						MeasuringUnit objS = mFragmentListener.getUnitS();
						MeasuringUnit objM = mFragmentListener.getUnitM();
						SensorState sensorState = mFragmentListener.getSensorState();

						updateBatteryLevelRow(sensorState, objS, objM);
					}
				}
			};

			getActivity().runOnUiThread(runnable);
		}
	}

	public BatteryStub getBatteryStub()
	{
		return mBatteryStub;
	}
}
