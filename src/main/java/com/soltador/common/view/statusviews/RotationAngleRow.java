/*
 * Shows the roll angle of the S and M sides as formatted text in a clickable row. Each roll setter
 * stores its value and redraws only the side that changed, setSensorState redraws both, and clicks
 * go to the single registered listener. The text views are assigned in onViewCreated, so no setter
 * may run before it.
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
import com.soltador.common.service.SensorState;

public class RotationAngleRow extends FontHandlingFragment {
	public interface OnRotationAngleRowChangedListener {
		void onRowClicked(RotationAngleRow row);
	}

	public static final String TAG = RotationAngleRow.class.getSimpleName();

	private TextView mRotationViewS;
	private TextView mRotationViewM;
	/**
	 * Roll per side in radians; updateS and updateM convert it to degrees before formatting.
	 */
	private float mRollS;
	private float mRollM;
	private SensorState mSensorState;
	private com.soltador.utilities.ValueFormatter mValueFormatter;
    private OnRotationAngleRowChangedListener mOnRotationAngleRowChangedListener;

	public void setListener(OnRotationAngleRowChangedListener listener) {
		mOnRotationAngleRowChangedListener = listener;
	}
	
	public static RotationAngleRow newInstance() {
		Bundle args = new Bundle();

		RotationAngleRow fragment = new RotationAngleRow();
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

		return inflater.inflate(R.layout.rotation_angle_row, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnRotationAngleRowChangedListener != null) {
					mOnRotationAngleRowChangedListener.onRowClicked(RotationAngleRow.this);
				}
			}
		});

		TextView header = (TextView) view.findViewById(R.id.title);
		setFont(header, FontStyle.BOLD);

		mRotationViewS = (TextView) view.findViewById(R.id.rotation_unit_s);
		setFont(mRotationViewS, FontStyle.LIGHT);

		mRotationViewM = (TextView) view.findViewById(R.id.rotation_unit_m);
		setFont(mRotationViewM, FontStyle.LIGHT);
	}

	private void updateS() {
		// Math.toDegrees turns radians into degrees, so a roll of 0.5 becomes about 28.65, which
		// is then narrowed to float for the formatter.
		float angle = (float) Math.toDegrees(mRollS);
		mRotationViewS.setText(mValueFormatter.fromRollValue(angle, true));
	}

	private void updateM() {
		float angle = (float) Math.toDegrees(mRollM);
		mRotationViewM.setText(mValueFormatter.fromRollValue(angle, true));
	}

	/**
	 * Refreshes both texts when the state object differs by reference; the state is stored, but
	 * the text depends only on the rolls.
	 */
	public void setSensorState(SensorState sensorState) {
		if (sensorState != mSensorState) {
			mSensorState = sensorState;
			updateS();
			updateM();
		}
	}

	/**
	 * An unchanged value skips the redraw, but a NaN roll never equals the stored one and so
	 * always redraws.
	 */
	public void setRollS(float value) {
		if (value != mRollS) {
			mRollS = value;
			updateS();
		}
	}

	public void setRollM(float value) {
		if (value != mRollM) {
			mRollM = value;
			updateM();
		}
	}
}
