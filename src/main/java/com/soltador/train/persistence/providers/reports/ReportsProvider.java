/*
 * Exposes four tables of a train report database (reports, couplings, components and photos) under
 * one content authority, and routes each call by URI to the matching table class's static methods.
 * A URI is classified twice. getType uses the UriMatcher to tell a list URI from a numeric item
 * URI, and resolveUriType reads the first path segment to pick the table, so query, update and
 * delete depend on both agreeing. Insert and update set the timestamp columns before passing
 * values on. Query registers each returned cursor on the request URI, and update and delete notify
 * that URI when rows change.
 */
package com.soltador.train.persistence.providers.reports;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;

import com.soltador.persistence.providers.CommonProvider;
import com.soltador.train.persistence.helper.TrainDbHelper;
import com.soltador.utilities.Log;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class ReportsProvider extends CommonProvider {
    private static final String TAG = ReportsProvider.class.getSimpleName();

    public static final String AUTHORITY = "com.soltador.train.persistence.providers.reports";

    /**
     * All four tables share these two MIME types, so a type tells only whether a URI names a list
     * or a single row, never which table it belongs to.
     */
    public static final String DIR_CURSOR = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/vnd." + AUTHORITY;
    public static final String ITEM_CURSOR = ContentResolver.CURSOR_ITEM_BASE_TYPE
            + "/vnd." + AUTHORITY;

    public static final String REPORTS_STRING = "reports";
    public static final String COUPLINGS_STRING = "couplings";
    public static final String COMPONENTS_STRING = "components";
    public static final String PHOTOS_STRING = "photos";

    public static final String REPORTS_URI_STRING = "content://" + AUTHORITY + "/" + REPORTS_STRING;
    public static final Uri REPORTS_URI = Uri.parse(REPORTS_URI_STRING);

    public static final String COUPLINGS_URI_STRING = "content://" + AUTHORITY + "/" + COUPLINGS_STRING;
    public static final Uri COUPLINGS_URI = Uri.parse(COUPLINGS_URI_STRING);

    public static final String COMPONENTS_URI_STRING = "content://" + AUTHORITY + "/" + COMPONENTS_STRING;
    public static final Uri COMPONENTS_URI = Uri.parse(COMPONENTS_URI_STRING);

    public static final String PHOTOS_URI_STRING = "content://" + AUTHORITY + "/" + PHOTOS_STRING;
    public static final Uri PHOTOS_URI = Uri.parse(PHOTOS_URI_STRING);

    /**
     * A caller may put this key into the values passed to update. If the key is present, whatever
     * its value, no change notification is sent, and the key is removed so it is never written as
     * a column.
     */
    public static final String IGNORE_NOTIFICATIONS = "ignore_notifications";

    /**
     * This is null until onCreate runs. After that every query, insert, update and delete opens
     * its database through it.
     */
    private TrainDbHelper dbHelper;

    /**
     * These are the codes the UriMatcher returns: odd codes mark a list URI and even codes mark
     * the item URI of the same table.
     */
    private static final int REPORTS = 1;
    private static final int REPORT_ID = 2;
    private static final int COUPLINGS = 3;
    private static final int COUPLING_ID = 4;
    private static final int COMPONENTS = 5;
    private static final int COMPONENT_ID = 6;
    private static final int PHOTOS = 7;
    private static final int PHOTO_ID = 8;

    private static final UriMatcher uriMatcher;

    static {
        // Each table gets a list pattern and an item pattern, where # matches only a numeric
        // segment. For example, reports/5 gives REPORT_ID, while reports/abc matches nothing, and
        // getType then throws IllegalArgumentException.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, REPORTS_STRING, REPORTS);
        uriMatcher.addURI(AUTHORITY, REPORTS_STRING + "/#", REPORT_ID);
        uriMatcher.addURI(AUTHORITY, COUPLINGS_STRING, COUPLINGS);
        uriMatcher.addURI(AUTHORITY, COUPLINGS_STRING + "/#", COUPLING_ID);
        uriMatcher.addURI(AUTHORITY, COMPONENTS_STRING, COMPONENTS);
        uriMatcher.addURI(AUTHORITY, COMPONENTS_STRING + "/#", COMPONENT_ID);
        uriMatcher.addURI(AUTHORITY, PHOTOS_STRING, PHOTOS);
        uriMatcher.addURI(AUTHORITY, PHOTOS_STRING + "/#", PHOTO_ID);
    }

    public ReportsProvider() {
    }

    @Override
    public boolean onCreate() {
        // Only the helper is built here; each call opens a readable or writable database through
        // it when it needs one.
        dbHelper = new TrainDbHelper(getContext());

        return true;
    }

    @Override
    public String getType(Uri uri) {
        Log.d(TAG, "getType(" + uri.toString() + ")");

        // The result decides which branch query and update take, and any URI the matcher rejects
        // stops the call here with an exception.
        switch (uriMatcher.match(uri)) {
            case REPORTS:
                return DIR_CURSOR;
            case REPORT_ID:
                return ITEM_CURSOR;

            case COUPLINGS:
                return DIR_CURSOR;
            case COUPLING_ID:
                return ITEM_CURSOR;

            case COMPONENTS:
                return DIR_CURSOR;
            case COMPONENT_ID:
                return ITEM_CURSOR;

            case PHOTOS:
                return DIR_CURSOR;
            case PHOTO_ID:
                return ITEM_CURSOR;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * Picks the table from the first path segment alone and ignores any id after it, so both
     * reports and reports/5 give reports. Any other first segment throws, which makes this the
     * table check for query, update and delete.
     */
    private String resolveUriType(Uri newUri) {
        Log.d(TAG, "resolveUriType(" + newUri.toString() + ")");

        final List<String> segments = newUri.getPathSegments();

        switch (segments.get(0)) {
            case REPORTS_STRING:
                return REPORTS_STRING;
            case COUPLINGS_STRING:
                return COUPLINGS_STRING;
            case COMPONENTS_STRING:
                return COMPONENTS_STRING;
            case PHOTOS_STRING:
                return PHOTOS_STRING;
            default:
                throw new RuntimeException("Bad update uri");
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.d(TAG, "query(" + uri.toString() + ")");

        // Resolving first means an unknown table fails here with the RuntimeException from
        // resolveUriType, before getType is asked anything.
        final String uriType = resolveUriType(uri);

        Cursor cursor = null;

        // A URI that is neither list nor item never reaches the else branch, because getType has
        // already thrown for it.
        if (getType(uri).equals(DIR_CURSOR)) {
            switch (uriType) {
                case REPORTS_STRING:
                    cursor = ReportsTable
                            .multiple(
                                    dbHelper.getReadableDatabase(),
                                    uri,
                                    projection,
                                    selection,
                                    selectionArgs,
                                    sortOrder
                            );

                    // Registering the request URI lets a later notifyChange on that same URI, from
                    // update or delete, tell this cursor's observers to reload.
                    if (cursor != null) {
                        cursor.setNotificationUri(getContext().getContentResolver(), uri);
                    }
                    break;
                case COUPLINGS_STRING:
                    cursor = CouplingsTable
                            .multiple(
                                    dbHelper.getReadableDatabase(),
                                    uri,
                                    projection,
                                    selection,
                                    selectionArgs,
                                    sortOrder
                            );

                    if (cursor != null) {
                        cursor.setNotificationUri(getContext().getContentResolver(), uri);
                    }
                    break;
                case COMPONENTS_STRING:
                    cursor = ComponentsTable
                            .multiple(
                                    dbHelper.getReadableDatabase(),
                                    uri,
                                    projection,
                                    selection,
                                    selectionArgs,
                                    sortOrder
                            );

                    if (cursor != null) {
                        cursor.setNotificationUri(getContext().getContentResolver(), uri);
                    }
                    break;
                case PHOTOS_STRING:
                    cursor = PhotosTable
                            .multiple(
                                    dbHelper.getReadableDatabase(),
                                    uri,
                                    projection,
                                    selection,
                                    selectionArgs,
                                    sortOrder
                            );

                    if (cursor != null) {
                        cursor.setNotificationUri(getContext().getContentResolver(), uri);
                    }
                    break;
            }
        } else if (getType(uri).equals(ITEM_CURSOR)) {
            switch (uriType) {
                case REPORTS_STRING:
                    // A report item yields an array of cursors: the report row, its couplings, its
                    // components and, only if the row exists, its photos. Merging them lets the
                    // caller read one stream of rows whose columns change from block to block.
                    Cursor[] cursors = ReportsTable
                            .single(
                                    dbHelper.getReadableDatabase(),
                                    uri,
                                    projection,
                                    selection,
                                    selectionArgs,
                                    sortOrder
                            );

                    // Each part is registered on the request URI so that a notifyChange for this
                    // report reaches every cursor behind the merged result.
                    for(int i = 0; i < cursors.length; i++) {
                        cursors[i].setNotificationUri(getContext().getContentResolver(), uri);
                    }

                    cursor = new MergeCursor(cursors);
                    break;
                case COUPLINGS_STRING:
                    cursor = CouplingsTable
                            .single(
                                    dbHelper.getReadableDatabase(),
                                    uri,
                                    projection,
                                    selection,
                                    selectionArgs,
                                    sortOrder
                            );

                    if (cursor != null) {
                        cursor.setNotificationUri(getContext().getContentResolver(), uri);
                    }
                    break;
                case COMPONENTS_STRING:
                    cursor = ComponentsTable
                            .single(
                                    dbHelper.getReadableDatabase(),
                                    uri,
                                    projection,
                                    selection,
                                    selectionArgs,
                                    sortOrder
                            );

                    if (cursor != null) {
                        cursor.setNotificationUri(getContext().getContentResolver(), uri);
                    }
                    break;
                case PHOTOS_STRING:
                    // With no caller selection, the id from the URI selects the row, as for reports.
                    cursor = PhotosTable
                            .multiple(
                                    dbHelper.getReadableDatabase(),
                                    uri,
                                    projection,
                                    selection == null ? "_id = ?" : selection,
                                    selection == null ? new String[] {Long.toString(ContentUris.parseId(uri))} : selectionArgs,
                                    sortOrder
                            );

                    if (cursor != null) {
                        cursor.setNotificationUri(getContext().getContentResolver(), uri);
                    }
                    break;
            }
        }

        // The result can be null only when a table class returns null, because every valid URI
        // matches one of the cases above.
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Log.d(TAG, "insert(" + uri.toString() + ")");
        // The table is chosen from the last segment, so only list URIs such as reports insert
        // anything. An item URI such as reports/5 matches no case and the method returns null.
        final String lastPathSegment = uri.getLastPathSegment();

        try {
            // created_at is set to now, while updated_at and deleted_at are forced to null, so a
            // new row starts live and unmodified whatever the caller sent. If the timestamp fails,
            // the stack trace is printed and any created_at from the caller stays.
            contentValues.put("created_at", getUtcTimestamp(new Date()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        contentValues.putNull("updated_at");
        contentValues.putNull("deleted_at");

        // A caller-supplied key is dropped so the database assigns the new row's id.
        if (contentValues.containsKey("_id")) {
            contentValues.remove("_id");
        }

        switch (lastPathSegment) {
            case REPORTS_STRING:
                return ReportsTable.insert(
                        dbHelper.getWritableDatabase(),
                        uri,
                        contentValues
                );
            case COUPLINGS_STRING:
                return CouplingsTable.insert(
                        dbHelper.getWritableDatabase(),
                        uri,
                        contentValues
                );
            case COMPONENTS_STRING:
                return ComponentsTable.insert(
                        dbHelper.getWritableDatabase(),
                        uri,
                        contentValues
                );
            case PHOTOS_STRING:
                return PhotosTable.insert(
                        dbHelper.getWritableDatabase(),
                        uri,
                        contentValues
                );
        }

        return null;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        Log.d(TAG, "update(" + uri.toString() + ")");

        boolean ignoreNotifications = false;

        // The marker is read and removed before anything else, so the table classes never see it.
        // Its presence decides the notification at the end of this method.
        if (contentValues.containsKey(IGNORE_NOTIFICATIONS)) {
            ignoreNotifications = true;
            contentValues.remove(IGNORE_NOTIFICATIONS);
        }

        // Removing created_at and deleted_at means an update can neither rewrite when a row was
        // created nor soft-delete or restore it. updated_at is stamped with the current time
        // instead.
        contentValues.remove("created_at");

        try {
            contentValues.put("updated_at", getUtcTimestamp(new Date()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        contentValues.remove("deleted_at");

        if (contentValues.containsKey("_id")) {
            contentValues.remove("_id");
        }

        int count = 0;

        switch (getType(uri)) {
            case DIR_CURSOR:
                throw new RuntimeException("TODO: Implement this!");
            case ITEM_CURSOR:
                // Here, unlike in query, the URI type is checked before the table is resolved, so
                // only a numeric item URI reaches a table's update.
                final String uriType = resolveUriType(uri);

                switch (uriType) {
                    case REPORTS_STRING:
                        count = ReportsTable.update(
                                dbHelper.getWritableDatabase(),
                                uri,
                                contentValues,
                                selection,
                                selectionArgs
                        );
                        break;
                    case COUPLINGS_STRING:
                        count = CouplingsTable.update(
                                dbHelper.getWritableDatabase(),
                                uri,
                                contentValues,
                                selection,
                                selectionArgs
                        );
                        break;
                    case COMPONENTS_STRING:
                        count = ComponentsTable.update(
                                dbHelper.getWritableDatabase(),
                                uri,
                                contentValues,
                                selection,
                                selectionArgs
                        );
                        break;
                    case PHOTOS_STRING:
                        count = PhotosTable.update(
                                dbHelper.getWritableDatabase(),
                                uri,
                                contentValues,
                                selection,
                                selectionArgs
                        );
                        break;
                }

                break;
        }

        // No notification is sent when no row changed or when the caller set IGNORE_NOTIFICATIONS.
        // For example, values holding a name and ignore_notifications that change one row return 1
        // and notify no one.
        if (count > 0 && !ignoreNotifications) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.d(TAG, "delete(" + uri.toString() + ")");
        int count = 0;

        final String uriType = resolveUriType(uri);

        // This will try, and if successful change both for delete.
        try {
            // If the last segment parses as a number, the URI's id replaces any caller selection,
            // so reports/42 becomes the selection _id = ? with the argument 42. For a list URI
            // such as reports, parseId throws on the non-numeric segment; the exception is logged
            // and the caller's selection and arguments are used as given.
            long id = ContentUris.parseId(uri);
            if (id >= 0) {
                selection = "_id = ?";
                selectionArgs = new String[] {
                        Long.toString(id)
                };
            }
        } catch(Exception e) {
            Log.e(TAG, "Deleting from table " + uriType + " using a selection instead of uri with appended id", e);
        }

        switch (uriType) {
            case REPORTS_STRING:
                count = ReportsTable.delete(
                        dbHelper.getWritableDatabase(),
                        uri,
                        selection,
                        selectionArgs
                );
                break;
            case COUPLINGS_STRING:
                count = CouplingsTable.delete(
                        dbHelper.getWritableDatabase(),
                        uri,
                        selection,
                        selectionArgs
                );
                break;
            case COMPONENTS_STRING:
                count = ComponentsTable.delete(
                        dbHelper.getWritableDatabase(),
                        uri,
                        selection,
                        selectionArgs
                );
                break;
            case PHOTOS_STRING:
                count = PhotosTable.delete(
                        dbHelper.getWritableDatabase(),
                        uri,
                        selection,
                        selectionArgs
                );
                break;
        }

        // Observers of this URI, including cursors registered by query, are told to reload only
        // when at least one row was affected.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }
}
