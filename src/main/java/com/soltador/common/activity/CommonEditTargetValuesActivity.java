/*
 * Abstract base for editing a machine's target values in a dialog. It shows the dialog layout,
 * locks landscape when the landscapeOnly resource is set, and stops touches outside the window
 * from closing it. It reuses the fragment found under its tag, or asks the subclass to build one
 * from getMachine() and adds it to the container.
 */
package com.soltador.common.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import com.soltador.common.R;
import com.soltador.common.fragment.CommonEditTargetValuesFragment;
import com.soltador.objects.Machine;
import com.soltador.utilities.Log;

public abstract class CommonEditTargetValuesActivity<T extends Machine> extends CommonMachineActivity<T> implements CommonEditTargetValuesFragment.CommonEditTargetValuesFragmentListener {

    private static final String TAG = CommonEditTargetValuesActivity.class.getSimpleName();

    public static final String EXTRA_UPDATED_MACHINE = "EXTRA_UPDATED_MACHINE";

    private CommonEditTargetValuesFragment mFragment;

    /**
     * Called only when no fragment exists under the tag, and after super.onCreate has run.
     */
    protected abstract CommonEditTargetValuesFragment createFragment(T machine);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"onCreate()");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_for_dialog);

        if(getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // Touches outside the dialog window do not close it, so unsaved edits are not dropped by
        // accident.
        setFinishOnTouchOutside(false);

        // Looking up the tag first keeps a second fragment from being added after recreation.
        mFragment = (CommonEditTargetValuesFragment) getSupportFragmentManager().findFragmentByTag(CommonEditTargetValuesFragment.TAG);

        if (mFragment == null) {

            mFragment = createFragment(getMachine());

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, mFragment, CommonEditTargetValuesFragment.TAG)
                    .commit();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }
}
