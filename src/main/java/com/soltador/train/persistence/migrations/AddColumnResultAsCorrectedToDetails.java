/*
 * Returns two ALTER TABLE strings for machine_train_details: one adds the FLOAT column
 * resultascorrected and the other drops it. The db argument is not used.
 */
package com.soltador.train.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.persistence.helper.DbMigration;
import com.soltador.utilities.Log;

public class AddColumnResultAsCorrectedToDetails extends DbMigration {

    private static final String TAG = AddColumnResultAsCorrectedToDetails.class.getSimpleName();

    @Override
    public String upgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "upgrade()");
        // This yields "ALTER TABLE machine_train_details ADD COLUMN resultascorrected FLOAT;" with
        // a trailing newline, and old rows read NULL in the new column.
        return "ALTER TABLE " + "machine_train_details"
                + " ADD COLUMN " + "resultascorrected" + " FLOAT;\n";
    }

    @Override
    public String downgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "downgrade()");
        return "ALTER TABLE " + "machine_train_details"
                + " DROP COLUMN " + "resultascorrected" + ";\n";
    }

}
