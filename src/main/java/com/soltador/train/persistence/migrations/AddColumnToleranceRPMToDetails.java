/*
 * Returns SQL that adds the FLOAT column tolerancerpm to machine_train_details and SQL that drops
 * it. No work is done on db.
 */
package com.soltador.train.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.persistence.helper.DbMigration;
import com.soltador.utilities.Log;

public class AddColumnToleranceRPMToDetails extends DbMigration {

    private static final String TAG = AddColumnToleranceRPMToDetails.class.getSimpleName();

    @Override
    public String upgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "upgrade()");
        // The column is added without a default, so tolerancerpm is NULL in every row that existed
        // before the upgrade.
        return "ALTER TABLE " + "machine_train_details"
                + " ADD COLUMN " + "tolerancerpm" + " FLOAT;\n";
    }

    @Override
    public String downgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "downgrade()");
        return "ALTER TABLE " + "machine_train_details"
                + " DROP COLUMN " + "tolerancerpm" + ";\n";
    }

}
