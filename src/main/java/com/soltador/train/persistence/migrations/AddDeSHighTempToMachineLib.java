/*
 * Returns the ALTER TABLE text that adds the FLOAT column des_high_temperature, with a default, to
 * machines, and the text that drops it. The db and version arguments are not read.
 */
package com.soltador.train.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.utilities.Log;

public class AddDeSHighTempToMachineLib extends AddTemperatureColumnsMigration{
    private static final String TAG = AddDeSHighTempToMachineLib.class.getSimpleName();

    @Override
    public String upgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "upgrade()");
        // For example, upgrade yields "ALTER TABLE machines", a line break, then "ADD COLUMN
        // des_high_temperature FLOAT DEFAULT 293.0", and old rows receive 293.0.
        return "ALTER TABLE " + "machines" + "\n" +
                "ADD COLUMN " + "des_high_temperature" + " FLOAT " +
                "DEFAULT " + Double.toString(293.0);
    }

    @Override
    public String downgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "downgrade()");
        return "ALTER TABLE " + "machines" + "\n" +
                "DROP COLUMN " + "des_high_temperature" + ";";
    }
}
