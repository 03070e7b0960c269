/*
 * Produces paired SQL that adds and drops the BLOB column resultImageDataAsFound on
 * machine_train_details; db and both version numbers go unread.
 */
package com.soltador.train.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.persistence.helper.DbMigration;
import com.soltador.utilities.Log;

public class AddAsFoundResultImageToDetails extends DbMigration {
    private static final String TAG = AddAsFoundResultImageToDetails.class.getSimpleName();
    @Override
    public String upgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "upgrade()");
        // There is no DEFAULT clause, so SQLite fills the new column with NULL for every existing
        // row, and code reading it must allow for a missing image.
        return "ALTER TABLE " + "machine_train_details" + "\n" +
               "ADD COLUMN " + "resultImageDataAsFound" + " BLOB";
    }

    @Override
    public String downgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "downgrade()");
        return "ALTER TABLE " + "machine_train_details" + "\n" +
               "DROP COLUMN " + "resultImageDataAsFound" + ";";
    }
}
