package com.soltador.train.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.persistence.helper.DbMigration;
import com.soltador.utilities.Log;

/**
 * Adds a machine UUID column to the details table, with a foreign key to the machines table.
 */
public class AddMachineUuidToDetails extends DbMigration {
    private static final String TAG = AddMachineUuidToDetails.class.getSimpleName();

    @Override
    public String upgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "upgrade()");
        // One statement: the column is added with its foreign key declared inline as a column
        // constraint. VARCHAR(36) fits a UUID's text form: 32 hex digits plus 4 hyphens.
        return    "ALTER TABLE " + "machine_train_details" + "\n" +
                "ADD COLUMN " + "machineUuid" + " VARCHAR(36)" +
                " CONSTRAINT " + "FK_Machines_MachineUuid" +
                " REFERENCES " + "machines" + "(" + "machineUuid" + ");";
    }

    @Override
    public String downgrade(SQLiteDatabase db, int toVersion, int fromVersion) {
        Log.d(TAG, "downgrade()");
        // Reverse order: the constraint is dropped before the column it references.
        return  "ALTER TABLE " + "machine_train_details" + "\n" +
                "DROP CONSTRAINT " + "FK_Machines_MachineUuid;" +
                "ALTER TABLE " + "machine_train_details" + "\n" +
                "DROP COLUMN " + "machineUuid" + ";";
    }
}
