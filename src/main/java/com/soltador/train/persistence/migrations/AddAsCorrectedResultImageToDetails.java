/*
 * Builds, as plain strings, the SQL that adds the BLOB column resultImageDataAsCorrected to
 * machine_train_details and the SQL that removes it; neither method runs anything on db.
 */
package com.soltador.train.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.persistence.helper.DbMigration;
import com.soltador.utilities.Log;

public class AddAsCorrectedResultImageToDetails extends DbMigration {
    private static final String TAG = AddAsCorrectedResultImageToDetails.class.getSimpleName();
    @Override
    public String upgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "upgrade()");
        // The result reads ALTER TABLE machine_train_details, then a line break, then ADD COLUMN
        // resultImageDataAsCorrected BLOB. Rows already in the table hold NULL in the new column.
        return "ALTER TABLE " + "machine_train_details" + "\n" +
               "ADD COLUMN " + "resultImageDataAsCorrected" + " BLOB";
    }

    @Override
    public String downgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "downgrade()");
        return "ALTER TABLE " + "machine_train_details" + "\n" +
               "DROP COLUMN " + "resultImageDataAsCorrected" + ";";
    }
}
