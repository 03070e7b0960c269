/*
 * Static helpers run insert, query, update and soft delete against the report_components table of
 * a caller-supplied SQLiteDatabase. Every write path first rejects a read-only database with a
 * RuntimeException. delete never removes rows: it stamps deleted_at with a UTC timestamp. multiple
 * and single add a deleted_at filter so that only rows whose deleted_at is null or empty are
 * returned. insert returns a URI built on ReportsProvider.COMPONENTS_URI, and update finds its row
 * by the id at the end of the uri it is given.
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
import com.soltador.utilities.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ComponentsTable {
	private static final String TAG = "ComponentsTable";
			
	/**
	 * Returns the new row's URI; insertOrThrow raises SQLException on a failed insert instead of
	 * returning -1, so the caller never gets a URI ending in -1.
	 */
	protected static Uri insert(SQLiteDatabase database, Uri uri, ContentValues contentValues) throws SQLException {
		Log.d(TAG, "insert(" + uri.toString() + ", values)");

		// Database must be writable
		if (database.isReadOnly()) {
			// The check runs before any logging or SQL, so nothing is written through a read-only
			// handle.
			throw new RuntimeException("You need to open the database as writable when inserting!");
		}
		
		Log.d(TAG,CommonDbHelper.dumpContentValuesToString(contentValues));
		
		// Insert a new entry
		long result_id = database.insertOrThrow("report_components", null, contentValues);	
					
		// Example: a new row id of 7 gives COMPONENTS_URI with "/7" appended.
		return ContentUris.withAppendedId(ReportsProvider.COMPONENTS_URI, result_id);			
	}

	protected static Cursor multiple(SQLiteDatabase database, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Log.d(TAG, "multiple(" + uri.toString() + ", projection, selection, selectionArgs, sortOrder)");
		
		// Deleted_at
		String localSelection = null;
		String[] localSelectionArgs = null;
		// The caller's selection is wrapped in parentheses so an OR inside it cannot escape the
		// AND on deleted_at.
		localSelection = selection == null ? 
					"(deleted_at IS NULL OR deleted_at = ?)" : 
					"(" + selection + ") AND (deleted_at IS NULL OR deleted_at = ?)";	
		// The extra ? always gets the trailing "" as its argument, and the caller's placeholders
		// come first in the SQL, so their arguments stay first; for example {"3"} becomes {"3",
		// ""}, and null or empty becomes {""}.
		if (selectionArgs == null || selectionArgs.length == 0) {
			localSelectionArgs = new String[] {""};
		} else {
			List<String> argsList = new ArrayList<String>();
			for(int i=0; i<selectionArgs.length; i++) {
				argsList.add(selectionArgs[i]);
			}
			argsList.add("");
			localSelectionArgs = argsList.toArray(new String[argsList.size()]);
		}
		
		return database.query(
				"report_components",
				projection,
				localSelection,
				localSelectionArgs,
		        null, // don't group the rows
		        null, // don't filter by row groups
		        sortOrder
			);
	}

	/**
	 * Builds the same query as multiple. The uri is only logged, so a single-row lookup must carry
	 * its id in selection and selectionArgs.
	 */
	protected static Cursor single(SQLiteDatabase database, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Log.d(TAG, "single(" + uri.toString() + ", projection, selection, selectionArgs, sortOrder)");

		// Deleted_at
		String localSelection = null;
		String[] localSelectionArgs = null;
		localSelection = selection == null ? 
					"(deleted_at IS NULL OR deleted_at = ?)" : 
					"(" + selection + ") AND (deleted_at IS NULL OR deleted_at = ?)";	
		if (selectionArgs == null || selectionArgs.length == 0) {
			localSelectionArgs = new String[] {""};
		} else {
			List<String> argsList = new ArrayList<String>();
			for(int i=0; i<selectionArgs.length; i++) {
				argsList.add(selectionArgs[i]);
			}
			argsList.add("");
			localSelectionArgs = argsList.toArray(new String[argsList.size()]);
		}	
		
		return database.query(
				"report_components",
				projection,
				localSelection,
				localSelectionArgs,
		        null, // don't group the rows
		        null, // don't filter by row groups
		        sortOrder
			);
	}

	/**
	 * selection and selectionArgs are ignored; the row is chosen by the numeric last segment of
	 * the uri. Returns the number of rows changed, or 0 when any RuntimeException is caught.
	 */
	protected static int update(SQLiteDatabase database, Uri uri,
			                    ContentValues contentValues, String selection,
			                    String[] selectionArgs) {
		Log.d(TAG, "update(" + uri.toString() + ")");

		// Database must be writable
		if (database.isReadOnly()) {
			throw new RuntimeException("You need to open the database as writable when updating!");
		}
		
		Log.d(TAG,CommonDbHelper.dumpContentValuesToString(contentValues));

		// ContentUris.parseId throws NumberFormatException when the uri's last segment is not a
		// number, and that lands in the catch below.
		try {
			// Update component by the id in the uri
			return database.update(
					"report_components"
					, contentValues
					, "_id = ?"
					, new String[] {Long.toString(ContentUris.parseId(uri))});
		} catch(RuntimeException e) {
			// The exception is logged and swallowed, so callers see 0 rows changed instead of a
			// crash.
			Log.e(TAG, "Failed to update component", e);
			return 0;
		}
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
			// getUtcTimestamp can throw ParseException, which is handled at the end of this
			// method.
			contentValues.put("deleted_at", ReportsProvider.getUtcTimestamp(new Date()));
			
			// Soft delete entry
			int count = 0;
			// Both a non-empty selection and at least one argument are required. Without them
			// nothing is stamped and 0 is returned, so a call can never mark every row in the
			// table.
			if(!TextUtils.isEmpty(selection) && selectionArgs != null && selectionArgs.length > 0) {		
				// Call update
				count = database.update(
						"report_components",
						contentValues,
						selection,
						selectionArgs );
			} else {
				return 0;
			}

			// Number of rows that were stamped as deleted.
			return count;
		} catch (ParseException e) {
			Log.e(TAG, "Failed to create timestamp for delete", e);
			return 0;
		}
	}

}
