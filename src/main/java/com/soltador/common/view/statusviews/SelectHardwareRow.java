package com.soltador.common.view.statusviews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper.FontStyle;

/**
 * Row of the sensor status screen that leads to the choice of the measuring hardware: a click on
 * it is handed to the listener.
 */
public class SelectHardwareRow extends FontHandlingFragment {
	public interface OnSetupHardwareRowChangedListener {
		void onRowClicked(SelectHardwareRow view);
	}

	public static final String TAG = SelectHardwareRow.class.getSimpleName();

	private OnSetupHardwareRowChangedListener mListener;

	public void setListener(OnSetupHardwareRowChangedListener listener) {
		mListener = listener;
	}

	public static SelectHardwareRow newInstance() {
		Bundle args = new Bundle();

		SelectHardwareRow fragment = new SelectHardwareRow();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.select_hardware_status_row, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onRowClicked(SelectHardwareRow.this);
				}
			}
		});

		setFont(view.findViewById(R.id.title), FontStyle.BOLD);
		setFont(view.findViewById(R.id.text), FontStyle.LIGHT);
	}
}
