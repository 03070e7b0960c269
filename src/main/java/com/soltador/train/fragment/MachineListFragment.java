/*
 * Lists stored machines and narrows the list as the user types. Search text is packed into loader
 * arguments, and the single cursor loader turns it into a LIKE filter on machineid. The resulting
 * cursor is swapped into the base list. Deleting a machine removes its row by UUID through the
 * content resolver.
 */
package com.soltador.train.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.soltador.common.fragment.CommonMachineListFragment;
import com.soltador.train.persistence.providers.machines.MachinesProvider;

public class MachineListFragment extends CommonMachineListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = "MachineListFragment";

    public static final int MACHINE_LIST_LOADER = 9001;

    public static final String ARG_QUERY = "ARG_QUERY";

    public MachineListFragment() {
    }

    public static MachineListFragment newInstance(Bundle args) {
        MachineListFragment fragment = new MachineListFragment();
        // Arguments are set only when given; otherwise getArguments() stays null and the first
        // load is unfiltered.
        if (args != null){
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load uses the fragment arguments, so an ARG_QUERY passed at creation filters
        // the initial list.
        getLoaderManager().initLoader(MACHINE_LIST_LOADER, getArguments(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Loader loader = getLoaderManager().getLoader(MACHINE_LIST_LOADER);
        if (loader != null){
            getLoaderManager().destroyLoader(MACHINE_LIST_LOADER);
        }
    }

    @Override
    protected void runQueryLoader(int id, Bundle args) {
        Loader<Cursor> loader = getLoaderManager().getLoader(id);
        // Restarting applies the new search args, because initLoader alone would keep the existing
        // loader with its first arguments.
        if (loader != null && !loader.isReset()) {
            getLoaderManager().restartLoader(id, args, this);
        } else {
            getLoaderManager().initLoader(id, args, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id){
            case MACHINE_LIST_LOADER:
                // Example: the query pump becomes the argument %pump%, matching any machineid that
                // contains it. Without ARG_QUERY every machine is listed, sorted by machineid in
                // both cases.
                boolean hasQuery = (args != null && args.containsKey(ARG_QUERY));
                return new CursorLoader(
                        getActivity(),
                        MachinesProvider.MACHINES_URI,
                        new String[] {"_id",
                                "machineid",
                                "machineUuid"},
                        hasQuery ? "machines.machineid LIKE ? " : null,
                        hasQuery ? new String[]{"%"+args.getString(ARG_QUERY)+"%"} : null,
                        "machineid ASC"
                );
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case MACHINE_LIST_LOADER:
                swapCursor(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case MACHINE_LIST_LOADER:
                // Drops the list's reference to the cursor before the loader releases it.
                swapCursor(null);
                break;
        }
    }

    @Override
    protected boolean onQueryTextSubmit(String query) {

        Bundle args = null;
        // Empty text sends null args, which removes the filter and lists all machines again.
        if (!TextUtils.isEmpty(query)){
            args = new Bundle();
            args.putString(ARG_QUERY, query);
        }

        runQueryLoader(MACHINE_LIST_LOADER, args);

        return true;
    }

    @Override
    protected boolean onQueryTextChange(String newText) {

        Bundle args = null;
        // Same rule as on submit, so the list refilters on every keystroke.
        if (!TextUtils.isEmpty(newText)){
            args = new Bundle();
            args.putString(ARG_QUERY, newText);
        }

        runQueryLoader(MACHINE_LIST_LOADER, args);

        return true;
    }

    @Override
    protected void deleteMachine(String machineUuid) {
        Activity activity = getActivity();
        // The UUID is appended as a path segment to address the one machine row.
        activity.getContentResolver().delete(
                Uri.withAppendedPath(MachinesProvider.MACHINES_URI, machineUuid),
                null,
                null
        );
    }

}
