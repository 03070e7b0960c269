/*
 * Produces the two statements that add the FLOAT ndem_low_temperature column to machines and
 * remove it. The db argument goes unused and only the SQL text is returned.
 */
package com.soltador.train.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.utilities.Log;

/**
 * Data migration
 * SQL:
 * ALTER TABLE machines
 * ADD COLUMN ndem_low_temperature FLOAT DEFAULT 293.0
 * ---> existing rows get 20 deg C (293 Kelvin)
 */
public class AddNdeMLowTempToMachineLib extends AddTemperatureColumnsMigration {
    private static final String TAG = "AddNdeMLowTempToMachineLib";

    /**
     * With DEFAULT_KELVIN at 293, the suffix reads " FLOAT DEFAULT 293.0". Every row already in
     * machines gets that value when the column appears.
     */
    @Override
    public String upgrade(SQLiteDatabase db, int version, int oldVersion) {
        Log.d(TAG, "upgrade()");
        return "ALTER TABLE " + "machines" + "\n" +
                "ADD COLUMN " + "ndem_low_temperature" + " FLOAT DEFAULT " + Double.toString(DEFAULT_KELVIN);
    }

    @Override
    public String downgrade(SQLiteDatabase db, int version, int oldVersion) {
        Log.d(TAG, "downgrade()");
        return "ALTER TABLE " + "machines" + "\n" +
                "DROP COLUMN " + "ndem_low_temperature" + ";";
    }
}
