/*
 * Returns SQL strings that add the FLOAT column excellentoffsettolerance to machine_train_details
 * and drop it again, ignoring db and the version arguments.
 */
package com.soltador.train.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.persistence.helper.DbMigration;
import com.soltador.utilities.Log;

public class AddColumnExcellentOffsetToleranceToDetails extends DbMigration {

    private static final String TAG = AddColumnExcellentOffsetToleranceToDetails.class.getSimpleName();

    @Override
    public String upgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "upgrade()");
        return "ALTER TABLE " + "machine_train_details"
                + " ADD COLUMN " + "excellentoffsettolerance" + " FLOAT;\n";
    }

    @Override
    public String downgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "downgrade()");
        // This is the inverse of upgrade, naming the same table and column. The two must stay in
        // step if either name is changed.
        return "ALTER TABLE " + "machine_train_details"
                + " DROP COLUMN " + "excellentoffsettolerance" + ";\n";
    }

}
