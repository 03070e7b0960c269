/*
 * Static helpers query, insert, update and soft-delete rows in the photos table of a
 * caller-supplied SQLiteDatabase. Each write helper first rejects a read-only database with a
 * RuntimeException. Unlike the report table helpers, multiple adds no deleted_at filter. delete
 * stamps deleted_at with a timestamp from CommonProvider rather than removing rows.
 */
package com.soltador.train.persistence.providers.reports;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.soltador.persistence.helper.CommonDbHelper;
import com.soltador.persistence.providers.CommonProvider;
import com.soltador.utilities.Log;

import java.text.ParseException;
import java.util.Date;

public class PhotosTable {
	private static final String TAG = "PhotosTable";
			
	/**
	 * Passes selection and args through unchanged, so rows already stamped by delete are still
	 * returned unless the caller filters on deleted_at.
	 */
	protected static Cursor multiple(SQLiteDatabase database, Uri uri,
					String[] projection, String selection, String[] selectionArgs,
					String sortOrder) {
		
		Log.d(TAG, "multiple(" + uri.toString() + ", projection, selection, selectionArgs, sortOrder)");
		
		return database.query(
				"photos",
				projection,
				selection,
				selectionArgs,
		        null, // don't group the rows
		        null, // don't filter by row groups
		        sortOrder
		);
	}

	/**
	 * Returns the new row's URI built on ReportsProvider.PHOTOS_URI; insertOrThrow throws
	 * SQLException on failure rather than returning -1.
	 */
	protected static Uri insert(SQLiteDatabase database, Uri uri, ContentValues contentValues) throws SQLException {
		Log.d(TAG, "insert(" + uri.toString() + ", values)");
		
		// Database must be writable
		if (database.isReadOnly()) {
			throw new RuntimeException("You need to open the database as writable when inserting!");
		}
		
		Log.d(TAG,CommonDbHelper.dumpContentValuesToString(contentValues));

		// Insert a new entry
		long result_id = database.insertOrThrow("photos", null, contentValues);	
					
		return ContentUris.withAppendedId(ReportsProvider.PHOTOS_URI, result_id);	
	}

	protected static int update(SQLiteDatabase database, Uri uri,
			ContentValues contentValues, String selection,
			String[] selectionArgs) {

		Log.d(TAG, "update(" + uri.toString() + ")");
		
		// Database must be writable
		if (database.isReadOnly()) {
			throw new RuntimeException("You need to open the database as writable when updating!");
		}
		
		Log.d(TAG,CommonDbHelper.dumpContentValuesToString(contentValues));

		throw new RuntimeException("Not implemented yet");
	}

	protected static int delete(SQLiteDatabase database, Uri uri,
								String selection, String[] selectionArgs) {
		
		Log.d(TAG, "delete(" + uri.toString() + ")");
		
		// Database must be writable
		if (database.isReadOnly()) {
			throw new RuntimeException("You need to open the database as writable when deleting!");
		}
		
		// Deleted parameters
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.remove("created_at");
			contentValues.remove("updated_at");
			// getUtcTimestamp can throw ParseException, which is caught below and makes the method
			// return 0.
			contentValues.put("deleted_at", CommonProvider.getUtcTimestamp(new Date()));
			
			// Soft delete entry
			int count = 0;
			// Stamps rows only when a non-empty selection comes with at least one argument;
			// otherwise it returns 0, so an unfiltered call cannot soft-delete every photo.
			if(!TextUtils.isEmpty(selection) && selectionArgs != null && selectionArgs.length > 0) {		
				// Call update
				count = database.update(
						"photos",
						contentValues,
						selection,
						selectionArgs );
			} else {
				return 0;
			}

			return count;
		} catch (ParseException e) {
			Log.e(TAG, "Failed to create timestamp for delete", e);
			return 0;
		}
	}
}
