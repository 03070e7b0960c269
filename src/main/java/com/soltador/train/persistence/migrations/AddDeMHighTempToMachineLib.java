/*
 * Returns SQL that adds the FLOAT column dem_high_temperature, with a default, to the machines
 * table and SQL that drops it. Only upgrade and downgrade are overridden from
 * AddTemperatureColumnsMigration.
 */
package com.soltador.train.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.utilities.Log;

public class AddDeMHighTempToMachineLib extends AddTemperatureColumnsMigration {
    private static final String TAG = AddDeMHighTempToMachineLib.class.getSimpleName();

    @Override
    public String upgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "upgrade()");
        // Double.toString(293.0) renders as 293.0, so the clause reads FLOAT DEFAULT 293.0, and
        // every existing row in machines gets 293.0 rather than NULL.
        return "ALTER TABLE " + "machines" + "\n" +
                "ADD COLUMN " + "dem_high_temperature" + " FLOAT " +
                "DEFAULT " + Double.toString(293.0);
    }

    @Override
    public String downgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "downgrade()");
        return "ALTER TABLE " + "machines" + "\n" +
                "DROP COLUMN " + "dem_high_temperature" + ";";
    }
}
