/*
 * Shows the settings screen by attaching one settings fragment to R.id.container and keeping it in
 * the base activity's settings-fragment slot.
 */
package com.soltador.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.soltador.common.activity.AbstractSettingsActivity;
import com.soltador.common.fragment.ISettingsFragment;
import com.soltador.train.R;
import com.soltador.train.fragment.SettingsFragment;

public class SettingsActivity extends AbstractSettingsActivity implements ISettingsFragment.SettingsFragmentListener
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // After recreation, the fragment manager restores the fragment, which is found here by its
        // tag, so a second copy is added only when this lookup yields null.
        setSettingsFragment(SettingsFragment.class.cast(getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG)));
        if (null == getSettingsFragment()) {
            setSettingsFragment(SettingsFragment.newInstance());
            getSupportFragmentManager().beginTransaction().add(R.id.container, Fragment.class.cast(getSettingsFragment()), SettingsFragment.TAG).commit();
        }
    }
}
