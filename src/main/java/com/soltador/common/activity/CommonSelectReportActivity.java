/*
 * Dialog-style activity that hosts a CommonSelectReportFragment and hands the chosen report back
 * to its caller as the activity result. The fragment calls selectReport or cancelled, and each of
 * these sets the result and finishes.
 */
package com.soltador.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.soltador.common.R;
import com.soltador.common.fragment.CommonSelectReportFragment;
import com.soltador.objects.CommonReport;
import com.soltador.objects.MeasurementResult;
import com.soltador.utilities.Log;

/**
 * This is a small activity so that the user can select a report; the choice is returned as the activity result.
 */
public abstract class CommonSelectReportActivity extends AppCompatActivity implements CommonSelectReportFragment.SelectReportListener {

	private static final String TAG = CommonSelectReportActivity.class.getSimpleName();

	/**
	 * Result extra keys for the caller; EXTRA_TITLE and EXTRA_MACHINE_UUID are input extras read
	 * in onCreate.
	 */
	public static final String DATA_NAME 		            = "DATA_NAME";
	protected static final String EXTRA_TITLE               = "EXTRA_TITLE";
	public static final String DATA_DATE 		            = "DATA_DATE";
	public static final String DATA_REPORT_ID 	            = "DATA_REPORT_ID";
	public static final String DATA_RESULT_AS_FOUND    	    = "DATA_RESULT_AS_FOUND";
	public static final String DATA_THUMBNAIL               = "DATA_THUMBNAIL";
	protected static final String EXTRA_MACHINE_UUID	   	= "EXTRA_MACHINE_UUID";

	protected CommonSelectReportFragment mSelectReportFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_for_dialog);
		// A tap outside the dialog-styled window does not close it.
		setFinishOnTouchOutside(false);

		// After recreation the fragment manager has already restored the fragment, so it is found
		// by tag instead of being added a second time. Creating a new one needs the intent extras
		// bundle, and the machine filter is null when its extra is absent.
		if (savedInstanceState != null) {
			mSelectReportFragment = (CommonSelectReportFragment) getSupportFragmentManager().findFragmentByTag(CommonSelectReportFragment.TAG);
		}
		if (mSelectReportFragment == null) {
			mSelectReportFragment = createSelectReportFragment(getIntent().getExtras().getString(EXTRA_TITLE),
					(getIntent().getExtras().containsKey(EXTRA_MACHINE_UUID)) ? getIntent().getExtras().getString(EXTRA_MACHINE_UUID) : null);
			getSupportFragmentManager().beginTransaction().add(R.id.container, mSelectReportFragment, CommonSelectReportFragment.TAG).commit();
		}
	}

	/**
	 * Creates the fragment that lists the reports.
	 * @param title Title
	 * @param machineUuid Machine to set filter on
	 * @return Fragment to display
	 */
	protected abstract CommonSelectReportFragment createSelectReportFragment(String title, String machineUuid);

	@Override
	public void selectReport(CommonReport report, MeasurementResult result) {
		Log.d(TAG, "selectReport()");
		Intent intent = new Intent();
		intent.putExtra(DATA_REPORT_ID, report.getId());
		// A null or empty name falls back to the generic report string; the id, date and
		// measurement result are put in as given.
		intent.putExtra(DATA_NAME, (TextUtils.isEmpty(report.getName())) ? getString(R.string.ReportKey) : report.getName());
		intent.putExtra(DATA_DATE, report.getDate());
		intent.putExtra(DATA_RESULT_AS_FOUND, result);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void cancelled() {
		Log.d(TAG, "cancelled()");
		setResult(RESULT_CANCELED);
		finish();
	}
}
