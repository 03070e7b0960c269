/*
 * Builds the add and drop statements for the FLOAT column dem_low_temperature on machines, with a
 * default supplied on the add. It overrides just these two methods of
 * AddTemperatureColumnsMigration.
 */
package com.soltador.train.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.utilities.Log;

public class AddDeMLowTempToMachineLib extends AddTemperatureColumnsMigration{
    private static final String TAG = AddDeMLowTempToMachineLib.class.getSimpleName();

    @Override
    public String upgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "upgrade()");
        // The default is concatenated from a double, which gives the text 293.0. Pre-existing
        // machine rows take that value in dem_low_temperature.
        return "ALTER TABLE " + "machines" + "\n" +
                "ADD COLUMN " + "dem_low_temperature" + " FLOAT " +
                "DEFAULT " + Double.toString(293.0);
    }

    @Override
    public String downgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "downgrade()");
        return "ALTER TABLE " + "machines" + "\n" +
                "DROP COLUMN " + "dem_low_temperature" + ";";
    }
}
