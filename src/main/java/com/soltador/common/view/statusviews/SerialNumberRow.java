/*
 * Shows the serial numbers of the S and M measuring units in a clickable row. Callers pass a
 * measuring unit for each side, and each setter decides whether to show its serial or the
 * KeyNotSet text. For a Demo unit that choice rests on the row's stored sensor state; for any
 * other unit the unit's own connection state also counts. setSensorState only stores the state and
 * repaints the current strings, so it must be called before the unit setters for a new state to
 * take effect. Views come from onViewCreated and must exist before any setter runs.
 */
package com.soltador.common.view.statusviews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper.FontStyle;
import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.Demo;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.SensorState;

public class SerialNumberRow extends FontHandlingFragment {
	public interface OnSerialNumberRowChangedListener {
		void onRowClicked(SerialNumberRow row);
	}

	public static final String TAG = SerialNumberRow.class.getSimpleName();

	private TextView mSerialViewS;
	private TextView mSerialViewM;
	/**
	 * Text currently shown for each side; null until a setter fills it.
	 */
	private String mSerialS;
	private String mSerialM;
	private SensorState mSensorState;
    private OnSerialNumberRowChangedListener mOnSerialNumberRowChangedListener;

	public void setListener(OnSerialNumberRowChangedListener listener) {
		mOnSerialNumberRowChangedListener = listener;
	}
	
	public static SerialNumberRow newInstance() {
		Bundle args = new Bundle();

		SerialNumberRow fragment = new SerialNumberRow();
		fragment.setArguments(args);

		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		return inflater.inflate(R.layout.serial_number_row, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnSerialNumberRowChangedListener != null) {
					mOnSerialNumberRowChangedListener.onRowClicked(SerialNumberRow.this);
				}
			}
		});

		TextView header = (TextView) view.findViewById(R.id.title);
		setFont(header, FontStyle.BOLD);

		mSerialViewS = (TextView) view.findViewById(R.id.serial_s);
		setFont(mSerialViewS, FontStyle.LIGHT);
		mSerialViewM = (TextView) view.findViewById(R.id.serial_m);
		setFont(mSerialViewM, FontStyle.LIGHT);

	}

	private void updateS() {
		mSerialViewS.setText(mSerialS);
	}

	private void updateM() {
		mSerialViewM.setText(mSerialM);
	}

	/**
	 * Repaints both sides with the stored strings when the state object differs by reference; it
	 * does not recompute them from the units.
	 */
	public void setSensorState(SensorState sensorState) {
		if (sensorState != mSensorState) {
			mSensorState = sensorState;
			updateS();
			updateM();
		}
	}

	/**
	 * Fills mSerialS from the unit and redraws the S side. A null unit leaves the previous text in
	 * place but still redraws it.
	 */
	public void setSerialUnitS(MeasuringUnit measuringUnit) {
		if (measuringUnit instanceof Demo) {
			// For a Demo unit only the row state matters: CONNECTED shows the serial and every
			// other listed state shows KeyNotSet. The switch reads mSensorState, so setSensorState
			// must have been called first.
			switch (mSensorState) {
				case IDLE:
				case DISCONNECTING:
					mSerialS = getString(R.string.KeyNotSet);
					break;
				case CONNECTED:
					mSerialS = measuringUnit.getSerialNo();
					break;
				case SCANNING:
				case CONNECTING:
					mSerialS = getString(R.string.KeyNotSet);
					break;
			}
		} else {
			if (measuringUnit != null) {
				// Any unit that is not a Demo is cast to BleMeasuringUnit, so callers must pass
				// only those two kinds.
				BleMeasuringUnit bleMeasuringUnit = (BleMeasuringUnit) measuringUnit;
				// The serial appears if either the row state or the unit's own state is CONNECTED;
				// a row in SCANNING with a CONNECTED unit still shows it. Both other branches give
				// KeyNotSet.
				if ((mSensorState == SensorState.CONNECTED)
						|| (bleMeasuringUnit.getState() == BleMeasuringUnit.State.CONNECTED)) {
					mSerialS = bleMeasuringUnit.getSerialNo();
				} else if (bleMeasuringUnit.getState() == BleMeasuringUnit.State.CONNECTING) {
					mSerialS = getString(R.string.KeyNotSet);
				} else {
					mSerialS = getString(R.string.KeyNotSet);
				}
			}
		}
		updateS();
	}

	/**
	 * Applies the same rules as setSerialUnitS, to mSerialM and the M text view.
	 */
	public void setSerialUnitM(MeasuringUnit measuringUnit) {
		if (measuringUnit instanceof Demo) {
			switch (mSensorState) {
				case IDLE:
				case DISCONNECTING:
					mSerialM = getString(R.string.KeyNotSet);
					break;
				case CONNECTED:
					mSerialM = measuringUnit.getSerialNo();
					break;
				case SCANNING:
				case CONNECTING:
					mSerialM = getString(R.string.KeyNotSet);
					break;
			}
		} else {
			if (measuringUnit != null) {
				BleMeasuringUnit bleMeasuringUnit = (BleMeasuringUnit) measuringUnit;
				if ((mSensorState == SensorState.CONNECTED)
						|| (bleMeasuringUnit.getState() == BleMeasuringUnit.State.CONNECTED)) {
					mSerialM = bleMeasuringUnit.getSerialNo();
				} else if (bleMeasuringUnit.getState() == BleMeasuringUnit.State.CONNECTING) {
					mSerialM = getString(R.string.KeyNotSet);
				} else {
					mSerialM = getString(R.string.KeyNotSet);
				}
			}
		}
		updateM();
	}

}
