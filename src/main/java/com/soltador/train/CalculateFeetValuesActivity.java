/*
 * Shows a CalculateFeetValuesFragment for a machine train and is launched for a result by its
 * static helper. The helper puts the machine inside a nested bundle and adds a reverse-side flag.
 * onCreate builds the fragment from the inherited getMachine() and stores it in the inherited
 * mCalculateFragment field.
 */
package com.soltador.train;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityOptionsCompat;

import com.soltador.common.activity.CommonCalculationActivity;
import com.soltador.train.fragment.CalculateFeetValuesFragment;
import com.soltador.train.objects.MachineTrain;

/**
 * Activity implementation for requesting the values from the user.
 *
 * @param <T> The exact type of the machine train to work with
 */
public class CalculateFeetValuesActivity<T extends MachineTrain> extends CommonCalculationActivity {

    public static void startActivityForResult(Activity activity,
                                              View fab,
                                              int requestCode,
                                              boolean onReverseSide,
                                              MachineTrain machineTrain) {
        Intent intent = new Intent(activity, CalculateFeetValuesActivity.class);
        Bundle bundle = new Bundle();

        // Add machine depending on where it comes from
        if (machineTrain != null) {
            Bundle machineBundle = new Bundle();
            // The nested bundle gets MachineTrain's class loader so the parcelable can be
            // unmarshalled when it is read.
            machineBundle.setClassLoader(MachineTrain.class.getClassLoader());
            machineBundle.putParcelable("EXTRA_MACHINE", machineTrain);
            bundle.putBundle("EXTRA_MACHINE_BUNDLE", machineBundle);
        }

        bundle.putBoolean("ON_REVERSE_SIDE_KEY", onReverseSide);

        intent.putExtras(bundle);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptionsCompat activityOptions =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                            fab, //First view you want to animate
                            "calculate_feet_values");
            activity.startActivityForResult(intent, requestCode, activityOptions.toBundle());
        } else {
            activity.startActivityForResult(intent, requestCode);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is created and added only while the inherited field is still null after
        // super.onCreate.
        if (mCalculateFragment == null) {

            // Add the new fragment to our page:
            mCalculateFragment = CalculateFeetValuesFragment.newInstance((MachineTrain) getMachine());

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, mCalculateFragment, CalculateFeetValuesFragment.TAG)
                    .commit();

        }
    }

}
