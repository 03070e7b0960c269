/*
 * Builds the upgrade and downgrade SQL for a FLOAT column resultasfound on machine_train_details
 * and returns it as text without executing it.
 */
package com.soltador.train.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.persistence.helper.DbMigration;
import com.soltador.utilities.Log;

public class AddColumnResultAsFoundToDetails extends DbMigration {

    private static final String TAG = AddColumnResultAsFoundToDetails.class.getSimpleName();

    @Override
    public String upgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "upgrade()");
        return "ALTER TABLE " + "machine_train_details"
                + " ADD COLUMN " + "resultasfound" + " FLOAT;\n";
    }

    @Override
    public String downgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "downgrade()");
        // The drop names the same column as the upgrade, so running both in turn leaves the
        // table's columns as they were before.
        return "ALTER TABLE " + "machine_train_details"
                + " DROP COLUMN " + "resultasfound" + ";\n";
    }

}
