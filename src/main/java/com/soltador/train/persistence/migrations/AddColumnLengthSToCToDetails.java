/*
 * Supplies the SQL for adding and removing a FLOAT column lengthstoc on machine_train_details;
 * each statement is returned, not run.
 */
package com.soltador.train.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.persistence.helper.DbMigration;
import com.soltador.utilities.Log;

public class AddColumnLengthSToCToDetails extends DbMigration {

    private static final String TAG = AddColumnLengthSToCToDetails.class.getSimpleName();

    @Override
    public String upgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "upgrade()");
        // The same string is produced whatever toVersion and fromVersion are, and existing rows
        // get NULL in lengthstoc.
        return "ALTER TABLE " + "machine_train_details"
                + " ADD COLUMN " + "lengthstoc" + " FLOAT;\n";
    }

    @Override
    public String downgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "downgrade()");
        return "ALTER TABLE " + "machine_train_details"
                + " DROP COLUMN " + "lengthstoc" + ";\n";
    }

}
