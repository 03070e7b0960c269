/*
 * Shows a dialog-styled screen for the measuring unit distances of one coupling of the current
 * machine train, then saves them. The static starter puts the coupling index and an optional
 * machine UUID in the intent extras. onCreate reads them into the fragment. When the fragment
 * reports new distances, the coupling held by the application is written to the couplings provider
 * if it has a database id. The activity then returns RESULT_OK and finishes.
 */
package com.soltador.train;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.soltador.common.application.TksaApplication;
import com.soltador.train.fragment.MeasuringUnitFragment;
import com.soltador.train.objects.MachineCoupling;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.persistence.providers.machines.MachinesProvider;
import com.soltador.utilities.Log;

/**
 * Serves as the listener for MeasuringUnitFragment; the fragment calls back here with the two
 * entered distances.
 */
public class MeasuringUnitActivity extends AppCompatActivity implements MeasuringUnitFragment.MeasuringUnitFragmentListener {

    private static final String TAG = MeasuringUnitActivity.class.getSimpleName();

    private static final int COUPLING_A = 0;

    private static final String EXTRA_COUPLING_KEY = "EXTRA_COUPLING_KEY";
    private static final String EXTRA_MACHINE_UUID = "EXTRA_MACHINE_UUID";

    private MeasuringUnitFragment mFragment;

    /**
     * Index into the machine's coupling list; it selects which coupling
     * onSaveMeasuringUnitDistances updates.
     */
    private int mCoupling = COUPLING_A; // Default coupling A

    public static void startActivityForResult(final AppCompatActivity activity, final View root, int requestCode, int coupling, String machineUuid) {
        Log.d(TAG, "startActivityForResult(activity, fromView, " + requestCode + ", " + coupling + ", " + machineUuid + ")");
        Intent intent = new Intent(activity, MeasuringUnitActivity.class);
        Bundle extras = new Bundle();
        extras.putInt(MeasuringUnitActivity.EXTRA_COUPLING_KEY, coupling);
        // The UUID extra is left out when it is null or empty, so onCreate then passes null to the
        // fragment.
        if (!TextUtils.isEmpty(machineUuid)) {
            extras.putString(MeasuringUnitActivity.EXTRA_MACHINE_UUID, machineUuid);
        }
        intent.putExtras(extras);
        // The scene transition on root is used only on Lollipop and later; older versions start
        // the activity without options.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            activity.startActivityForResult(intent, requestCode, ActivityOptionsCompat.makeSceneTransitionAnimation(activity, root, "select_device").toBundle());
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_for_dialog);
        // Locks to landscape on configurations whose resources set landscapeOnly;
        // onConfigurationChanged applies the same rule again.
        if (getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        Bundle extras = getIntent().getExtras();
        if (mFragment == null) {
            mCoupling = COUPLING_A;
            String machineUuid = null;
            if (extras != null) {
                if (extras.containsKey(EXTRA_COUPLING_KEY)) {
                    mCoupling = extras.getInt(EXTRA_COUPLING_KEY);
                }
                if (extras.containsKey(EXTRA_MACHINE_UUID)) {
                    machineUuid = extras.getString(EXTRA_MACHINE_UUID);
                }
            }
            // After recreation the fragment manager still holds the fragment under its tag, so it
            // is reused instead of a second one being added.
            MeasuringUnitFragment existing = (MeasuringUnitFragment) getSupportFragmentManager().findFragmentByTag(MeasuringUnitFragment.TAG);
            if (existing != null) {
                mFragment = existing;
            } else {
                mFragment = MeasuringUnitFragment.newInstance(mCoupling, machineUuid);
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.container, mFragment, MeasuringUnitFragment.TAG)
                        .commit();
            }
        }

        setFinishOnTouchOutside(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    public void onSaveMeasuringUnitDistances(double distanceStoC, double distanceCtoM) {
        Log.d(TAG, "onSaveMeasuringUnitDistances(" + distanceStoC + ", " + distanceCtoM + ")");
        try {
            MachineTrain machine = (MachineTrain) ((TksaApplication) getApplication()).getMachine();
            MachineCoupling coupling = machine.getCouplings().get(mCoupling);
            // Save new value to database
            if (coupling.getId() > 0) {
                ContentValues couplingValues = new ContentValues();
                couplingValues.put("lengthSUToC", distanceStoC);
                couplingValues.put("lengthMUToC", distanceCtoM);
                int updated = getContentResolver().update(ContentUris.withAppendedId(MachinesProvider.COUPLINGS_URI, coupling.getId()), couplingValues, null, null);
                // Observers of this machine's library URI are notified only when at least one row
                // was updated.
                if (updated > 0) {
                    // Refresh the library entry of this machine
                    getContentResolver().notifyChange(Uri.withAppendedPath(MachinesProvider.MACHINES_URI, machine.getMachineUuid()), null);
                }
            }
            // Report the updated distances to the caller
            Intent updatedIntent = new Intent();
            // Tells the caller that distances were updated.
            updatedIntent.putExtra("updated_distances", true);
            setResult(RESULT_OK, updatedIntent);

            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
