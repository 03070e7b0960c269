package com.soltador.train.fragment;

import com.soltador.common.fragment.CommonSettingsFragment;
import com.soltador.train.objects.MachineTrain;

/**
 * The settings screen of the machine train app: the common settings cards.
 */
public class SettingsFragment extends CommonSettingsFragment<MachineTrain> {

    public static final String TAG = SettingsFragment.class.getSimpleName();

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }
}
