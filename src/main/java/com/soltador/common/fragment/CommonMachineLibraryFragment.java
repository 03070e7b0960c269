package com.soltador.common.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Base of the machine library's panes (the machine list, the machine details and a machine's
 * report list). Each pane loads its rows from a provider through its own loaders.
 */
public abstract class CommonMachineLibraryFragment extends Fragment {

    /**
     * Starts the loader with the given id, or restarts it with new arguments when it runs already.
     */
    protected abstract void runQueryLoader(int id, Bundle args);
}
