/*
 * Returns the SQL that adds an INTEGER updated_at column to machine_train_details and the SQL that
 * drops it. db is never used; each method only logs and returns text.
 */
package com.soltador.train.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.persistence.helper.DbMigration;
import com.soltador.utilities.Log;

/**
 * Data migration
 * SQL:
 * <p>
 * ALTER TABLE machine_train_details
 * ADD COLUMN updated_at INTEGER
 */
public class AddUpdatedAtToDetails extends DbMigration {
    private static final String TAG = "AddUpdatedAtToDetails";

    /**
     * No DEFAULT clause is given, so SQLite fills the new updated_at column with NULL for every
     * existing machine_train_details row.
     */
    @Override
    public String upgrade(SQLiteDatabase db, int version, int oldVersion) {
        Log.d(TAG, "upgrade()");
        return "ALTER TABLE " + "machine_train_details" + "\n" +
                "ADD COLUMN " + "updated_at" + " INTEGER";
    }

    @Override
    public String downgrade(SQLiteDatabase db, int version, int oldVersion) {
        Log.d(TAG, "downgrade()");
        return "ALTER TABLE " + "machine_train_details" + "\n" +
                "DROP COLUMN " + "updated_at" + ";";
    }
}
