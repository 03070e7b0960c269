/*
 * Returns the ALTER TABLE text that adds the FLOAT column lengthmtof1 to machine_train_details,
 * and the text that drops it.
 */
package com.soltador.train.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.persistence.helper.DbMigration;
import com.soltador.utilities.Log;

public class AddColumnLengthMToF1ToDetails extends DbMigration {

    private static final String TAG = AddColumnLengthMToF1ToDetails.class.getSimpleName();

    @Override
    public String upgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "upgrade()");
        return "ALTER TABLE " + "machine_train_details"
                + " ADD COLUMN " + "lengthmtof1" + " FLOAT;\n";
    }

    @Override
    public String downgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "downgrade()");
        // The downgrade discards every value held in lengthmtof1, because the column itself is
        // dropped.
        return "ALTER TABLE " + "machine_train_details"
                + " DROP COLUMN " + "lengthmtof1" + ";\n";
    }

}
