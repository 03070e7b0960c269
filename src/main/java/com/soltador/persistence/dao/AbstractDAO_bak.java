/*
 * Deprecated data-access base that works directly on a SQLite database from a CommonDbHelper
 * instead of through a content provider. The constructor leaves mTableName, mIdColumn and
 * mProjection null, so subclasses must assign them before any CRUD call. Subclasses also supply
 * populateContent to turn an object into ContentValues and objectFromResultSet to turn the current
 * cursor row into an object.
 */
package com.soltador.persistence.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.soltador.persistence.helper.CommonDbHelper;
import com.soltador.utilities.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class which defines CRUD operations and provides utility methods.
 */
@Deprecated
public abstract class AbstractDAO_bak<R> {
    private static final String TAG = AbstractDAO_bak.class.getSimpleName();

    protected String[] mProjection;
    protected String mTableName;
    protected String mIdColumn;
    protected CommonDbHelper mDbHelper;

    /**
     * Queries return rows ordered by _id, largest first.
     */
    private String sortOrder = BaseColumns._ID + " desc"; // Default

    public AbstractDAO_bak(CommonDbHelper helper) {
        mDbHelper = helper;
    }

    /******************************************************************
     * CRUD operations
     ******************************************************************/

    public abstract void update(R obj);

    public void update(R obj, long id) {
        getReadableDb().update(mTableName, populateContent(obj), mIdColumn + "=?", new String[] {"" + id});
    }

    public int delete(long id) {
        // The id is passed as a bound argument rather than spliced into the SQL, and the method
        // returns the number of rows removed, 0 when none match.
        String where = mIdColumn + "=?";
        String[] args = { String.valueOf(id) };
        return getWritableDb().delete(mTableName, where, args);
    }

    public abstract void delete(R obj);

    public long insert(R obj) {
        // Returns the new row id, or -1 if SQLiteDatabase rejects the insert.
        return getWritableDb().insert(mTableName, null, populateContent(obj));
    }

    public List<R> readAll() {
        List<R> result = new ArrayList<>();
        Cursor c = getReadableDb().query(mTableName, mProjection, null, null, null, null, sortOrder);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop never
        // runs and an empty list is returned. The cursor is closed only after every row is read.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            result.add(objectFromResultSet(c));
            c.moveToNext();
        }
        c.close();
        return result;
    }

    public abstract R fromCursor(Cursor c);

    public R read(long id) {
        String where = mIdColumn + "=?";
        String[] args = { "" + id };
        Cursor c = getReadableDb().query(mTableName, mProjection, where, args, null, null, sortOrder);
        c.moveToFirst();
        R result = objectFromResultSet(c);
        c.close();
        return result;
    }

    /*******************************************************************
     * Utility methods
     *******************************************************************/

    @Deprecated
    protected abstract R objectFromResultSet(Cursor c) throws IllegalArgumentException;

    protected abstract ContentValues populateContent(R obj);

    protected SQLiteDatabase getReadableDb() {
        return mDbHelper.getReadableDatabase();
    }

    protected SQLiteDatabase getWritableDb() {
        return mDbHelper.getWritableDatabase();
    }

    protected void deleteFile(String path) {
        if (path == null) { return; }
        File file = new File(path);
        if (!file.delete()) {
            Log.w(TAG, "Unable to delete " + path);
        }
    }
}
