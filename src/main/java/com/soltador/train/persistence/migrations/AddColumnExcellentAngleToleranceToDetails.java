/*
 * Gives the text of two ALTER TABLE statements, one adding the FLOAT column
 * excellentangletolerance to machine_train_details and one dropping it.
 */
package com.soltador.train.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.persistence.helper.DbMigration;
import com.soltador.utilities.Log;

public class AddColumnExcellentAngleToleranceToDetails extends DbMigration {

    private static final String TAG = AddColumnExcellentAngleToleranceToDetails.class.getSimpleName();

    @Override
    public String upgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "upgrade()");
        // For example, upgrade yields "ALTER TABLE machine_train_details ADD COLUMN
        // excellentangletolerance FLOAT;" plus a newline, and existing rows read NULL in the new
        // column until they are written.
        return "ALTER TABLE " + "machine_train_details"
                + " ADD COLUMN " + "excellentangletolerance" + " FLOAT;\n";
    }

    @Override
    public String downgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "downgrade()");
        return "ALTER TABLE " + "machine_train_details"
                + " DROP COLUMN " + "excellentangletolerance" + ";\n";
    }

}
