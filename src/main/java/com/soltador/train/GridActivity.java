/*
 * Main report grid for the machine-train app. It injects a report database helper before the base
 * activity sets up, adds the ReportGridFragment only once, and on API 25+ handles a "shortcut"
 * launch extra. Opening a report first marks it as read through the reports content provider, then
 * starts ReportActivity. An OK result for request code 1 updates the report, and every other
 * result goes to the base class.
 */
package com.soltador.train;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.soltador.activity.MachineLibraryActivity;
import com.soltador.activity.ReportActivity;
import com.soltador.common.activity.AbstractGridActivity;
import com.soltador.common.activity.BaseSensorActivity;
import com.soltador.train.fragment.ReportGridFragment;
import com.soltador.train.helper.ReportFragmentHelper;
import com.soltador.train.objects.TrainReport;
import com.soltador.train.persistence.dao.MachineTrainDetailsDAO;
import com.soltador.train.persistence.helper.ReportDBHelper;
import com.soltador.train.persistence.providers.reports.ReportsProvider;
import com.soltador.utilities.Log;

public class GridActivity extends AbstractGridActivity {

    private static final String TAG = GridActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        //Dependency Injection
        setReportDBHelper(new ReportDBHelper(new MachineTrainDetailsDAO(this)));

        // The helper is set before super.onCreate so it is in place while the base class's
        // onCreate runs.
        super.onCreate(savedInstanceState);

        // The tag check keeps a restored fragment from being added again after recreation.
        if (getSupportFragmentManager().findFragmentByTag(ReportGridFragment.TAG) == null) {
            // Add the new fragment to our page:
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            fragmentTransaction.add(R.id.content, ReportGridFragment.newInstance(), ReportGridFragment.TAG);
            fragmentTransaction.commit();
        }

        // Handle the shortcut intent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                if (bundle.containsKey("shortcut")) {
                    String shortcutEventName = bundle.getString("shortcut");
                    bundle.remove("shortcut");
                    resolveShortcutAction(shortcutEventName);
                }
            }
        }
    }

    @Override
    public void onLibrarySelected() {
        Intent intent = new Intent(this, MachineLibraryActivity.class);
        // Request code 2 is not handled in onActivityResult here, so its result falls through to
        // the base class.
        startActivityForResult(intent, 2);
    }

    @Override
    public void onReportSelected(boolean isRead, long reportId) {
        // Mark the report as read
        if (!isRead) {
            markReportAsRead(reportId);
        }

        // Open the report
        ReportActivity.startActivity(this, reportId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 with RESULT_OK carries a TrainReport in the data intent, which is read
        // back and saved through the base class's updateReport.
        if (requestCode == 1 && resultCode == RESULT_OK) {

            TrainReport report = (TrainReport) BaseSensorActivity.getReportFromBundle(data);

            updateReport(report, data, new ReportFragmentHelper());

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void markReportAsRead(long reportId) {
        Log.d(TAG, "markReportAsRead(" + reportId + ")");

        ContentValues values = new ContentValues();
        // An unread value of 0 flags the report as read.
        values.put("unread", Integer.valueOf(0));

        // The report id appended to REPORTS_URI selects the row, so no selection arguments are
        // given.
        getContentResolver().update(
                ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, reportId),
                values, null, null
        );
    }

    @Override
    public void onDeleteReport(final long reportId) {
    }

}
