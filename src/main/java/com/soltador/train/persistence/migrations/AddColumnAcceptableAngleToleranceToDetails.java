/*
 * Supplies the upgrade and downgrade SQL for a FLOAT column acceptableangletolerance on
 * machine_train_details, returned as strings that already end in a semicolon and newline.
 */
package com.soltador.train.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.persistence.helper.DbMigration;
import com.soltador.utilities.Log;

public class AddColumnAcceptableAngleToleranceToDetails extends DbMigration {

    private static final String TAG = AddColumnAcceptableAngleToleranceToDetails.class.getSimpleName();

    @Override
    public String upgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "upgrade()");
        // The signature puts toVersion before fromVersion. Neither value is read, so the same
        // ALTER TABLE text comes back for every pair of versions.
        return "ALTER TABLE " + "machine_train_details"
                + " ADD COLUMN " + "acceptableangletolerance" + " FLOAT;\n";
    }

    @Override
    public String downgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "downgrade()");
        return "ALTER TABLE " + "machine_train_details"
                + " DROP COLUMN " + "acceptableangletolerance" + ";\n";
    }

}
