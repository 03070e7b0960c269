/*
 * Hosts an AnalysisFragment for a TrainCalculation that the caller parcels into the launch intent,
 * and returns the two locked foot values as an activity result. Callers start it through the
 * static startActivityForResult helper. onCreate adds the fragment only once, under its class-name
 * tag, and the back-press handler later finds the fragment by that same tag. Pressing back reports
 * RESULT_CANCELED but still carries the fragment's current locked feet. A selection made in the
 * fragment reports RESULT_OK and closes the screen.
 */
package com.soltador.train;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.soltador.calculation.TrainCalculation;
import com.soltador.common.activity.ToolbarActivity;
import com.soltador.train.fragment.AnalysisFragment;
import com.soltador.utilities.Log;

public class AnalysisActivity extends ToolbarActivity implements AnalysisFragment.OnAnalysisFragmentChangedListener {


    /**
     * Result extra keys that the launching activity reads the locked feet from.
     */
    public static final String EXTRA_LOCKED_FOOT_ONE = "EXTRA_LOCKED_FOOT_ONE";
    public static final String EXTRA_LOCKED_FOOT_TWO = "EXTRA_LOCKED_FOOT_TWO";
    private static final String TAG = AnalysisActivity.class.getSimpleName();
    private static final String EXTRA_TRAIN_CALCULATION = "EXTRA_TRAIN_CALCULATION";


    public static void startActivityForResult(AppCompatActivity activity, View fab, TrainCalculation calculation, int requestCode) {
        Intent intent = new Intent(activity, AnalysisActivity.class);

        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_TRAIN_CALCULATION, calculation);
        intent.putExtras(bundle);

        // The shared-element transition from the given view is only used from Lollipop on; older
        // devices start the activity plainly with the same request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptionsCompat activityOptions =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                            fab, //First view you want to animate
                            "select_device");
            activity.startActivityForResult(intent, requestCode, activityOptions.toBundle());
        } else {
            activity.startActivityForResult(intent, requestCode);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_analysis);

        setupToolbar(true);

        setToolbarTitle(getResources().getString(R.string.AnalysisTitleKey));
        setToolbarSubTitle(null);
        setBackText(getResources().getString(R.string.FullResultAsFoundKey));

        // After recreation the fragment manager restores the fragment it already holds, so the tag
        // check keeps a second copy from being added.
        if (getSupportFragmentManager().findFragmentByTag(AnalysisFragment.class.getSimpleName()) == null) {
            // Create the fragment
            TrainCalculation calculation = getIntent().getParcelableExtra(EXTRA_TRAIN_CALCULATION);

            AnalysisFragment analysisFragment = AnalysisFragment.newInstance(calculation);

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, analysisFragment, AnalysisFragment.class.getSimpleName())
                    .commit();

        }


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


    }

    @Override
    public void onBackPressed() {

        // Relies on the fragment that onCreate added under this tag.
        AnalysisFragment analysisFragment = (AnalysisFragment) getSupportFragmentManager().findFragmentByTag(AnalysisFragment.class.getSimpleName());

        // Get intent ready for result
        Intent resultData = new Intent();
        resultData.putExtra(EXTRA_LOCKED_FOOT_ONE, analysisFragment.getLockedFoot1());
        resultData.putExtra(EXTRA_LOCKED_FOOT_TWO, analysisFragment.getLockedFoot2());

        // Inform that there is no return and go back
        setResult(RESULT_CANCELED, resultData);
        // The result is set before super.onBackPressed finishes the activity, because the result
        // delivered is whatever is set when the activity finishes.
        super.onBackPressed();
    }

    @Override
    public void onFeetSelected(int lockedFoot1, int lockedFoot2) {

        Log.v(TAG, "onFeetSelected()");

        // Inform with locked feet
        Intent resultData = new Intent();
        resultData.putExtra(EXTRA_LOCKED_FOOT_ONE, lockedFoot1);
        resultData.putExtra(EXTRA_LOCKED_FOOT_TWO, lockedFoot2);

        // Return the selected feet and close
        setResult(RESULT_OK, resultData);
        // Finishing here hands RESULT_OK and the chosen feet back to the caller.
        finish();

    }

}
