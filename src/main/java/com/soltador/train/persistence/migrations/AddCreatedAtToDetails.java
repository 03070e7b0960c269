/*
 * Produces the ALTER TABLE text that adds an INTEGER column created_at to machine_train_details,
 * and the text that removes it.
 */
package com.soltador.train.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.persistence.helper.DbMigration;
import com.soltador.utilities.Log;

public class AddCreatedAtToDetails extends DbMigration {
    private static final String TAG = AddCreatedAtToDetails.class.getSimpleName();
    @Override
    public String upgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "upgrade()");
        // The result has a line break after the table name and no closing semicolon, and existing
        // rows get NULL in created_at.
        return "ALTER TABLE " + "machine_train_details" + "\n" +
               "ADD COLUMN " + "created_at" + " INTEGER";
    }

    @Override
    public String downgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "downgrade()");
        return "ALTER TABLE " + "machine_train_details" + "\n" +
               "DROP COLUMN " + "created_at" + ";";
    }
}
