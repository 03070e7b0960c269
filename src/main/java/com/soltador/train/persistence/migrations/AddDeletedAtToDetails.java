/*
 * Returns SQL strings that add an INTEGER column deleted_at to machine_train_details and drop it
 * again; nothing is executed against db.
 */
package com.soltador.train.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.persistence.helper.DbMigration;
import com.soltador.utilities.Log;

public class AddDeletedAtToDetails extends DbMigration {
    private static final String TAG = AddDeletedAtToDetails.class.getSimpleName();
    @Override
    public String upgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "upgrade()");
        // The column has no default, so existing rows start with NULL in deleted_at.
        return "ALTER TABLE " + "machine_train_details" + "\n" +
               "ADD COLUMN " + "deleted_at" + " INTEGER";
    }

    @Override
    public String downgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "downgrade()");
        return "ALTER TABLE " + "machine_train_details" + "\n" +
               "DROP COLUMN " + "deleted_at" + ";";
    }
}
