/*
 * Shows the tolerance editor as a floating window and passes its choice back to the caller. The
 * static starters pack speed, coupling, coupling id and machine UUID into the intent. onCreate
 * lets touches outside the window reach this activity, locks landscape when the landscapeOnly
 * resource says so, and adds the fragment only if none is restored. The fragment answers through
 * onTolerancesSelected or onTolerancesCanceled, which set the result and finish. An outside touch
 * makes the fragment report its current choice.
 */
package com.soltador.common.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.soltador.common.R;
import com.soltador.common.fragment.EditTolerancesFragment;
import com.soltador.utilities.Log;

/**
 * Dialog-style activity that hosts EditTolerancesFragment. The chosen tolerance level comes back
 * with RESULT_OK under index (its ToleranceLevels position), speed, ang_err and offset_err, with the
 * coupling (index) and coupling_id it was asked for.
 */
public class EditTolerancesActivity extends AppCompatActivity
        implements EditTolerancesFragment.EditTolerancesFragmentListener {

    private static final String TAG = EditTolerancesActivity.class.getSimpleName();

    /**
     * The request and the result use the same extra keys, so the caller reads back the names it
     * sent.
     */
    private static final String EXTRA_SPEED = "speed";
    private static final String EXTRA_COUPLING = "coupling";
    private static final String EXTRA_COUPLING_ID = "coupling_id";
    private static final String EXTRA_MACHINE_UUID = "machine_uuid";

    /**
     * Set in onCreate, either restored by tag or newly created; onTouchEvent uses it without a
     * null check.
     */
    private EditTolerancesFragment mEditTolerancesFragment;

    public static void startActivityForResult(final AppCompatActivity activity, final View v, final String speed,
            final int coupling, final int requestCode, final String machineUuid) {
        // Without a coupling id it passes -1, the same default onCreate reads when the extra is
        // missing.
        startActivityForResult(activity, v, speed, coupling, requestCode, machineUuid, -1);
    }

    /**
     * With a view, it starts with a shared-element transition named "tolerances".
     */
    public static void startActivityForResult(final AppCompatActivity activity, final View v, final String speed,
            final int coupling, final int requestCode, final String machineUuid, final long couplingId) {
        Log.v(TAG, "startActivityForResult() " + speed + " " + coupling + " " + requestCode + " " + couplingId);

        Intent intent = new Intent(activity, EditTolerancesActivity.class);
        intent.putExtra(EXTRA_SPEED, speed);
        intent.putExtra(EXTRA_COUPLING, coupling);
        intent.putExtra(EXTRA_COUPLING_ID, couplingId);
        // The machine UUID is not handed to the fragment; onTolerancesSelected copies it from this
        // intent into the result.
        intent.putExtra(EXTRA_MACHINE_UUID, machineUuid);

        if (v != null) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, v, "tolerances");
            activity.startActivityForResult(intent, requestCode, options.toBundle());
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate()");

        // Touches outside the window arrive at onTouchEvent as ACTION_OUTSIDE.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        setContentView(R.layout.activity_for_dialog);

        // Landscape is locked only when the landscapeOnly resource is true; onConfigurationChanged
        // applies the same rule again.
        if (getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        mEditTolerancesFragment = (EditTolerancesFragment) getSupportFragmentManager()
                .findFragmentByTag(EditTolerancesFragment.TAG);

        // After recreation the fragment manager restores the fragment under its tag, so a new one
        // is added only when none is found, which avoids two stacked editors.
        if (mEditTolerancesFragment == null) {
            Intent intent = getIntent();
            // Defaults for missing extras: coupling 0 and coupling id -1; a missing speed arrives
            // as null.
            mEditTolerancesFragment = EditTolerancesFragment.newInstance(intent.getStringExtra(EXTRA_SPEED),
                    intent.getIntExtra(EXTRA_COUPLING, 0), intent.getLongExtra(EXTRA_COUPLING_ID, -1));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, mEditTolerancesFragment, EditTolerancesFragment.TAG)
                    .commit();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the landscape lock after a configuration change.
        if (getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An outside touch confirms the current selection, as the back button does.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            mEditTolerancesFragment.triggerToleranceEvent();
            // Returning true consumes the outside touch so it is not handled further.
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onTolerancesSelected(int position, String speed, double angle, double offset, int coupling, long couplingId) {
        Log.v(TAG, "onTolerancesSelected() " + position + " " + speed + " " + angle + " " + offset + " " + coupling);
        Intent intent = new Intent();
        intent.putExtra("index", position);
        intent.putExtra(EXTRA_SPEED, speed);
        intent.putExtra("ang_err", angle);
        intent.putExtra("offset_err", offset);
        intent.putExtra(EXTRA_COUPLING, coupling);
        intent.putExtra(EXTRA_COUPLING_ID, couplingId);
        // The UUID comes from the starting intent as it was sent, null if the request carried
        // none.
        intent.putExtra(EXTRA_MACHINE_UUID, getIntent().getStringExtra(EXTRA_MACHINE_UUID));
        // finish right after setResult delivers this intent to the caller's onActivityResult with
        // its request code.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onTolerancesCanceled() {
        // No data intent is set, so the caller gets RESULT_CANCELED with null data.
        setResult(RESULT_CANCELED);
        finish();
    }
}
