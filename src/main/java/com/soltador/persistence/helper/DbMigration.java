package com.soltador.persistence.helper;

import android.database.sqlite.SQLiteDatabase;

/**
 * One schema change between two database versions. Each step returns the SQL statement that the
 * database helper executes; a step that has no statement returns null.
 */
public abstract class DbMigration {

    public abstract String upgrade(SQLiteDatabase db, int toVersion, int fromVersion);

    public abstract String downgrade(SQLiteDatabase db, int toVersion, int fromVersion);
}
