/*
 * Hosts the hot-to-cold calculation screen. The static helper packs an optional machine train and
 * a reverse-side flag into the launch intent and starts this activity for a result. onCreate adds
 * a CalculateHotToColdFragment built from CommonCalculationActivity's getMachine, under the
 * hot-to-cold card's TAG.
 */
package com.soltador.train.views.cards;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityOptionsCompat;

import com.soltador.common.activity.CommonCalculationActivity;
import com.soltador.train.R;
import com.soltador.train.fragment.CalculateHotToColdFragment;
import com.soltador.train.objects.MachineTrain;

public class CalculateHotToColdActivity<T extends MachineTrain> extends CommonCalculationActivity
{
    public static void startActivityForResult(Activity activity, View startView, int resultCode, boolean onReverseSide, MachineTrain machine)
    {
        Intent intent = new Intent(activity, com.soltador.train.views.cards.CalculateHotToColdActivity.class);
        Bundle arguments = new Bundle();
        if (machine != null)
        {
            // The train is nested in its own bundle with MachineTrain's class loader set, and is
            // skipped entirely when machine is null.
            Bundle machineBundle = new Bundle();
            machineBundle.setClassLoader(MachineTrain.class.getClassLoader());
            machineBundle.putParcelable("EXTRA_MACHINE", machine);
            arguments.putBundle("EXTRA_MACHINE_BUNDLE", machineBundle);
        }
        // The reverse-side flag is written even when no machine is given, so the started activity
        // always finds it.
        arguments.putBoolean("ON_REVERSE_SIDE_KEY", onReverseSide);
        intent.putExtras(arguments);
        // Below Lollipop the launch carries scene-transition options tied to startView and the
        // "calculate_hot_cold_card" name; otherwise it starts without options.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, startView, "calculate_hot_cold_card");
            activity.startActivityForResult(intent, resultCode, options.toBundle());
        }
        else
        {
            activity.startActivityForResult(intent, resultCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The null check stops onCreate from adding a second fragment when mCalculateFragment is
        // already set.
        if (mCalculateFragment == null)
        {
            mCalculateFragment = CalculateHotToColdFragment.newInstance((MachineTrain) getMachine());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, mCalculateFragment, CalculateHotToColdCard.TAG).commit();
        }
    }
}
