/*
 * Abstract base for persisted objects that carry three long values: created, updated and deleted
 * times. They can be copied from another instance, read from a Parcel, or read from a cursor row.
 * Subclasses write them to a Parcel with writeToParcel and to column values with getValues, and
 * may add their own fields after them.
 */
package com.soltador.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.StaleDataException;
import android.os.Parcel;
import android.os.Parcelable;

abstract public class OrmObject implements Parcelable {

    private long createdAt;
    private long updatedAt;
    private long deletedAt;

    public OrmObject() {

    }

    /**
     * Copies only the three time fields.
     */
    public OrmObject(OrmObject toBeCloned) {
        setCreatedAt(toBeCloned.getCreatedAt());
        setUpdatedAt(toBeCloned.getUpdatedAt());
        setDeletedAt(toBeCloned.getDeletedAt());
    }

    /**
     * Reads in the order writeToParcel writes. A subclass that chains to this constructor must
     * read its own fields afterwards.
     */
    public OrmObject(Parcel parcel) {
        setCreatedAt(parcel.readLong());
        setUpdatedAt(parcel.readLong());
        setDeletedAt(parcel.readLong());
    }

    /**
     * A missing column leaves that field at 0. A StaleDataException is printed and that field
     * stays 0, while the remaining columns are still read.
     */
    public OrmObject(Cursor cursor) {
        int createdAtIdx = cursor.getColumnIndex("created_at");
        if (createdAtIdx > -1) {
            try {
                setCreatedAt(cursor.getLong(createdAtIdx));
            } catch (StaleDataException e) {
                e.printStackTrace();
            }
        }
        int updatedAtIdx = cursor.getColumnIndex("updated_at");
        if (updatedAtIdx > -1) {
            try {
                setUpdatedAt(cursor.getLong(updatedAtIdx));
            } catch (StaleDataException e) {
                e.printStackTrace();
            }
        }
        int delededAtIdx = cursor.getColumnIndex("deleted_at");
        if (delededAtIdx > -1) {
            try {
                setDeletedAt(cursor.getLong(delededAtIdx));
            } catch (StaleDataException e) {
                e.printStackTrace();
            }
        }
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }

    /**
     * Writes the three longs in the order the Parcel constructor reads them. A subclass that calls
     * this first must append its own fields after.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(createdAt);
        parcel.writeLong(updatedAt);
        parcel.writeLong(deletedAt);
    }

    /**
     * Keys match the column names the cursor constructor looks up.
     */
    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put("created_at", createdAt);
        values.put("updated_at", updatedAt);
        values.put("deleted_at", deletedAt);
        return values;
    }

}
