/*
 * Builds the add and drop statements for a FLOAT column lengthctom on machine_train_details and
 * hands them back as text without touching db.
 */
package com.soltador.train.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.persistence.helper.DbMigration;
import com.soltador.utilities.Log;

public class AddColumnLengthCToMToDetails extends DbMigration {

    private static final String TAG = AddColumnLengthCToMToDetails.class.getSimpleName();

    @Override
    public String upgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "upgrade()");
        // The column is added without a default, so rows that exist before the upgrade carry NULL
        // in lengthctom.
        return "ALTER TABLE " + "machine_train_details"
                + " ADD COLUMN " + "lengthctom" + " FLOAT;\n";
    }

    @Override
    public String downgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "downgrade()");
        return "ALTER TABLE " + "machine_train_details"
                + " DROP COLUMN " + "lengthctom" + ";\n";
    }

}
