/*
 * Gives the statements that add and drop an INTEGER updated_at column on measurement_result. Each
 * method logs and returns SQL without running anything on db.
 */
package com.soltador.train.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.persistence.helper.DbMigration;
import com.soltador.utilities.Log;

/**
 * Data migration
 * SQL:
 * <p>
 * ALTER TABLE measurement_result
 * ADD COLUMN updated_at INTEGER
 */
public class AddUpdatedAtToResults extends DbMigration {
    private static final String TAG = "AddUpdatedAtToResults";

    /**
     * Without a DEFAULT, existing measurement_result rows hold NULL in updated_at once the column
     * is added.
     */
    @Override
    public String upgrade(SQLiteDatabase db, int version, int oldVersion) {
        Log.d(TAG, "upgrade()");
        return "ALTER TABLE " + "measurement_result" + "\n" +
                "ADD COLUMN " + "updated_at" + " INTEGER";
    }

    @Override
    public String downgrade(SQLiteDatabase db, int version, int oldVersion) {
        Log.d(TAG, "downgrade()");
        return "ALTER TABLE " + "measurement_result" + "\n" +
                "DROP COLUMN " + "updated_at" + ";";
    }
}
