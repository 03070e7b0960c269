/*
 * Static helpers run insert, query, update and soft delete against the report_couplings table of a
 * caller-supplied SQLiteDatabase. Each write first rejects a read-only database with a
 * RuntimeException. Queries add a filter that keeps only rows whose deleted_at is null or empty.
 * delete writes a UTC timestamp into deleted_at, so rows it marks drop out of later queries.
 * Unlike the other tables' helpers, update finds its row by the report_id and couplingKey values
 * carried in the content values, not by the uri id.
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

public class CouplingsTable {
	private static final String TAG = "CouplingsTable";
			
	/**
	 * Returns the new row's URI built on ReportsProvider.COUPLINGS_URI; insertOrThrow raises
	 * SQLException on failure instead of returning -1.
	 */
	protected static Uri insert(SQLiteDatabase database, Uri uri, ContentValues contentValues) throws SQLException {
		Log.d(TAG, "insert(" + uri.toString() + ", values)");

		// Database must be writable
		if (database.isReadOnly()) {
			throw new RuntimeException("You need to open the database as writable when inserting!");
		}
		
		Log.d(TAG,CommonDbHelper.dumpContentValuesToString(contentValues));
		
		// Insert a new entry
		long result_id = database.insertOrThrow("report_couplings", null, contentValues);	
					
		// Example: a new row id of 12 gives COUPLINGS_URI with "/12" appended.
		return ContentUris.withAppendedId(ReportsProvider.COUPLINGS_URI, result_id);			
	}

	protected static Cursor multiple(SQLiteDatabase database, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Log.d(TAG, "multiple(" + uri.toString() + ", projection, selection, selectionArgs, sortOrder)");
		
		// Deleted_at
		String localSelection = null;
		String[] localSelectionArgs = null;
		// The parentheses keep any OR in the caller's selection inside the AND with the deleted_at
		// test.
		localSelection = selection == null ? 
					"(deleted_at IS NULL OR deleted_at = ?)" : 
					"(" + selection + ") AND (deleted_at IS NULL OR deleted_at = ?)";	
		// The "" for the added ? is appended last because that placeholder comes last in the SQL;
		// for example {"5", "A"} becomes {"5", "A", ""}.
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
				"report_couplings",
				projection,
				localSelection,
				localSelectionArgs,
		        null, // don't group the rows
		        null, // don't filter by row groups
		        sortOrder
			);
	}

	/**
	 * Runs the same query as multiple. The uri is only logged, so the caller must select the row
	 * through selection and selectionArgs.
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
				"report_couplings",
				projection,
				localSelection,
				localSelectionArgs,
		        null, // don't group the rows
		        null, // don't filter by row groups
		        sortOrder
			);
	}

	/**
	 * selection and selectionArgs are ignored. Returns the number of rows changed, or 0 after
	 * logging any RuntimeException.
	 */
	protected static int update(SQLiteDatabase database, Uri uri,
			                    ContentValues contentValues, String selection,
			                    String[] selectionArgs) {
		Log.d(TAG, "update(" + uri.toString() + ")");

		// Database must be writable
		if (database.isReadOnly()) {
			throw new RuntimeException("You need to open the database as writable when updating!");
		}
		
		// The row is matched on these two values, read from the same content values that are then
		// written, so a caller must always include report_id and couplingKey in contentValues.
		String $report_id = contentValues.getAsString("report_id");
		String $couplingKey = contentValues.getAsString("couplingKey");

		try {
			// Uri must end in a valid id
			ContentUris.parseId(uri);
			// Update coupling
			return database.update(
					"report_couplings"
					, contentValues
					, "report_id = ? and couplingKey = ?"
					, new String[] {$report_id,$couplingKey});
		} catch(RuntimeException e) {
			Log.e(TAG, "Failed to update coupling", e);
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
			// getUtcTimestamp can throw ParseException, which is caught at the end of this method
			// and gives 0.
			contentValues.put("deleted_at", ReportsProvider.getUtcTimestamp(new Date()));
			
			// Soft delete entry
			int count = 0;
			// Unless there is a non-empty selection and at least one argument, 0 is returned and
			// nothing is stamped, so a bare call cannot mark the whole table as deleted.
			if(!TextUtils.isEmpty(selection) && selectionArgs != null && selectionArgs.length > 0) {		
				// Call update
				count = database.update(
						"report_couplings",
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
