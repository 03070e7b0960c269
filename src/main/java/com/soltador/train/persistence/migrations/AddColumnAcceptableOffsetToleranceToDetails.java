/*
 * Returns the SQL for adding, and for dropping, a FLOAT column acceptableoffsettolerance on
 * machine_train_details; the statements are only built here and never executed.
 */
package com.soltador.train.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.persistence.helper.DbMigration;
import com.soltador.utilities.Log;

public class AddColumnAcceptableOffsetToleranceToDetails extends DbMigration {

    private static final String TAG = AddColumnAcceptableOffsetToleranceToDetails.class.getSimpleName();

    @Override
    public String upgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "upgrade()");
        return "ALTER TABLE " + "machine_train_details"
                + " ADD COLUMN " + "acceptableoffsettolerance" + " FLOAT;\n";
    }

    @Override
    public String downgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "downgrade()");
        // The downgrade removes exactly the column the upgrade added, so any values stored in
        // acceptableoffsettolerance are lost once it runs.
        return "ALTER TABLE " + "machine_train_details"
                + " DROP COLUMN " + "acceptableoffsettolerance" + ";\n";
    }

}
