/*
 * Returns the SQL text that adds the FLOAT ndes_high_temperature column to machines and the text
 * that drops it. Nothing is run against db here; each method logs and hands back a string.
 */
package com.soltador.train.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.utilities.Log;

/**
 * Data migration
 * SQL:
 * ALTER TABLE machines
 * ADD COLUMN ndes_high_temperature FLOAT DEFAULT 293.0
 * ---> existing rows get 20 deg C (293 Kelvin)
 */
public class AddNdeSHighTempToMachineLib extends AddTemperatureColumnsMigration {
    private static final String TAG = "AddNdeSHighTempToMachineLib";

    /**
     * Double.toString(293.0) yields "293.0", giving the clause "FLOAT DEFAULT 293.0". Existing
     * machines rows read that default, and the statement has no closing semicolon.
     */
    @Override
    public String upgrade(SQLiteDatabase db, int version, int oldVersion) {
        Log.d(TAG, "upgrade()");
        return "ALTER TABLE " + "machines" + "\n" +
                "ADD COLUMN " + "ndes_high_temperature" + " FLOAT DEFAULT " + Double.toString(DEFAULT_KELVIN);
    }

    @Override
    public String downgrade(SQLiteDatabase db, int version, int oldVersion) {
        Log.d(TAG, "downgrade()");
        return "ALTER TABLE " + "machines" + "\n" +
                "DROP COLUMN " + "ndes_high_temperature" + ";";
    }
}
