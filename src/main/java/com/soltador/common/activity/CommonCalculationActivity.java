/*
 * Abstract base for calculation dialogs on a machine of type T. It shows the dialog layout, locks
 * landscape when the landscapeOnly resource is set, stops touches outside the window from closing
 * it, and picks up a calculations fragment already in the container. sendResult only sets the
 * result; the activity still has to finish for the caller to receive it.
 */
package com.soltador.common.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import com.soltador.common.R;
import com.soltador.common.fragment.CommonCalculationsFragment;
import com.soltador.objects.Machine;

public abstract class CommonCalculationActivity<T extends Machine> extends CommonMachineActivity<T> {

    private static final String TAG = "CommonCalculationActivity";

    protected CommonCalculationsFragment mCalculateFragment;
    protected static final String ON_REVERSE_SIDE_KEY = "ON_REVERSE_SIDE_KEY";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_for_dialog);

        if(getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // Touches outside the dialog window do not close it, so a calculation is not dropped by
        // accident.
        setFinishOnTouchOutside(false);

        // This only finds a fragment restored after recreation, whatever tag the subclass added
        // it under, so the subclass doesn't add a second one.
        mCalculateFragment = (CommonCalculationsFragment) getSupportFragmentManager().findFragmentById(R.id.container);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // No request codes are handled here; every result goes on to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void sendResult(Bundle args) {

        // A non-null Bundle becomes the extras of a RESULT_OK intent, so a Bundle with two keys
        // gives two extras; null gives RESULT_CANCELED with no data.
        if (args != null) {

            Intent intent = new Intent();
            intent.putExtras(args);

            setResult(RESULT_OK, intent);

        } else {
            setResult(RESULT_CANCELED);
        }
    }
}
