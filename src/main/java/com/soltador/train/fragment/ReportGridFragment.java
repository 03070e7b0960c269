package com.soltador.train.fragment;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.soltador.common.fragment.CommonReportGridFragment;
import com.soltador.train.R;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.objects.TrainReport;
import com.soltador.train.persistence.contract.MachineTrainDetailsContract;
import com.soltador.train.persistence.providers.reports.ReportsProvider;

/**
 * This fragment shows all reports available on the device and the possibility to continue an ongoing measurement.
 * <br/><br/>
 * Whether the ongoing measurement item is shown is decided via {@link #isMeasurementOngoing()}.
 */
public class ReportGridFragment extends CommonReportGridFragment<TrainReport, MachineTrain> implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = "ReportGridFragment";

    /** Loader ID. Used for recovering all reports in the provider */
    private static final int REPORTS_LOADER = 1;

    /**
     * This factory method is used for creating a new fragments, after setting all the arguments from this fragment
     *
     * @return A new instance of fragment ReportGridFragment.
     */
    public static ReportGridFragment newInstance() {
        Bundle args = new Bundle();
        ReportGridFragment fragment = new ReportGridFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Run the query loader when fragment is in its final state
        final GridView layout = (GridView) view.findViewById(R.id.reportGridView);

        // The query waits for the first layout because onLoadFinished sizes the filler row from
        // getView().getWidth(). The listener removes itself so the query starts only once.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                runQueryLoader(REPORTS_LOADER, getArguments());
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // restartLoader only restarts an existing loader, so the first load still waits for
        // layout.
        restartLoader();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getSupportLoaderManager().getLoader(REPORTS_LOADER) != null) {
            getSupportLoaderManager().destroyLoader(REPORTS_LOADER);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        return super.onItemLongClick(adapterView, view, position, id);
    }

    /**
     * Restart or initialize the cursor loader
     *
     * @param loaderType Loader ID
     * @param args Loader arguments
     */
    private void runQueryLoader(int loaderType, Bundle args) {
        Loader loader = getSupportLoaderManager().getLoader(loaderType);
        if (loader != null && !loader.isReset()) {
            getSupportLoaderManager().restartLoader(loaderType, args, this);
        } else {
            getSupportLoaderManager().initLoader(loaderType, args, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only the reports loader is handled here
        if (id != REPORTS_LOADER) return null;

        // Only the train reports
        return new CursorLoader(getActivity(), ReportsProvider.REPORTS_URI, MachineTrainDetailsContract.MINIMAL_COLUMNS, null, null, "date DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor reports) {
        if (loader.getId() == REPORTS_LOADER) {
            MatrixCursor cursor = new MatrixCursor(MachineTrainDetailsContract.MINIMAL_COLUMNS);
            // Add the 'Continue measurement' view item
            if (isMeasurementOngoing()) {
                // The first value, -1, marks this placeholder row. The number of values must equal
                // the number of MINIMAL_COLUMNS.
                cursor.addRow(new Object[]{-1, 0, 0, 0, false, 0, null, null});
            }

            // Add filler items if any are needed
            MatrixCursor fillerCursor = new MatrixCursor(MachineTrainDetailsContract.MINIMAL_COLUMNS);
            int columnCount = getNumberOfColumns(getView().getWidth(), mReportThumbWidth, mReportThumbSpacing);
            int itemCount = cursor.getCount() + COMMON_ACTIONS_CURSOR.getCount();
            // Examples with 4 columns: 3 items give 1 filler, 6 items give 4-2=2 fillers (8 cells,
            // two full rows), and 0 items give 4. With more than 8 items the result is negative
            // and no fillers are added.
            int fillers = columnCount - (itemCount > columnCount ? itemCount - columnCount : itemCount);

            for (int f = 0; f < fillers; f++) {
                fillerCursor.addRow(new Object[]{-1000, 0, 0, 0, false, 0, null, null});
            }

            // Merge all the 4 cursors into 1, keeping the provided cursor as the last
            Cursor[] cursors = new Cursor[]{cursor, COMMON_ACTIONS_CURSOR, fillerCursor, reports};
            swapCursor(new MergeCursor(cursors));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case REPORTS_LOADER: swapCursor(null);
        }
    }

    @Override
    public void restartLoader() {
        super.restartLoader();
        // Restart all other async tasks which needs to be redone when our data changes
        if (getSupportLoaderManager() != null && getSupportLoaderManager().getLoader(REPORTS_LOADER) != null) {
            // Passing null args is enough, because onCreateLoader ignores args for this loader.
            getSupportLoaderManager().restartLoader(REPORTS_LOADER, null, this);
        }
    }
}
