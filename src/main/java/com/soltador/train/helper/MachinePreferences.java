/*
 * Wraps the given SharedPreferences to store machine settings; the coupling count is saved under
 * the "couplings" key.
 */
package com.soltador.train.helper;

import android.content.SharedPreferences;

public class MachinePreferences {

    private SharedPreferences mPrefs;

    public MachinePreferences(SharedPreferences sharedPreferences) {
        this.mPrefs = sharedPreferences;
    }

    public void onEditAmountOfCouplings(int numberOfCouplings) {
        // apply() updates the in-memory value at once and writes to disk in the background,
        // returning no result.
        mPrefs.edit().putInt("couplings", numberOfCouplings).apply();
    }

    public void onEditElementNames() {

    }

}
