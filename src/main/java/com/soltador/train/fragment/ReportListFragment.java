package com.soltador.train.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.soltador.common.fragment.CommonReportListFragment;
import com.soltador.persistence.contract.CommonMeasurementDetailsContract;
import com.soltador.train.persistence.providers.reports.ReportsProvider;

/**
 * This fragment shows a list of available measurement reports
 * Train specific loader tasks are done in {@link com.soltador.train.fragment.ReportListFragment#runQueryLoader(int, android.os.Bundle)} and in {@link #onCreateLoader(int, android.os.Bundle)}.
 * Any other features common for all applications are implemented in {@link com.soltador.common.fragment.CommonReportListFragment}
 *
 */
public class ReportListFragment extends CommonReportListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = "ReportListFragment";

    /** Loader ID. Used for recovering all reports in the provider */
    public static final int REPORT_LIST_LOADER = 4001;

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     *
     * @param args Arguments for this fragment
     * @return A new instance of fragment ReportListFragment.
     */
    public static ReportListFragment newInstance(Bundle args) {
        ReportListFragment fragment = new ReportListFragment();
        fragment.setArguments(args == null ? new Bundle() : args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getLoaderManager().getLoader(REPORT_LIST_LOADER) != null) {
            getLoaderManager().destroyLoader(REPORT_LIST_LOADER);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list loads with the fragment's own arguments. loadArguments reruns the query when
        // the arguments change.
        runQueryLoader(REPORT_LIST_LOADER, getArguments());
    }

    @Override
    public void loadArguments(Bundle args) {
        runQueryLoader(REPORT_LIST_LOADER, args);
    }

    @Override
    protected void runQueryLoader(int loaderType, Bundle args) {
        Loader loader = getLoaderManager().getLoader(loaderType);
        // Restarting makes changed args, such as a new machine filter, take effect. A first run or
        // a reset loader is initialised instead.
        if (loader != null && !loader.isReset()) {
            getLoaderManager().restartLoader(loaderType, args, this);
        } else {
            getLoaderManager().initLoader(loaderType, args, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only the report list loader is handled here
        if (id != REPORT_LIST_LOADER) return null;

        // With a machine UUID, only that machine's reports are selected, passed as a bound
        // selection argument. Without one, all reports are listed.
        boolean machine = args != null && args.containsKey("ARG_MACHINE_UUID");
        // Only the train reports
        return new CursorLoader(
                getActivity(), ReportsProvider.REPORTS_URI,
                CommonMeasurementDetailsContract.MINIMAL_COLUMNS, machine ? "machineUuid = ?" : null, machine ? new String[]{args.getString("ARG_MACHINE_UUID")} : null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == REPORT_LIST_LOADER) {
            swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case REPORT_LIST_LOADER:
                // The list drops its cursor here, before the loader closes it.
                swapCursor(null);
                break;
        }
    }
}
