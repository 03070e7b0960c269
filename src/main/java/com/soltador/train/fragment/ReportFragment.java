package com.soltador.train.fragment;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.soltador.common.fragment.CommonReportFragment;
import com.soltador.objects.ReportPicture;
import com.soltador.train.R;
import com.soltador.train.helper.ReportFragmentHelper;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.objects.ReportComponent;
import com.soltador.train.objects.ReportCoupling;
import com.soltador.train.objects.TrainReport;
import com.soltador.train.persistence.contract.MachineTrainDetailsContract;
import com.soltador.train.persistence.providers.reports.ReportsProvider;
import com.soltador.utilities.Log;

/**
 * This fragment shows the page with a measurement report for a machine train.
 */
public class ReportFragment extends CommonReportFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /** Loader ID. Used for loading the report */
    private static final int REPORT_ID_LOADER = 4542;

    /**
     * Any object creating the Report fragment should make sure all arguments are properly set up before doing so.
     *
     * @param reportId The id of the report.
     * @return A new instance of fragment ReportFragment.
     * @see #newInstance(Bundle)
     */
    @Deprecated
    public static ReportFragment newInstance(long reportId) {
        ReportFragment fragment = new ReportFragment();
        Bundle args = new Bundle();
        // Only the report id is stored, under the same "ARG_REPORT_ID" key that onCreate and
        // loadArguments check.
        args.putLong("ARG_REPORT_ID", reportId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param args The id of the report and all other arguments for this fragment.
     * @see com.soltador.train.helper.ReportFragmentHelper
     * @return A new instance of fragment ReportFragment.
     */
    public static ReportFragment newInstance(Bundle args) {
        ReportFragment fragment = new ReportFragment();
        // A null bundle is replaced with an empty one, so later getArguments() checks never see
        // null.
        fragment.setArguments(args == null ? new Bundle() : args);
        return fragment;
    }

    public ReportFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragmentHelper(new ReportFragmentHelper());
        // Check to see if we care for train reports
        if (getArguments() != null && getArguments().containsKey("ARG_REPORT_ID")) {
            // The report query starts only when a report id was given. Otherwise the report is set
            // later through loadArguments.
            runQueryLoader(REPORT_ID_LOADER, getArguments());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getLoaderManager().getLoader(REPORT_ID_LOADER) != null) {
            getLoaderManager().destroyLoader(REPORT_ID_LOADER);
        }
    }

    @Override
    public void loadArguments(Bundle args) {
        Log.d(TAG, "loadArguments(" + ((args != null) ? "args" : args)+ ")");
        // Check to see if we care for train reports
        if (args != null && args.containsKey("ARG_REPORT_ID")) {
            runQueryLoader(REPORT_ID_LOADER, args);
        }
    }

    @Override
    protected void showOnlyThumbnailViews() {
        // Hide the extra page views
        mReportView.findViewById(R.id.report_page_2).setVisibility(View.GONE);
        mReportView.findViewById(R.id.report_extra_photos_page).setVisibility(View.GONE);
    }

    @Override
    protected void showEntireReport() {
        // Show the rest
        mReportView.findViewById(R.id.report_page_2).setVisibility(View.VISIBLE);
        // Show any extra photos
        for (int i = 0; i < getReport().getExtraPhotos().size(); i++) {
            // The list is padded with nulls up to the photo maximum, so its size alone says
            // nothing. The page is shown only if at least one slot holds a picture.
            if (getReport().getExtraPhotos().get(i) != null) {
                mReportView.findViewById(R.id.report_extra_photos_page).setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    @Override
    protected void updateThumbnail(long reportId, ContentValues cv) {
        // Avoid notifying observers of this report change
        cv.put("ignore_notifications", true);

        getActivity().getContentResolver().update(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, reportId), cv, null, null);
    }

    /**
     * Method for restarting/initializing the result query async task
     * @param queryType Loader ID
     * @param args Loader arguments
     */
    @Override
    public void runQueryLoader(int queryType, Bundle args) {
        Log.d(TAG, "runQueryLoader(" + queryType + ", args)");
        // Whatever queryType is passed, the loader that gets initialised or restarted is
        // REPORT_ID_LOADER.
        Loader loader = getLoaderManager().getLoader(queryType);
        if (loader == null) {
            getLoaderManager().initLoader(REPORT_ID_LOADER, args, this);
        } else {
            getLoaderManager().restartLoader(REPORT_ID_LOADER, args, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only the report loader is handled here
        if (id != REPORT_ID_LOADER) return null;

        // args must hold "ARG_REPORT_ID". A missing key reads as 0 (Bundle.getLong default).
        Uri uri = ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, args.getLong("ARG_REPORT_ID"));
        return new CursorLoader(getActivity(),
                uri,
                MachineTrainDetailsContract.ALL_COLUMNS,
                null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // With an empty cursor nothing is set, and the previous report stays shown.
        if (loader.getId() != REPORT_ID_LOADER || !data.moveToFirst()) return;
        TrainReport report = null;
        MachineTrain machine = null;

        // This runs once: only the first row is checked for the report header column. If that row
        // lacks it, machine stays null and no report is set.
        do {
            if (data.getColumnIndex("displayunit") != -1) {
                report = new TrainReport(data);
                machine = MachineTrain.fromReportCursor(data);
                // Add enough nulls
                if (report.getExtraPhotos().size() < getResources().getInteger(R.integer.max_extra_report_photos)) {
                    do {
                        report.getExtraPhotos().add(null);
                    } while (report.getExtraPhotos().size() < getResources().getInteger(R.integer.max_extra_report_photos));
                }
            }
        } while (false);

        // If we could get an object we'll check for the parts
        if (machine != null) {
            // This continues from the header row, so that row is also checked against the part
            // columns.
            do {
                if (data.getColumnIndex("couplingKey") != -1) {
                    machine.addCoupling(ReportCoupling.fromReportCursor(data));
                } else if (data.getColumnIndex("componentOrder") != -1) {
                    machine.addComponent(ReportComponent.fromReportCursor(data));
                } else if (data.getColumnIndex("photoIndex") > -1) {
                    ReportPicture picture = new ReportPicture(data);
                    // Add the photo to the right index
                    report.getExtraPhotos().set(picture.getPhotoIndex(), picture);
                }
            } while (data.moveToNext());
            report.setMachine(machine);
            setReport(report);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case REPORT_ID_LOADER:
                break;
        }
    }
}
