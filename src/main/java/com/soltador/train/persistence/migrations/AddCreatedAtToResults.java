/*
 * Returns the SQL for adding an INTEGER column created_at to measurement_result and for dropping
 * it; both methods only build strings.
 */
package com.soltador.train.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.persistence.helper.DbMigration;
import com.soltador.utilities.Log;

public class AddCreatedAtToResults extends DbMigration {
    private static final String TAG = AddCreatedAtToResults.class.getSimpleName();
    @Override
    public String upgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "upgrade()");
        // This targets measurement_result rather than machine_train_details, so each table gets
        // its own created_at column through a separate migration.
        return "ALTER TABLE " + "measurement_result" + "\n" +
               "ADD COLUMN " + "created_at" + " INTEGER";
    }

    @Override
    public String downgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "downgrade()");
        return "ALTER TABLE " + "measurement_result" + "\n" +
               "DROP COLUMN " + "created_at" + ";";
    }
}
