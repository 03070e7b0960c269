/*
 * Returns SQL that adds the FLOAT column lengthStoM to machines and SQL that drops it. It extends
 * AddTemperatureColumnsMigration but overrides only these two methods.
 */
package com.soltador.train.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.utilities.Log;

public class AddLengthStoMToMachineLib extends AddTemperatureColumnsMigration{
    private static final String TAG = AddLengthStoMToMachineLib.class.getSimpleName();

    @Override
    public String upgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "upgrade()");
        // The trailing space after FLOAT does not change the statement, and with no DEFAULT clause
        // the existing machine rows hold NULL in lengthStoM.
        return "ALTER TABLE " + "machines" + "\n" +
                "ADD COLUMN " + "lengthStoM" + " FLOAT ";
    }

    @Override
    public String downgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "downgrade()");
        return "ALTER TABLE " + "machines" + "\n" +
                "DROP COLUMN " + "lengthStoM" + ";";
    }
}
