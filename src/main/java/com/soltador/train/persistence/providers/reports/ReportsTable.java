/*
 * Runs the SQL behind the reports table for the provider. It inserts into machine_train_details,
 * reads that table with soft-deleted rows filtered out, updates one row by the id in the URI, and
 * deletes by stamping deleted_at rather than removing rows. The single-row read also fetches the
 * report's couplings, components and photos as separate cursors for the provider to merge. Each
 * write method first checks that it was handed a writable database.
 */
package com.soltador.train.persistence.providers.reports;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.soltador.persistence.contract.ReportPhotoContract;
import com.soltador.persistence.helper.CommonDbHelper;
import com.soltador.persistence.providers.CommonProvider;
import com.soltador.train.persistence.contract.ReportComponentContract;
import com.soltador.train.persistence.contract.ReportCouplingContract;
import com.soltador.utilities.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ReportsTable {
    private static final String TAG = ReportsTable.class.getSimpleName();

    protected static Uri insert(SQLiteDatabase db, Uri newUri, ContentValues newContentValues) throws SQLException {
        Log.d(TAG, "insert(" + newUri.toString() + ", values)");

        if (db.isReadOnly()) {
            throw new RuntimeException("You need to open the database as writable when inserting!");
        }

        Log.d(TAG, CommonDbHelper.dumpContentValuesToString(newContentValues));

        // insertOrThrow raises SQLException when the insert fails instead of returning -1, so the
        // returned URI always holds a real row id, for example reports/7.
        long affectedId = db.insertOrThrow(
                "machine_train_details",
                null,
                newContentValues
        );

        return ContentUris.withAppendedId(
                ReportsProvider.REPORTS_URI,
                affectedId
        );
    }

    protected static Cursor multiple(SQLiteDatabase db,
                                     Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        Log.d(TAG, "multiple(" + uri.toString() + ", projection, selection, selectionArgs, sortOrder)");

        // Every list read adds a deleted_at filter: only rows whose deleted_at is null or equal to
        // the extra argument pass. The filter is ANDed after the caller's selection, and its
        // argument goes after the caller's. For example, name = ? with the argument x becomes name
        // = ? AND (deleted_at IS NULL OR deleted_at = ?) with two arguments, x and then the
        // filter's.
        selection = selection == null
                ? "(deleted_at IS NULL OR deleted_at = ?)"
                : selection + " AND (deleted_at IS NULL OR deleted_at = ?)";

        if (selectionArgs == null || selectionArgs.length == 0) {
            selectionArgs = new String[] {""};
        } else {
            List<String> args = new ArrayList<>();

            for(int i = 0; i < selectionArgs.length; i++) {
                args.add(selectionArgs[i]);
            }

            args.add("");

            selectionArgs = args.toArray(new String[args.size()]);
        }

        return db.query(
                "machine_train_details",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );
    }

    protected static Cursor[] single(SQLiteDatabase db,
                                     Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        Log.d(TAG, "single(" + uri.toString() + ", projection, selection, selectionArgs, sortOrder)");

        // The id from the last path segment selects the child rows even when the caller supplies a
        // selection. Only the report row itself uses the caller's selection in place of _id = ?.
        long id = ContentUris.parseId(uri);

        boolean byId = selection == null;
        selection = byId
                ? "_id = ? AND (deleted_at IS NULL OR deleted_at = ?)"
                : selection + " AND (deleted_at IS NULL OR deleted_at = ?)";

        if (selectionArgs == null || selectionArgs.length == 0) {
            selectionArgs = byId
                    ? new String[] {
                            Long.toString(id),
                            ""
                    }
                    : new String[] {""};
        } else {
            List<String> args = new ArrayList<>(Arrays.asList(selectionArgs));
            args.add("");

            selectionArgs = args.toArray(new String[args.size()]);
        }

        List<Cursor> cursors = new ArrayList<>();

        cursors.add(db.query(
                "machine_train_details",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        ));

        // Couplings and components are fetched with all their columns by report id, ordered by
        // couplingKey and componentOrder.
        cursors.add(db.query(
                "report_couplings",
                ReportCouplingContract.ALL_COLUMNS,
                "report_id = ?",
                new String[] {
                        Long.toString(id)
                },
                null,
                null,
                "couplingKey ASC"
        ));

        cursors.add(db.query(
                "report_components",
                ReportComponentContract.ALL_COLUMNS,
                "reportId = ?",
                new String[] {
                        Long.toString(id)
                },
                null,
                null,
                "componentOrder ASC"
        ));

        // Photos are queried only when the report row exists, so a missing or soft-deleted report
        // gives three cursors and an existing report gives four.
        if (cursors.get(0).moveToFirst()) {
            cursors.add(db.query(
                    "photos",
                    ReportPhotoContract.ALL_COLUMNS,
                    "reportId = ?",
                    new String[] {
                            Long.toString(id)
                    },
                    null,
                    null,
                    null
            ));
        }

        return cursors.toArray(new Cursor[cursors.size()]);
    }

    protected static int update(SQLiteDatabase db, Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        Log.d(TAG, "update(" + uri.toString() + ")");

        if (db.isReadOnly()) {
            throw new RuntimeException("You need to open the database as writable when updating!");
        }

        Log.d(TAG, CommonDbHelper.dumpContentValuesToString(contentValues));

        int count = 0;

        // The row is chosen by the URI's last segment alone; the caller's selection and arguments
        // are not used. For example, reports/42 updates the row whose _id is 42, and an empty last
        // segment returns 0 without touching the database.
        String id = uri.getLastPathSegment();

        if (TextUtils.isEmpty(id)) {
            return count;
        }

        count = db.update(
                "machine_train_details",
                contentValues,
                "_id = ?", new String[] {
                        id
                }
        );

        return count;
    }

    protected static int delete(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
        Log.d(TAG, "delete(" + uri.toString() + ")");

        if (db.isReadOnly()) {
            throw new RuntimeException("You need to open the database as writable when deleting!");
        }

        int count = 0;

        try {
            // A delete is a soft delete. Only deleted_at is written, with the current UTC time, so
            // the row no longer matches the IS NULL part of the read filter in multiple and
            // single.
            ContentValues contentValues = new ContentValues();

            contentValues.remove("created_at");
            contentValues.remove("updated_at");

            contentValues.put(
                    "deleted_at",
                    CommonProvider.getUtcTimestamp(new Date())
            );

            // Unless there is both a selection and at least one argument, nothing is stamped and 0
            // is returned, so a bare list URI cannot mark every report deleted.
            if (TextUtils.isEmpty(selection) || selectionArgs == null || selectionArgs.length == 0) {
                return count;
            }

            count = db.update(
                    "machine_train_details",
                    contentValues,
                    selection, selectionArgs
            );
        } catch (ParseException e) {
            // When the timestamp fails, the update never runs, so no row changes and 0 is
            // returned.
            Log.e(TAG, "Failed to create timestamp for delete", e);
        }

        return count;
    }
}
