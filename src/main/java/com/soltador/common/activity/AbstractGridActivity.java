package com.soltador.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.soltador.GlobalValues;
import com.soltador.common.R;
import com.soltador.common.fragment.CommonReportGridFragment;
import com.soltador.common.helper.CommonReportFragmentHelper;
import com.soltador.common.helper.ReportDBHelperInterface;
import com.soltador.common.news.VerticalAppPromoActivity;
import com.soltador.objects.CommonReport;
import com.soltador.objects.Machine;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the launcher's grid screen. It answers the grid's tiles: new and resumed measurements,
 * settings, help and news; keeps the selection of reports to delete; stores the report of a
 * finished measurement (request 1) and starts a new measurement on a library machine (request 2).
 * The subclass adds the grid fragment to R.id.content and opens the library and the reports.
 * <br/>
 * The measurement and settings screens belong to the app, not to this common package, so they are
 * reached by class name.
 */
public abstract class AbstractGridActivity extends ToolbarActivity implements
        CommonReportGridFragment.IReportGridFragmentListener {

    private static final String TAG = AbstractGridActivity.class.getSimpleName();

    private static final String MEASURE_ACTIVITY = "com.soltador.activity.MeasureActivity";
    private static final String SETTINGS_ACTIVITY = "com.soltador.activity.SettingsActivity";

    /** Request codes: 1 a measurement, 2 the machine library (see the subclass). */
    private static final int REQUEST_MEASUREMENT = 1;
    private static final int REQUEST_LIBRARY = 2;

    /** The launcher shortcut's "shortcut" extra that resumes the ongoing measurement. */
    private static final String SHORTCUT_RESUME_ALIGNMENT = "resume_alignment";

    /** The extra of the machine library's result that holds the machine to measure. */
    private static final String EXTRA_SELECTED_MACHINE_FOR_MEASUREMENT = CommonMachineLibraryActivity.EXTRA_SELECTED_MACHINE_FOR_MEASUREMENT;

    /** The grid fragment's "edttext" argument: a click on a report opens it or selects it. */
    private static final String ARG_SELECTION = "edttext";
    private static final String SINGLE_SELECTION = "singleSelection";
    private static final String MULTIPLE_SELECTION = "multipleSelection";

    private ReportDBHelperInterface mReportDBHelper;

    private boolean mSelectionMode;
    private final List<Long> mSelectedReports = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid);

        setupToolbar(false);
        setToolbarTitle(getString(R.string.app_name));
        setToolbarSubTitle(null);
        setLeftAction(null, null);
        setRightAction(getString(R.string.GridSelectKey), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectionMode(!mSelectionMode);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The grid fragment is in place now: hand it the current selection mode.
        setSelectionMode(mSelectionMode);
    }

    public void setReportDBHelper(ReportDBHelperInterface reportDBHelper) {
        mReportDBHelper = reportDBHelper;
    }

    /**
     * Stores the report of a finished measurement. When the measurement screen has written the
     * report row already (it has an id), only its grid tile is refreshed; otherwise it is inserted.
     */
    @SuppressWarnings("unchecked")
    protected void updateReport(CommonReport report, Intent data, CommonReportFragmentHelper helper) {
        Log.d(TAG, "updateReport()");
        // A measurement ended without a result carries no report.
        if (report == null || mReportDBHelper == null) {
            return;
        }
        if (report.getId() <= 0) {
            report.setId(mReportDBHelper.insert(report));
        } else {
            mReportDBHelper.updateThumbnail(report);
        }
    }

    /**
     * Answers the "shortcut" extra of the launcher shortcut that MachineTrainApplication publishes.
     */
    protected void resolveShortcutAction(String shortcutEventName) {
        Log.d(TAG, "resolveShortcutAction(" + shortcutEventName + ")");
        if (SHORTCUT_RESUME_ALIGNMENT.equals(shortcutEventName)) {
            try {
                onResumeMeasurement();
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "Cannot resume the measurement", e);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The library hands back the machine to measure.
        if (requestCode == REQUEST_LIBRARY && resultCode == RESULT_OK && data != null) {
            Machine machine = data.getParcelableExtra(EXTRA_SELECTED_MACHINE_FOR_MEASUREMENT);
            onNewMeasurement(machine);
        }
    }

    @Override
    public void onNewMeasurement(Machine machineInformation) {
        Log.d(TAG, "onNewMeasurement()");
        // The measurement screen starts a new measurement in this state, even while another is
        // ongoing. A machine from the library is waiting there already (MachineTrainID).
        GlobalValues.MACHINE_TRAIN_GRID_SHORTCUT_SELECTED_STATE = "NEW_ALIGNMENT_STATE";
        try {
            startActivityForResult(new Intent(this, Class.forName(MEASURE_ACTIVITY)), REQUEST_MEASUREMENT);
        } catch (ClassNotFoundException e) {
            GlobalValues.MACHINE_TRAIN_GRID_SHORTCUT_SELECTED_STATE = "NOT_SELECTED_STATE";
            Log.e(TAG, "Cannot start a measurement", e);
        }
    }

    @Override
    public void onResumeMeasurement() throws ClassNotFoundException {
        Log.d(TAG, "onResumeMeasurement()");
        startActivityForResult(new Intent(this, Class.forName(MEASURE_ACTIVITY)), REQUEST_MEASUREMENT);
    }

    @Override
    public void onSettingsSelected() {
        Log.d(TAG, "onSettingsSelected()");
        try {
            startActivity(new Intent(this, Class.forName(SETTINGS_ACTIVITY)));
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Cannot open the settings", e);
        }
    }

    @Override
    public void onHelpSelected() {
        Log.d(TAG, "onHelpSelected()");
        HelpActivity.startActivity(this);
    }

    @Override
    public void onAppNewsSelected() {
        Log.d(TAG, "onAppNewsSelected()");
        startActivity(new Intent(this, VerticalAppPromoActivity.class));
    }

    @Override
    public void onReportMultiSelected(long reportId) {
        Log.d(TAG, "onReportMultiSelected(" + reportId + ")");
        Long id = Long.valueOf(reportId);
        if (mSelectedReports.contains(id)) {
            mSelectedReports.remove(id);
        } else {
            mSelectedReports.add(id);
        }
        CommonReportGridFragment grid = getGridFragment();
        if (grid != null) {
            grid.setSelectedReports(mSelectedReports);
        }
    }

    @Override
    public void onDeleteSelectedReports() {
        Log.d(TAG, "onDeleteSelectedReports() " + mSelectedReports);
        for (Long reportId : mSelectedReports) {
            mReportDBHelper.delete(reportId);
        }
        setSelectionMode(false);
    }

    /**
     * In selection mode a click on a report selects it and the toolbar offers to delete the
     * selection; otherwise a click opens the report.
     */
    private void setSelectionMode(boolean selectionMode) {
        mSelectionMode = selectionMode;
        CommonReportGridFragment grid = getGridFragment();
        if (grid != null) {
            grid.getArguments().putString(ARG_SELECTION, selectionMode ? MULTIPLE_SELECTION : SINGLE_SELECTION);
        }
        if (selectionMode) {
            setRightAction(getString(R.string.CancelKey), null);
            setLeftAction(getString(R.string.GridDeleteSelectedKey), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeleteSelectedReports();
                }
            });
        } else {
            mSelectedReports.clear();
            if (grid != null) {
                grid.setSelectedReports(mSelectedReports);
            }
            setRightAction(getString(R.string.GridSelectKey), null);
            setLeftAction(null, null);
        }
    }

    private CommonReportGridFragment getGridFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        return fragment instanceof CommonReportGridFragment ? (CommonReportGridFragment) fragment : null;
    }
}
