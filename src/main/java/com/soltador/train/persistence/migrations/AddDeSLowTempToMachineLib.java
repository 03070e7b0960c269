/*
 * Supplies SQL to add the FLOAT column des_low_temperature, with a default, to machines and to
 * drop it, overriding the two migration methods of AddTemperatureColumnsMigration.
 */
package com.soltador.train.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.utilities.Log;

public class AddDeSLowTempToMachineLib extends AddTemperatureColumnsMigration{
    private static final String TAG = AddDeSLowTempToMachineLib.class.getSimpleName();

    @Override
    public String upgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "upgrade()");
        // Because of the DEFAULT clause, rows already in machines read 293.0 in
        // des_low_temperature instead of NULL.
        return "ALTER TABLE " + "machines" + "\n" +
                "ADD COLUMN " + "des_low_temperature" + " FLOAT " +
                "DEFAULT " + Double.toString(293.0);
    }

    @Override
    public String downgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "downgrade()");
        return "ALTER TABLE " + "machines" + "\n" +
                "DROP COLUMN " + "des_low_temperature" + ";";
    }
}
