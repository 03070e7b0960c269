/*
 * Exposes machines, their couplings and their components as a content provider over the SQLite
 * database opened through TrainDbHelper, addressed by content URIs under one authority. Each
 * public entry point first classifies the URI, either with the UriMatcher in getType (collection
 * versus single item) or by its first or last path segment, and then hands off to a per-table
 * helper that builds the SQL. Machine reads join machine_train_details to add a per-machine
 * number_of_reports count and hide rows whose deleted_at is set. Deletes never remove rows and
 * instead stamp deleted_at. Cursors are registered on the request URI and writes call
 * notifyChange, so observers can reload after inserts, updates and deletes. dbHelper is assigned
 * only in onCreate, which the platform runs before the other entry points.
 */
package com.soltador.train.persistence.providers.machines;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.soltador.persistence.helper.CommonDbHelper;
import com.soltador.persistence.providers.CommonProvider;
import com.soltador.train.persistence.contract.MachineComponentContract;
import com.soltador.train.persistence.contract.MachineCouplingContract;
import com.soltador.train.persistence.contract.MachineLibraryContract;
import com.soltador.train.persistence.helper.TrainDbHelper;
import com.soltador.utilities.Log;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The timestamps written in insert, update and the delete helpers come from getUtcTimestamp in
 * CommonProvider; a ParseException from it is printed and the write goes ahead without that
 * column.
 */
public class MachinesProvider extends CommonProvider {
    private static final String TAG = MachinesProvider.class.getSimpleName();

    /**
     * getType returns these MIME types: every collection URI gets DIR_CURSOR and every single-row
     * URI gets ITEM_CURSOR, whatever the table, so query and update use them only to tell a
     * collection from an item.
     */
    public static final String DIR_CURSOR = "vnd.android.cursor.dir/vnd.com.skf.train.persistence.providers.machines";
    public static final String ITEM_CURSOR = "vnd.android.cursor.item/vnd.com.skf.train.persistence.providers.machines";
    public static final String AUTHORITY = "com.soltador.train.persistence.providers.machines";
    public static final String MACHINES_STRING = "machines";
    public static final String COUPLINGS_STRING = "couplings";
    public static final String COMPONENTS_STRING = "components";
    /**
     * Base URIs for the three tables. insert dispatches on the last path segment, so it needs a
     * URI ending in the table word, as these do. Inserted-row URIs are built by appending to them.
     */
    public static final String MACHINES_URI_STRING = ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/" + MACHINES_STRING;
    public static final String COUPLINGS_URI_STRING = ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/" + COUPLINGS_STRING;
    public static final String COMPONENTS_URI_STRING = ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/" + COMPONENTS_STRING;
    public static final Uri MACHINES_URI = Uri.parse(MACHINES_URI_STRING);
    public static final Uri COUPLINGS_URI = Uri.parse(COUPLINGS_URI_STRING);
    public static final Uri COMPONENTS_URI = Uri.parse(COMPONENTS_URI_STRING);

    /**
     * Match codes returned by uriMatcher. Each table has a collection code, a numeric-id code and
     * a free-text key code, and they are read only inside getType.
     */
    private static final int MACHINES = 1;
    private static final int MACHINE_ID = 2;
    private static final int MACHINE_KEY = 3;
    private static final int COUPLINGS = 4;
    private static final int COUPLING_ID = 5;
    private static final int COUPLING_KEY = 6;
    private static final int COMPONENTS = 7;
    private static final int COMPONENT_ID = 8;
    private static final int COMPONENT_KEY = 9;

    /**
     * Assigned in onCreate and used by every query, insert, update and delete helper.
     */
    private TrainDbHelper dbHelper;

    /**
     * A caller can put this key in update's ContentValues to suppress notifyChange. update removes
     * it before writing, so it never reaches SQL as a column.
     */
    public static final String IGNORE_NOTIFICATIONS = "ignore_notifications";

    private static final UriMatcher uriMatcher;

    static {
        // A "#" pattern matches only a numeric segment and "*" matches any single segment, so
        // "machines/12" and "machines/abc" are both single items. Deeper paths such as
        // "machines/a/b" match nothing and make getType throw.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, MACHINES_STRING,           MACHINES);
        uriMatcher.addURI(AUTHORITY, MACHINES_STRING + "/#",    MACHINE_ID);
        uriMatcher.addURI(AUTHORITY, MACHINES_STRING + "/*",    MACHINE_KEY);
        uriMatcher.addURI(AUTHORITY, COUPLINGS_STRING,          COUPLINGS);
        uriMatcher.addURI(AUTHORITY, COUPLINGS_STRING + "/#",   COUPLING_ID);
        uriMatcher.addURI(AUTHORITY, COUPLINGS_STRING + "/*",   COUPLING_KEY);
        uriMatcher.addURI(AUTHORITY, COMPONENTS_STRING,         COMPONENTS);
        uriMatcher.addURI(AUTHORITY, COMPONENTS_STRING + "/#",  COMPONENT_ID);
        uriMatcher.addURI(AUTHORITY, COMPONENTS_STRING + "/*",  COMPONENT_KEY);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new TrainDbHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        Log.d(TAG, "getType(" + uri.toString() + ")");
        // The numeric-id and text-key patterns of a table both map to ITEM_CURSOR, so the returned
        // type does not say whether the last segment was an id or a key.
        switch (uriMatcher.match(uri)){
            case COMPONENTS:
                return DIR_CURSOR;
            case MACHINES:
                return DIR_CURSOR;
            case COUPLINGS:
                return DIR_CURSOR;
            case COMPONENT_ID:
                return ITEM_CURSOR;
            case COMPONENT_KEY:
                return ITEM_CURSOR;
            case MACHINE_ID:
                return ITEM_CURSOR;
            case MACHINE_KEY:
                return ITEM_CURSOR;
            case COUPLING_ID:
                return ITEM_CURSOR;
            case COUPLING_KEY:
                return ITEM_CURSOR;
            default:
                // query and update call getType, so this exception is what they raise for a URI
                // with an unsupported shape.
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    private String resolveUriType(Uri uri){
        String typeString;
        List<String> pathSegments = uri.getPathSegments();
        String pathSegment = pathSegments.get(0);

        switch (pathSegment) {
            case MACHINES_STRING:
                typeString = MACHINES_STRING;
                break;
            case COUPLINGS_STRING:
                typeString = COUPLINGS_STRING;
                break;
            case COMPONENTS_STRING:
                typeString = COMPONENTS_STRING;
                break;
            default:
                throw new RuntimeException("Bad uri type");
        }

        return typeString;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.d(TAG, "query(" + uri.toString() + ")");

        // resolveUriType runs before getType. An unknown table word therefore fails with
        // RuntimeException, while a known word with an unsupported path shape fails afterwards
        // with IllegalArgumentException.
        String uriTypeName = resolveUriType(uri);
        Cursor cursor = null;

        // Collection URIs run the list queries and item URIs run the single-row ones. The default
        // branches would leave cursor null, but unknown table words have already thrown by this
        // point.
        if(getType(uri).equals(DIR_CURSOR)){
            switch (uriTypeName) {
                case MACHINES_STRING:
                    cursor = queryMachines(uri, projection, selection, selectionArgs, sortOrder);
                    break;
                case COUPLINGS_STRING:
                    cursor = queryCouplings(uri, projection, selection, selectionArgs, sortOrder);
                    break;
                case COMPONENTS_STRING:
                    cursor = queryComponents(uri, projection, selection, selectionArgs, sortOrder);
                    break;
                default:
                    break;
            }
        }
        else if(getType(uri).equals(ITEM_CURSOR)) {
            switch (uriTypeName) {
                case MACHINES_STRING:
                    cursor = queryMachine(uri, projection, selection, selectionArgs, sortOrder);
                    break;
                case COUPLINGS_STRING:
                    cursor = queryCoupling(uri, projection, selection, selectionArgs, sortOrder);
                    break;
                case COMPONENTS_STRING:
                    cursor = queryComponent(uri, projection, selection, selectionArgs, sortOrder);
                    break;
                default:
                    break;
            }
        }


        return cursor;
    }


    /**
     * Lists live machines, each with a number_of_reports column counting its machine_train_details
     * rows. With projection {"_id","name"} and no selection or sort, the built SQL reads: SELECT
     * machines._id, machines.name, count(machine_train_details.machineUuid) as number_of_reports
     * FROM machines LEFT JOIN machine_train_details ON machines.machineUuid =
     * machine_train_details.machineUuid WHERE machines.deleted_at IS NULL GROUP BY
     * machines.machineUuid.
     */
    private Cursor queryMachines(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
        Log.d(TAG, "queryMachines(" + uri.toString() + ", projection, selection, selectionArgs, sortOrder)");
        Cursor cursor;

        SQLiteDatabase database = dbHelper.getWritableDatabase();

        // A null projection falls back to every machine column in the contract, because the column
        // list has to be written out before it can be qualified below.
        if(projection == null){
            projection = MachineLibraryContract.ALL_COLUMNS;
        }

        // These table names are string literals, not contract constants, so they must match the
        // schema that TrainDbHelper creates.
        String machineLibraryTableName = "machines";

        String machineTrainDetailsTableName = "machine_train_details";

        String[] machineLibraryProjection = new String[projection.length];

        // Each column gets the machines table prefix because both joined tables have a machineUuid
        // column, and SQLite rejects an unqualified name that both tables share as ambiguous.
        for (int i = 0; i < projection.length; i++) {
            if (i < projection.length)
                machineLibraryProjection[i] = machineLibraryTableName + "." + projection[i];

        }


        // count() over the LEFT JOIN counts only non-null matches. A machine with no detail rows
        // therefore still appears, with number_of_reports 0.
        String projectionWithReportsPortion = TextUtils.join(", ", machineLibraryProjection)
                + ",\n"
                + "count("
                + machineTrainDetailsTableName
                + "."
                + "machineUuid"
                + ") as "
                + "number_of_reports\n";

        StringBuilder queryStringBuilder = new StringBuilder();

        queryStringBuilder.append("SELECT ");
        queryStringBuilder.append(projectionWithReportsPortion);
        queryStringBuilder.append("\n");
        queryStringBuilder.append("FROM ");
        queryStringBuilder.append(machineLibraryTableName);
        queryStringBuilder.append("\n");
        queryStringBuilder.append("LEFT JOIN ");
        queryStringBuilder.append(machineTrainDetailsTableName);
        queryStringBuilder.append(" ON ");
        queryStringBuilder.append(machineLibraryTableName);
        queryStringBuilder.append(".");
        queryStringBuilder.append("machineUuid");
        queryStringBuilder.append(" = ");
        queryStringBuilder.append(machineTrainDetailsTableName);
        queryStringBuilder.append(".");
        queryStringBuilder.append("machineUuid");
        queryStringBuilder.append("\n");
        // The base filter keeps only machines whose deleted_at is NULL.
        queryStringBuilder.append("WHERE ");
        queryStringBuilder.append(machineLibraryTableName)
                .append(".")
                .append("deleted_at")
                .append(" IS NULL");
        queryStringBuilder.append("\n");

        // The caller's selection is ANDed in as raw SQL without any prefix, so it has to write
        // machineUuid, and any other shared column, as machines.x. Its ? placeholders bind to
        // selectionArgs in order.
        if(selection != null) {
            queryStringBuilder.append("AND ");
            queryStringBuilder.append(selection);
            queryStringBuilder.append("\n");
        }

        // Grouping by machine UUID collapses the joined detail rows into one row per machine,
        // which is what gives count() its per-machine value.
        queryStringBuilder.append("GROUP BY ");
        queryStringBuilder.append(machineLibraryTableName);
        queryStringBuilder.append(".");
        queryStringBuilder.append("machineUuid");
        queryStringBuilder.append("\n");

        // sortOrder is appended after a "machines." prefix, so "name DESC" becomes ORDER BY
        // machines.name DESC. A list such as "a, b" gets the prefix only on its first column.
        if(!TextUtils.isEmpty(sortOrder)) {
            queryStringBuilder.append("ORDER BY ");
            queryStringBuilder.append(machineLibraryTableName);
            queryStringBuilder.append(".");
            queryStringBuilder.append(sortOrder);
        }

        String query = queryStringBuilder.toString();

        cursor = database.rawQuery(query, selectionArgs);

        // The cursor watches the request URI, so a notifyChange on that URI from insert, update or
        // delete tells it to reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Returns one MergeCursor that holds, in order, the live machine row whose machineUuid equals
     * the last path segment, then that machine's coupling rows, then its component rows. The three
     * parts have different columns, so a reader must walk them as separate sections. A numeric
     * segment such as "12" is also compared against machineUuid here, not against _id.
     */
    private Cursor queryMachine(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
        Log.d(TAG, "queryMachine(" + uri.toString() + ", projection, selection, selectionArgs, sortOrder)");

        String key = uri.getLastPathSegment();

        // With no key there is nothing to match, so null is returned before any database work.
        if(TextUtils.isEmpty(key)) return null;

        // The key binds the machineUuid = ? placeholder. That placeholder is written before any
        // caller selection, so the key must stay first in the argument array.
        String[] args = {key};
        Cursor cursor;
        String[] machineProjection;
        String[] couplingsProjection = MachineCouplingContract.ALL_COLUMNS;
        String[] componentsProjection = MachineComponentContract.ALL_COLUMNS;

        if(projection != null) machineProjection = projection;
        else machineProjection = MachineLibraryContract.ALL_COLUMNS;

        String machineLibraryTableName = "machines";
        String machineTrainDetailsTableName = "machine_train_details";

        String[] machineLibraryProjection = new String[machineProjection.length];

        for (int i = 0; i < machineProjection.length; i++) {
            if (i < machineProjection.length)
                machineLibraryProjection[i] = machineLibraryTableName + "." + machineProjection[i];
        }

        String selectStatementPortion = TextUtils.join(", ", machineLibraryProjection)
                + ",\n"
                + "count("
                + machineTrainDetailsTableName
                + "."
                + "machineUuid"
                + ") as "
                + "number_of_reports\n";

        SQLiteDatabase database = dbHelper.getWritableDatabase();

        StringBuilder queryStringBuilder = new StringBuilder();
        queryStringBuilder.append("SELECT ");
        queryStringBuilder.append(selectStatementPortion);
        queryStringBuilder.append("\n");
        queryStringBuilder.append("FROM ");
        queryStringBuilder.append(machineLibraryTableName);
        queryStringBuilder.append("\n");
        queryStringBuilder.append("LEFT JOIN ");
        queryStringBuilder.append(machineTrainDetailsTableName);
        queryStringBuilder.append(" ON ");
        queryStringBuilder.append(machineLibraryTableName);
        queryStringBuilder.append(".");
        queryStringBuilder.append("machineUuid");
        queryStringBuilder.append(" = ");
        queryStringBuilder.append(machineTrainDetailsTableName);
        queryStringBuilder.append(".");
        queryStringBuilder.append("machineUuid");
        queryStringBuilder.append("\n");
        queryStringBuilder.append("WHERE ");
        queryStringBuilder.append(machineLibraryTableName);
        queryStringBuilder.append(".");
        queryStringBuilder.append("machineUuid");
        queryStringBuilder.append(" = ?");
        queryStringBuilder.append(" AND ");
        queryStringBuilder.append(machineLibraryTableName)
                .append(".")
                .append("deleted_at")
                .append(" IS NULL");
        queryStringBuilder.append("\n");
        // Extra selectionArgs are appended after the key: key "k1" with selectionArgs {"x"} gives
        // args {"k1","x"}. selectionArgs passed without a selection are not used. A selection
        // passed with null selectionArgs leaves args as {key} alone.
        if(selection != null) {
            queryStringBuilder.append("AND ");

            queryStringBuilder.append(selection);
            if(selectionArgs != null) {
                args = new String[selectionArgs.length + 1];
                args[0] = key;
                System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
            }
            queryStringBuilder.append("\n");
        }
        // sortOrder is not applied here. Since the WHERE clause fixes machineUuid, grouping yields
        // at most one machine row.
        queryStringBuilder.append("GROUP BY ");
        queryStringBuilder.append(machineLibraryTableName);
        queryStringBuilder.append(".");
        queryStringBuilder.append("machineUuid");
        queryStringBuilder.append("\n");

        String query = queryStringBuilder.toString();

        cursor = database.rawQuery(query, args);

        // Couplings and components are fetched by machineUuid alone, with every contract column.
        // Unlike the machine row, these two queries add no deleted_at condition.
        Cursor couplingCursor = database.query(
                "machine_couplings",
                couplingsProjection,
                "machineUuid = ?",
                new String[]{key},
                null,
                null,
                null
        );

        Cursor componentCursor = database.query(
                "machine_components",
                componentsProjection,
                "machineUuid = ?",
                new String[]{key},
                null,
                null,
                null
        );

        // The array order is the row order of the merged result, so readers depend on the machine
        // row, then couplings, then components, arriving in this sequence.
        Cursor[] cursors = {cursor, couplingCursor, componentCursor};

        MergeCursor mergeCursor = new MergeCursor(cursors);

        // Each child cursor is registered on the request machine URI, so a change notified on that
        // URI reaches the merged cursor through its children.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        couplingCursor.setNotificationUri(getContext().getContentResolver(), uri);
        componentCursor.setNotificationUri(getContext().getContentResolver(), uri);

        return mergeCursor;
    }

    /**
     * Passes straight through to machine_couplings. projection, selection, selectionArgs and
     * sortOrder go to SQLiteDatabase.query unchanged, where a null projection returns all columns,
     * and no deleted_at filter is added.
     */
    private Cursor queryCouplings(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
        Log.d(TAG, "queryCouplings(" + uri.toString() + ", projection, selection, selectionArgs, sortOrder)");

        Cursor cursor;
        SQLiteDatabase database = dbHelper.getReadableDatabase();

        cursor = database.query(
                "machine_couplings",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );

        if(cursor != null) cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * The item form of the couplings query does not read the id or key in the URI, so the caller's
     * selection alone picks the rows. Results are always ordered by _id, whatever sortOrder holds.
     */
    private Cursor queryCoupling(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
        Log.d(TAG, "queryCoupling(" + uri.toString() + ", projection, selection, selectionArgs, sortOrder)");

        Cursor cursor;
        SQLiteDatabase database = dbHelper.getReadableDatabase();

        cursor = database.query(
                "machine_couplings",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                "_id"
        );

        if(cursor != null) cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * The same passthrough as queryCouplings, run against machine_components with no deleted_at
     * filter.
     */
    private Cursor queryComponents(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
        Log.d(TAG, "queryComponents(" + uri.toString() + ", projection, selection, selectionArgs, sortOrder)");

        Cursor cursor;
        SQLiteDatabase database = dbHelper.getReadableDatabase();

        cursor = database.query(
                "machine_components",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );

        if(cursor != null) cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * As in queryCoupling, the URI's last segment is not used. Rows come from the caller's
     * selection and are ordered by _id.
     */
    private Cursor queryComponent(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
        Log.d(TAG, "queryComponent(" + uri.toString() + ", projection, selection, selectionArgs, sortOrder)");

        Cursor cursor;
        SQLiteDatabase database = dbHelper.getReadableDatabase();

        cursor = database.query(
                "machine_components",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                "_id"
        );

        if(cursor != null) cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * insert dispatches on the last path segment, so only a URI ending in the table word, such as
     * .../couplings, inserts anything. An item URI like .../couplings/5 ends in "5", falls to
     * default and returns null without notifying.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.d(TAG, "insert(" + uri.toString() + ")");

        Uri resultingUri = null;
        String uriType = uri.getLastPathSegment();

        // created_at is stamped only when absent, so a caller's own value is kept.
        if(!values.containsKey("created_at")){
            try {
                values.put("created_at", getUtcTimestamp(new Date()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // The values should not have an ID field
        if(values.containsKey("_id")){
            // Removing _id lets SQLite assign the row id that the component and coupling inserts
            // return in their URIs.
            values.remove("_id");
        }

        switch (uriType) {
            case MACHINES_STRING:
                resultingUri = insertMachine(uri, values);
                break;
            case COUPLINGS_STRING:
                resultingUri = insertCoupling(uri, values);
                break;
            case COMPONENTS_STRING:
                resultingUri = insertComponent(uri, values);
                break;
            default:
                break;
        }

        // Only a successful insert notifies, and the notification goes to the URI that was passed
        // in.
        if(resultingUri != null) getContext().getContentResolver().notifyChange(uri, null);

        return resultingUri;
    }

    /**
     * Generates a random UUID when machineUuid is missing or empty and keeps a non-empty caller
     * value. The returned URI ends in that UUID, not the row id, as .../machines/<uuid>. A
     * SQLException from insertOrThrow is not caught here, so it propagates out of insert.
     */
    private Uri insertMachine(Uri uri, ContentValues values) throws SQLException{
        Log.d(TAG, "insertMachine(" + uri.toString() + ", values)");
        Uri resultingUri;
        String uuid;

        if(!values.containsKey("machineUuid") || TextUtils.isEmpty(values.getAsString("machineUuid"))){
            UUID uuidObject = UUID.randomUUID();
            uuid = uuidObject.toString();

            values.put("machineUuid", uuid);
        }

        Log.d(TAG, CommonDbHelper.dumpContentValuesToString(values));

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.insertOrThrow("machines", null, values);
        resultingUri = Uri.withAppendedPath(MACHINES_URI, values.getAsString("machineUuid"));
        return resultingUri;

    }

    /**
     * Returns the new row id appended to COMPONENTS_URI; row id 42 gives .../components/42. Any
     * exception from the insert is printed and turned into null, which makes insert skip
     * notifyChange.
     */
    private Uri insertComponent(Uri uri, ContentValues values) throws SQLException{
        Log.d(TAG, "insertComponent(" + uri.toString() + ")");
        Log.d(TAG, CommonDbHelper.dumpContentValuesToString(values));
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = 0;

        try {
            id = db.insertOrThrow("machine_components", null, values);
        } catch(Exception e){
            e.printStackTrace();
            return null;
        }

        return ContentUris.withAppendedId(COMPONENTS_URI, id);
    }

    /**
     * Works like insertComponent but for machine_couplings. It returns .../couplings/<row id>, or
     * null on any insert failure.
     */
    private Uri insertCoupling(Uri uri, ContentValues values) throws SQLException{
        Log.d(TAG, "insertCoupling(" + uri.toString() + ")");
        Log.d(TAG, CommonDbHelper.dumpContentValuesToString(values));
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = 0;

        try {
            id = db.insertOrThrow("machine_couplings", null, values);
        } catch(Exception e){
            e.printStackTrace();
            return null;
        }

        return ContentUris.withAppendedId(COUPLINGS_URI, id);
    }

    /**
     * Only item URIs are updated, by the URI's UUID or numeric id. selection and selectionArgs are
     * passed on, but none of the three helpers reads them. Collection URIs throw a
     * RuntimeException.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.d(TAG, "update(" + uri.toString() + ")");

        boolean ignoreNotifications = false;
        int rowsUpdated = 0;

        // The flag is removed before any SQL runs, so it is never written as a column. Its only
        // effect is to suppress the notifyChange at the end.
        if(values.containsKey(IGNORE_NOTIFICATIONS)){
            values.remove(IGNORE_NOTIFICATIONS);
            ignoreNotifications = true;
        }

        // getType throws IllegalArgumentException for unmatched URIs, so no update is attempted
        // for them.
        switch (getType(uri)) {
            case ITEM_CURSOR:
                // updated_at is stamped only when the caller did not supply it, with the same
                // ParseException handling as insert.
                if(!values.containsKey("updated_at")){
                    try {
                        values.put("updated_at", getUtcTimestamp(new Date()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // created_at, machineUuid and _id are stripped here, so an update through this
                // method cannot overwrite those columns.
                if(values.containsKey("created_at")) {
                    values.remove("created_at");
                }

                if(values.containsKey("machineUuid")) {
                    values.remove("machineUuid");
                }

                if(values.containsKey("_id")) {
                    values.remove("_id");
                }


                // The table word comes from the first path segment, so the helper chosen is the
                // one for the table named in the URI.
                String uriType = resolveUriType(uri);

                switch (uriType) {
                    case MACHINES_STRING:
                        rowsUpdated = updateMachine(uri, values, selection, selectionArgs);
                        break;
                    case COMPONENTS_STRING:
                        rowsUpdated = updateComponent(uri, values, selection, selectionArgs);
                        break;
                    case COUPLINGS_STRING:
                        rowsUpdated = updateCoupling(uri, values, selection, selectionArgs);
                        break;
                    default:
                        break;
                }
                break;
            case DIR_CURSOR:
                throw new RuntimeException("TODO: Implement this!");
        }


        // A notification needs at least one changed row and no IGNORE_NOTIFICATIONS flag. It goes
        // to the item URI that was updated.
        if(rowsUpdated > 0 && !ignoreNotifications) getContext().getContentResolver().notifyChange(uri, null);


        return rowsUpdated;
    }

    /**
     * Updates the machine whose machineUuid equals the last path segment. A numeric segment is
     * compared as text to machineUuid, not to _id. The row is changed even if its deleted_at is
     * set, and an empty key gives 0.
     */
    private int updateMachine(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.d(TAG, "updateMachine(" + uri.toString() + ")");

        if(values.containsKey("machineUuid")) values.remove("machineUuid");
        Log.d(TAG, CommonDbHelper.dumpContentValuesToString(values));

        int rowsAffected = 0;
        SQLiteDatabase database;

        if(getType(uri).equalsIgnoreCase(ITEM_CURSOR)){
            String key = uri.getLastPathSegment();

            if(TextUtils.isEmpty(key)) return rowsAffected;

            database = dbHelper.getWritableDatabase();

            rowsAffected = database.update(
                    "machines",
                    values,
                    "machineUuid = ?",
                    new String[]{key});
        }

        return rowsAffected;
    }

    /**
     * Updates the component whose _id is the URI's numeric last segment. parseId runs before the
     * type check, so an item URI with a text key such as .../components/abc throws
     * NumberFormatException out of update. Collection URIs never get here because update throws
     * first.
     */
    private int updateComponent(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.d(TAG, "updateComponent(" + uri.toString() + ")");
        int rowsAffected = 0;
        long id = ContentUris.parseId(uri);

        if(values.containsKey("_id")) values.remove("_id");
        if(values.containsKey("machineUuid")) values.remove("machineUuid");
        Log.d(TAG, CommonDbHelper.dumpContentValuesToString(values));

        SQLiteDatabase database = dbHelper.getWritableDatabase();

        // The DIR_CURSOR branch, and any other type value, leaves the count at 0.
        switch (getType(uri)){
            case ITEM_CURSOR:
                rowsAffected = database.update(
                        "machine_components",
                        values,
                        "_id = ?",
                        new String[]{Long.toString(id)}
                );
                break;
            case DIR_CURSOR:
                break;
        }

        return rowsAffected;
    }

    /**
     * Works like updateComponent but for machine_couplings. The numeric last segment picks the row
     * by _id, and a non-numeric segment throws NumberFormatException.
     */
    private int updateCoupling(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.d(TAG, "updateCoupling(" + uri.toString() + ")");
        int rowsAffected = 0;
        long id = ContentUris.parseId(uri);

        if(values.containsKey("_id")) values.remove("_id");
        if(values.containsKey("machineUuid")) values.remove("machineUuid");
        Log.d(TAG, CommonDbHelper.dumpContentValuesToString(values));

        SQLiteDatabase database = dbHelper.getWritableDatabase();

        switch (getType(uri)){
            case ITEM_CURSOR:
                rowsAffected = database.update(
                        "machine_couplings",
                        values,
                        "_id = ?",
                        new String[]{Long.toString(id)}
                );
                break;
            case DIR_CURSOR:
                break;
        }

        return rowsAffected;
    }

    /**
     * Deletes are soft: each helper stamps deleted_at on the targeted row, returns how many rows
     * it stamped and sends its own notifyChange. selection and selectionArgs are ignored, and only
     * the URI's last segment picks rows. There is no default case because resolveUriType has
     * already thrown for unknown table words.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.d(TAG, "delete(" + uri.toString() + ")");
        int numberRowsDeleted = 0;

        String uriType = resolveUriType(uri);

        switch (uriType) {
            case MACHINES_STRING:
                numberRowsDeleted = deleteMachine(uri, selection, selectionArgs);
                break;
            case COUPLINGS_STRING:
                numberRowsDeleted = deleteCoupling(uri, selection, selectionArgs);
                break;
            case COMPONENTS_STRING:
                numberRowsDeleted = deleteComponent(uri, selection, selectionArgs);
                break;
        }

        return numberRowsDeleted;
    }

    /**
     * For example, "machines/12" stamps the row with _id 12. "machines/123e4567-e89b-12d3" fails
     * Long parsing as a whole, so it is matched against machineUuid instead. The row is stamped
     * again even if deleted_at is already set.
     */
    private int deleteMachine(Uri uri, String selection, String[] selectionArgs){
        int numberOfRowsAffected;

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        try {
            values.put("deleted_at", getUtcTimestamp(new Date()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Numeric ids match on _id, anything else is treated as a machine UUID
        try {
            long id = ContentUris.parseId(uri);
            numberOfRowsAffected = database.update(
                    "machines",
                    values,
                    "_id = ?",
                    new String[]{Long.toString(id)}
            );
        } catch (NumberFormatException e){
            numberOfRowsAffected = database.update(
                    "machines",
                    values,
                    "machineUuid = ?",
                    new String[]{uri.getLastPathSegment()}
            );
        }

        // A non-zero count notifies the request URI, so a cursor registered on the same machine
        // URI is told to reload.
        if(numberOfRowsAffected > 0) getContext().getContentResolver().notifyChange(uri, null);

        return numberOfRowsAffected;
    }

    /**
     * Couplings are soft-deleted only by numeric _id. A non-numeric last segment is logged and
     * gives 0, with no notification.
     */
    private int deleteCoupling(Uri uri, String selection, String[] selectionArgs){
        int numberOfRowsAffected = 0;

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        try {
            values.put("deleted_at", getUtcTimestamp(new Date()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            long id = ContentUris.parseId(uri);
            numberOfRowsAffected = database.update(
                    "machine_couplings",
                    values,
                    "_id = ?",
                    new String[]{Long.toString(id)}
            );
        } catch (NumberFormatException e){
            Log.e(TAG, "Failed to delete coupling", e);
        }

        if(numberOfRowsAffected > 0) getContext().getContentResolver().notifyChange(uri, null);

        return numberOfRowsAffected;
    }

    /**
     * Works like deleteCoupling but for machine_components: only a numeric _id is accepted, and a
     * non-numeric segment is logged and gives 0.
     */
    private int deleteComponent(Uri uri, String selection, String[] selectionArgs){
        int numberOfRowsAffected = 0;

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        try {
            values.put("deleted_at", getUtcTimestamp(new Date()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            long id = ContentUris.parseId(uri);
            numberOfRowsAffected = database.update(
                    "machine_components",
                    values,
                    "_id = ?",
                    new String[]{Long.toString(id)}
            );
        } catch (NumberFormatException e){
            Log.e(TAG, "Failed to delete coupling", e);
        }

        if(numberOfRowsAffected > 0) getContext().getContentResolver().notifyChange(uri, null);

        return numberOfRowsAffected;
    }
}
