/*
 * Shows two detector readings in one row, one for the S side and one for the M side. Each side is
 * shown as formatted text with a status icon and as a DetectorLevelView gauge; the S gauge is
 * typed STATIONARY and the M gauge MOVABLE. onCreate fetches the shared formatter. onViewCreated
 * sets up both gauges from the saved precision and the resolved display unit. The public setters
 * then store new distances and redraw only the side that changed, and row clicks go to the
 * registered listener. The setters must run after onViewCreated, because the redraw methods use
 * the views it assigns.
 */
package com.soltador.common.view.statusviews;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper.FontStyle;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.SensorState;
import com.soltador.common.view.DetectorLevelView;

public class DetectorLevelRow extends FontHandlingFragment {
	public interface OnDetectorLevelRowChangedListener {
		void onRowClicked(DetectorLevelRow view);
	}

	public static final String TAG = DetectorLevelRow.class.getSimpleName();

	/**
	 * Distance size at or above which a side shows the warning icon; both gauges also receive it
	 * as their threshold.
	 */
	private static final double WARNING_THRESHOLD = 0.002;
	private TextView mDetectorViewS;
	private TextView mDetectorViewM;
	private DetectorLevelView mDetectorLevelS;
	private DetectorLevelView mDetectorLevelM;
	/**
	 * Latest distance per side, as received through the setters; NaN means there is no reading and
	 * shows the stop icon.
	 */
	private double mDistanceS;
	private double mDistanceM;
	private SensorState mSensorState;
	private com.soltador.utilities.ValueFormatter mValueFormatter;
    private OnDetectorLevelRowChangedListener mListener;

	/**
	 * Only one listener is held, so a later call replaces it, and null turns click forwarding off.
	 */
	public void setListener(OnDetectorLevelRowChangedListener listener) {
		mListener = listener;
	}
	
	public static DetectorLevelRow newInstance() {
		Bundle args = new Bundle();

		DetectorLevelRow fragment = new DetectorLevelRow();
		fragment.setArguments(args);

		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mValueFormatter = com.soltador.utilities.ValueFormatter.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		return inflater.inflate(R.layout.detector_level_row, container, false);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Precision comes from the default shared preferences, with 0.00001 as the fallback. For
		// any unit that is not metric after the system default is resolved, it is divided by four,
		// so the fallback becomes 0.0000025.
		float precision = prefs.getFloat("precision", 0.00001f);
		// Resolving turns SYSTEM_DEFAULT into a concrete unit, which then sets both the precision
		// and the gauges' multiplication factor.
		com.soltador.utilities.ValueFormatter.DisplayUnit displayUnitMode =
				mValueFormatter.resolveSystemDefaultUnit(mValueFormatter.getDisplayUnit());
		if (displayUnitMode != com.soltador.utilities.ValueFormatter.DisplayUnit.METRIC) {
			precision /= 4;
		}

		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onRowClicked(DetectorLevelRow.this);
				}
			}
		});

		TextView header = (TextView) view.findViewById(R.id.title);
		setFont(header, FontStyle.BOLD);
		com.soltador.utilities.ValueFormatter.DisplayUnit displayUnit = mValueFormatter.getDisplayUnit();
		// The header label starts as MmKey and stays MmKey for metric and for SYSTEM_DEFAULT in a
		// metric locale. SYSTEM_DEFAULT in a non-metric locale and IMPERIAL_MILS both give
		// MilsKey, and IMPERIAL_THOU gives ThouKey.
		int id = R.string.MmKey;
		if ((displayUnit == com.soltador.utilities.ValueFormatter.DisplayUnit.SYSTEM_DEFAULT) &&
				!com.soltador.utilities.ValueFormatter.isMetricDefaultForThisLocale()) {
			id = R.string.MilsKey;
		} else if (displayUnit == com.soltador.utilities.ValueFormatter.DisplayUnit.IMPERIAL_MILS) {
			id = R.string.MilsKey;
		} else if (displayUnit == com.soltador.utilities.ValueFormatter.DisplayUnit.IMPERIAL_THOU) {
			id = R.string.ThouKey;
		}
		String unitString = getString(id);
		header.setText(getString(R.string.VerifySetupDetectorKey, unitString));

		mDetectorViewS = (TextView) view.findViewById(R.id.detector_unit_s);
		setFont(mDetectorViewS, FontStyle.LIGHT);
		mDetectorLevelS = (DetectorLevelView) view.findViewById(R.id.detector_s);
		mDetectorLevelS.setDeviceType(DeviceType.STATIONARY);
		mDetectorLevelS.setPrecision(precision);
		mDetectorLevelS.setThreshhold(WARNING_THRESHOLD);
		// Each gauge starts at NaN with a zero offset, so it shows no reading until a distance
		// arrives.
		mDetectorLevelS.setDetectorValue(Double.NaN);
		mDetectorLevelS.setUnitMultiplicationFactor(mValueFormatter.getOffsetMultiplicationFactor(
				displayUnitMode));
		mDetectorLevelS.setOffsetDetector(0);

		mDetectorViewM = (TextView) view.findViewById(R.id.detector_unit_m);
		setFont(mDetectorViewM, FontStyle.LIGHT);
		mDetectorLevelM = (DetectorLevelView) view.findViewById(R.id.detector_m);
		mDetectorLevelM.setDeviceType(DeviceType.MOVABLE);
		mDetectorLevelM.setPrecision(precision);
		mDetectorLevelM.setThreshhold(WARNING_THRESHOLD);
		mDetectorLevelM.setDetectorValue(Double.NaN);
		mDetectorLevelM.setUnitMultiplicationFactor(mValueFormatter.getOffsetMultiplicationFactor(
				displayUnitMode));
		mDetectorLevelM.setOffsetDetector(0);
	}

	/**
	 * Redraws the S side's text, gauge and icon. The text gets the stored distance, but the gauge
	 * gets it negated, so 0.003 is drawn as -0.003; updateM passes its value to its gauge
	 * unchanged.
	 */
	private void updateS() {
		mDetectorViewS.setText(mValueFormatter.fromOffsetValue(mDistanceS, false));
		mDetectorLevelS.setDetectorValue(-mDistanceS);
		Drawable d;
		if (Double.isNaN(mDistanceS)) {
			d = getActivity().getResources().getDrawable(R.drawable.stopsign_mini);
			mDetectorViewS.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
		} else {
			// The check uses the absolute value, so -0.002 and 0.002 both reach the threshold and
			// show the warning icon, while 0.0019 clears any icon.
			if (Math.abs(mDistanceS) >= WARNING_THRESHOLD) {
				d = getActivity().getResources().getDrawable(R.drawable.warningsign_mini);
				mDetectorViewS.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
			} else {
				mDetectorViewS.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
		}
	}

	private void updateM() {
		mDetectorViewM.setText(mValueFormatter.fromOffsetValue(mDistanceM, false));
		mDetectorLevelM.setDetectorValue(mDistanceM);
		Drawable d;
		if (Double.isNaN(mDistanceM)) {
			d = getActivity().getResources().getDrawable(R.drawable.stopsign_mini);
			mDetectorViewM.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
		} else {
			if (Math.abs(mDistanceM) >= WARNING_THRESHOLD) {
				d = getActivity().getResources().getDrawable(R.drawable.warningsign_mini);
				mDetectorViewM.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
			} else {
				mDetectorViewM.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
		}
	}

	/**
	 * Redraws both sides from their stored distances when the state object differs by reference;
	 * the state itself is only stored.
	 */
	public void setSensorState(SensorState sensorState) {
		if (sensorState != mSensorState) {
			mSensorState = sensorState;
			updateS();
			updateM();
		}
	}

	/**
	 * Repeated values skip the redraw. NaN never equals itself, so passing NaN always redraws and
	 * shows the stop icon; setDistanceM behaves the same way.
	 */
	public void setDistanceS(double value) {
		if (value != mDistanceS) {
			mDistanceS = value;
			updateS();
		}
	}

	public void setDistanceM(double value) {
		if (value != mDistanceM) {
			mDistanceM = value;
			updateM();
		}
	}
}
