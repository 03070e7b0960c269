/*
 * Builds the statements that add and remove an INTEGER column deleted_at on measurement_result,
 * returning them as text.
 */
package com.soltador.train.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.persistence.helper.DbMigration;
import com.soltador.utilities.Log;

public class AddDeletedAtToResults extends DbMigration {
    private static final String TAG = AddDeletedAtToResults.class.getSimpleName();
    @Override
    public String upgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "upgrade()");
        // This mirrors the deleted_at migration on machine_train_details but alters
        // measurement_result, with NULL in every existing row.
        return "ALTER TABLE " + "measurement_result" + "\n" +
               "ADD COLUMN " + "deleted_at" + " INTEGER";
    }

    @Override
    public String downgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "downgrade()");
        return "ALTER TABLE " + "measurement_result" + "\n" +
               "DROP COLUMN " + "deleted_at" + ";";
    }
}
