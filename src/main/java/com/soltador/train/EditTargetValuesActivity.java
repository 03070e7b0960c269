/*
 * Edits a machine train's target values through EditTargetValuesFragment and can open three
 * calculators for a result: thermal growth, feet values and hot-to-cold. Each launch passes its
 * own request code, and onActivityResult branches on that code. An OK result from a calculator
 * records which calculator was used in the default shared preferences. It then replaces the held
 * machine's components and couplings with the ones returned, and refreshes the fragment's target
 * cards. The fragment field is set when the fragment is created and fetched again by tag when a
 * result arrives.
 */
package com.soltador.train;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.soltador.activity.CalculateThermalGrowthActivity;
import com.soltador.common.activity.CommonEditTargetValuesActivity;
import com.soltador.common.fragment.CommonEditTargetValuesFragment;
import com.soltador.train.fragment.EditTargetValuesFragment;
import com.soltador.train.objects.MachineCoupling;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.views.cards.CalculateHotToColdActivity;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

/**
 * EditTargetValuesActivity.java
 * <p>
 * This works with EditTargetValuesFragment to edit the target values of a machine train.
 * </p>
 */
public class EditTargetValuesActivity<T extends MachineTrain> extends CommonEditTargetValuesActivity<T> {

    private static final String TAG = EditTargetValuesActivity.class.getSimpleName();

    private EditTargetValuesFragment fragment;

    SharedPreferences mSharedPreferences;

    //----------------------------------------------------------------------------------------------
    // Constant
    //----------------------------------------------------------------------------------------------

    private final String MACHINE_TRAIN = "MACHINE_TRAIN";
    /**
     * Request codes 1 to 3 tie each calculator launch to its branch in onActivityResult.
     */
    private final int THERMAL_GROWTH_CALCULATION = 1;
    private final int FEEET_CALCULATION = 2;
    private final int HOT_TO_COLD_CALCULATION = 3;




    @Override
    protected CommonEditTargetValuesFragment createFragment(T machine) {
        Log.d(TAG, "createFragment");
        fragment = new EditTargetValuesFragment<>();

        Bundle bundle = new Bundle();
        // The machine travels as the fragment's "ARG_MACHINE" argument, so a recreated fragment
        // gets it back.
        bundle.putParcelable("ARG_MACHINE", machine);
        fragment.setArguments(bundle);


        return fragment;
    }

    @Override
    public void onOpenThermalGrowthCalculation() {
        // No view is passed for a transition, and the reverse-side flag is false; the two other
        // launchers below follow the same pattern.
        CalculateThermalGrowthActivity.startActivityForResult(this, null, THERMAL_GROWTH_CALCULATION, false, (MachineTrain) getMachine());
    }

    @Override
    public void onOpenFeetCalculation() {
        CalculateFeetValuesActivity.startActivityForResult(this, null, FEEET_CALCULATION, false, (MachineTrain) getMachine());
    }

    @Override
    public void onOpenHotToColdCalculation() {
        CalculateHotToColdActivity.startActivityForResult(this, null, HOT_TO_COLD_CALCULATION, false, (MachineTrain) getMachine());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Log.d(TAG, "result code " + resultCode + " request Code " + requestCode);
        // The shown fragment; after a recreation createFragment was not called for it.
        fragment = (EditTargetValuesFragment) getSupportFragmentManager().findFragmentByTag(CommonEditTargetValuesFragment.TAG);
        // A result that is not OK, such as a cancel, leaves both the machine and the stored
        // preference untouched.
        if (resultCode == RESULT_OK) {
            if (requestCode == THERMAL_GROWTH_CALCULATION) {

                // commit() writes the chosen calculator to disk synchronously before the machine
                // is updated.
                mSharedPreferences.edit().putString("default_target_values_calculation", "THERMAL_GROWTH_CALCULATION").commit();

                Bundle bundle = data.getExtras();

                Log.d(TAG, "Bundle " + bundle);

                // Each calculator returns the updated train in its extras under the
                // "MACHINE_TRAIN" key.
                MachineTrain machine_train = bundle.getParcelable(MACHINE_TRAIN);

                ((MachineTrain) getMachine()).setComponents(machine_train.getComponents());
                ((MachineTrain) getMachine()).setCouplings(machine_train.getCouplings());

                // Refreshes the existing fragment's target cards directly.
                fragment.updateTargetCards(((MachineTrain) getMachine()));

            } else if (requestCode == FEEET_CALCULATION) {

                mSharedPreferences.edit().putString("default_target_values_calculation", "FEET_CALCULATION").commit();

                Bundle bundle = data.getExtras();
                MachineTrain machine_train = bundle.getParcelable(MACHINE_TRAIN);
                // The feet calculation gives display units: they are converted into stored units
                // once, here, and the editor's rows only show them.
                ValueFormatter formatter = ValueFormatter.getInstance(this);
                // Each coupling's four targets are cast to float, converted, and written back into
                // the returned train before it replaces the machine's couplings.
                for (MachineCoupling coupling : machine_train.getCouplings()) {
                    coupling.setTargetVerticalOffset(formatter.toOffsetValue((float) coupling.getTargetVerticalOffset()));
                    coupling.setTargetVerticalAngle(formatter.toAngleValue((float) coupling.getTargetVerticalAngle()));
                    coupling.setTargetHorizontalOffset(formatter.toOffsetValue((float) coupling.getTargetHorizontalOffset()));
                    coupling.setTargetHorizontalAngle(formatter.toAngleValue((float) coupling.getTargetHorizontalAngle()));
                }

                ((MachineTrain) getMachine()).setComponents(machine_train.getComponents());
                ((MachineTrain) getMachine()).setCouplings(machine_train.getCouplings());

                fragment.updateTargetCards(((MachineTrain) getMachine()));

            } else if (requestCode == HOT_TO_COLD_CALCULATION){

                mSharedPreferences.edit().putString("default_target_values_calculation", "HOT_TO_COLD_CALCULATION").commit();

                Bundle bundle = data.getExtras();
                MachineTrain machine_train = bundle.getParcelable(MACHINE_TRAIN);

                ((MachineTrain) getMachine()).setComponents(machine_train.getComponents());
                ((MachineTrain) getMachine()).setCouplings(machine_train.getCouplings());

                fragment.updateTargetCards(((MachineTrain) getMachine()));

            } else {

                Log.d(TAG, "Bundle ELSE");
                // Under an OK result with an unknown request code, a null value removes the stored
                // default calculator key.
                mSharedPreferences.edit().putString("default_target_values_calculation", null).commit();

            }
        }
    }


}
