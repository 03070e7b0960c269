/*
 * Splits each machine_train_details row into child rows and copies result image data onto the
 * details row. migrateData first loads every measurement_result row into memory. It then walks the
 * details table and builds one update, two couplings and three components per row, with matching
 * results found by id. After the cursor is closed, it writes all of them in one transaction.
 * upgrade and downgrade return null and do no work; the copying happens only in migrateData.
 */
package com.soltador.train.persistence.migrations;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.soltador.persistence.helper.DbMigration;
import com.soltador.train.objects.MachineTrainMeasurementResult;
import com.soltador.train.persistence.contract.MachineTrainDetailsContract;
import com.soltador.train.persistence.contract.MachineTrainResultContract;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MigrateOldReports extends DbMigration {

    private static final String TAG = "MigrateOldReports";

    /**
     * Component orders 0 to 2 are stored as componentOrder. getComponentValuesFor also uses them
     * to pick which length columns to read.
     */
    private static final int COMPONENT_1 = 0;
    private static final int COMPONENT_2 = 1;
    private static final int COMPONENT_3 = 2;

    /**
     * COUPLING_A reads resultasfound1/resultascorrected1 and the unsuffixed or _a columns.
     * COUPLING_B reads the "2" result columns and the _b columns.
     */
    private static final int COUPLING_A = 0;
    private static final int COUPLING_B = 1;

    /**
     * Returns null instead of SQL text and leaves db untouched.
     */
    @Override
    public String upgrade(SQLiteDatabase db, int version, int oldVersion) {
        Log.d(TAG, "upgrade()");

        return null;
    }

    /**
     * Also returns null, and nothing here removes rows that migrateData inserted.
     */
    @Override
    public String downgrade(SQLiteDatabase db, int version, int oldVersion) {
        Log.d(TAG, "downgrade()");

        return null;
    }

    /**
     * Reads every measurement_result row through MachineTrainMeasurementResult's cursor
     * constructor. An empty table makes moveToFirst false, which yields an empty list.
     */
    public List<MachineTrainMeasurementResult> getAllResults(SQLiteDatabase db) {
        Cursor cursor = db.query("measurement_result",
                MachineTrainResultContract.ALL_COLUMNS,
                null, null, null, null, null);

        List<MachineTrainMeasurementResult> list = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                list.add(new MachineTrainMeasurementResult(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return list;
    }

    /**
     * Holds the details row _id plus the image data for the "1" as-found and as-corrected results.
     * migrateData uses _id as the update key and strips it before the update.
     */
    private ContentValues getReportValues(Cursor cursor, List<MachineTrainMeasurementResult> results) {
        ContentValues values = new ContentValues();

        values.put("_id", cursor.getLong(cursor.getColumnIndex("_id")));

        int resultAsFoundIndex = cursor.getColumnIndex("resultasfound1");

        // If the column is absent or NULL, the image field is set to NULL explicitly. If the id is
        // 0 or less, or matches no result, the key is left out, so that column is not updated.
        if (resultAsFoundIndex > -1 && !cursor.isNull(resultAsFoundIndex)) {

            long resultAsFoundId = cursor.getLong(resultAsFoundIndex);

            if (resultAsFoundId > 0) {
                // The loop does not stop at a match, so if two results share the id, the later
                // one's image data wins.
                for (int i = 0; i < results.size(); i++) {
                    if (results.get(i).getId() == resultAsFoundId) {
                        values.put("resultImageDataAsFound", results.get(i).getImageData());
                    }
                }
            }
        } else {
            values.putNull("resultImageDataAsFound");
        }

        int resultAsCorrectedIndex = cursor.getColumnIndex("resultascorrected1");

        if (resultAsCorrectedIndex > -1 && !cursor.isNull(resultAsCorrectedIndex)) {

            long resultAsCorrectedId = cursor.getLong(resultAsCorrectedIndex);

            if (resultAsCorrectedId > 0) {
                for (int i = 0; i < results.size(); i++) {
                    if (results.get(i).getId() == resultAsCorrectedId) {
                        values.put("resultImageDataAsCorrected", results.get(i).getImageData());
                    }
                }
            }
        } else {
            values.putNull("resultImageDataAsCorrected");
        }

        return values;
    }

    /**
     * Linear scan that returns the first result with the given id, or null when none matches. It
     * runs once per lookup for each details row.
     */
    private MachineTrainMeasurementResult getResult(long id, List<MachineTrainMeasurementResult> results) {
        for (int i = 0; i < results.size(); i++) {
            if (results.get(i).getId() == id) {
                return results.get(i);
            }
        }

        return null;
    }

    /**
     * Builds one report_couplings row for coupling A or B. It takes the timestamps, diameter,
     * targets and tolerances from the details cursor, and the as-found/as-corrected angles and
     * offsets from the matched results.
     */
    private ContentValues getCouplingValuesFor(int couplingOrder, Cursor cursor, List<MachineTrainMeasurementResult> results) {
        ContentValues values = new ContentValues();

        String angleToleranceColumnName;
        String offsetToleranceColumnName;
        String rpmToleranceColumnName;
        String couplingDiameterColumnName;
        MachineTrainMeasurementResult asFound;
        MachineTrainMeasurementResult asCorrected;
        String couplingKey;

        if (couplingOrder == COUPLING_A) {
            couplingDiameterColumnName = "couplingdiameter";
            angleToleranceColumnName = "angletolerance_a";
            offsetToleranceColumnName = "offsettolerance_a";
            rpmToleranceColumnName = "tolerancerpm_a";

            // The id read here goes to getResult. An id with no matching result gives null, which
            // later writes NULL measurements.
            asFound = getResult(cursor.getLong(cursor.getColumnIndex("resultasfound1")), results);
            asCorrected = getResult(cursor.getLong(cursor.getColumnIndex("resultascorrected1")), results);

            couplingKey = "A";
        } else {
            couplingDiameterColumnName = "couplingdiameter_b";
            angleToleranceColumnName = "angletolerance_b";
            offsetToleranceColumnName = "offsettolerance_b";
            rpmToleranceColumnName = "tolerancerpm_b";

            asFound = getResult(cursor.getLong(cursor.getColumnIndex("resultasfound2")), results);
            asCorrected = getResult(cursor.getLong(cursor.getColumnIndex("resultascorrected2")), results);

            couplingKey = "B";
        }

        long reportId = cursor.getLong(cursor.getColumnIndex("_id"));

        // Each timestamp is copied as a long, or written as NULL when the source is NULL, so the
        // new row keeps the report's created, updated and deleted state.
        if (!cursor.isNull(cursor.getColumnIndex("created_at"))) {
            values.put("created_at", cursor.getLong(cursor.getColumnIndex("created_at")));
        } else {
            values.putNull("created_at");
        }

        if (!cursor.isNull(cursor.getColumnIndex("updated_at"))) {
            values.put("updated_at", cursor.getLong(cursor.getColumnIndex("updated_at")));
        } else {
            values.putNull("updated_at");
        }

        if (!cursor.isNull(cursor.getColumnIndex("deleted_at"))) {
            values.put("deleted_at", cursor.getLong(cursor.getColumnIndex("deleted_at")));
        } else {
            values.putNull("deleted_at");
        }

        values.put("report_id", reportId);
        values.put("couplingKey", couplingKey);
        values.put("couplingDiameter", cursor.getDouble(cursor.getColumnIndex(couplingDiameterColumnName)));

        // A missing as-corrected result sets all four as-corrected columns to NULL rather than
        // omitting them.
        if (asCorrected != null) {
            values.put("horizontalAngleAsCorrected", asCorrected.getHorizontalAngle());
            values.put("horizontalOffsetAsCorrected", asCorrected.getHorizontalOffset());
            values.put("verticalAngleAsCorrected", asCorrected.getVerticalAngle());
            values.put("verticalOffsetAsCorrected", asCorrected.getVerticalOffset());
        } else {
            values.putNull("horizontalAngleAsCorrected");
            values.putNull("horizontalOffsetAsCorrected");
            values.putNull("verticalAngleAsCorrected");
            values.putNull("verticalOffsetAsCorrected");
        }

        // Both couplings take their targets from the same four thermalgrowth columns of the
        // details row.
        values.put("targetHorizontalAngle", cursor.getDouble(cursor.getColumnIndex("thermalgrowthhorizontalangle")));
        values.put("targetHorizontalOffset", cursor.getDouble(cursor.getColumnIndex("thermalgrowthhorizontaloffset")));
        values.put("targetVerticalAngle", cursor.getDouble(cursor.getColumnIndex("thermalgrowthverticalangle")));
        values.put("targetVerticalOffset", cursor.getDouble(cursor.getColumnIndex("thermalgrowthverticaloffset")));

        values.put("angleTolerance", cursor.getDouble(cursor.getColumnIndex(angleToleranceColumnName)));

        String toleranceRPM = cursor.getString(cursor.getColumnIndex(rpmToleranceColumnName));
        // Maps the stored RPM range to its list position. For example, "2000-3000" gives 2 and
        // "Custom" gives 6. A value outside the list, or NULL, gives -1 and is stored below as 6.
        int toleranceIndex = Arrays.asList(new String[]{"0-1000", "1000-2000", "2000-3000", "3000-4000", "4000-5000", "5000-6000", "Custom"}).indexOf(toleranceRPM);

        // Unknown RPM ranges fall back to "Custom"
        values.put("toleranceIndex", toleranceIndex == -1 ? 6 : toleranceIndex);

        values.put("offsetTolerance", cursor.getDouble(cursor.getColumnIndex(offsetToleranceColumnName)));
        // The original RPM text is kept alongside the index, even when the index fell back to 6.
        values.put("toleranceRPM", toleranceRPM);

        if (asFound != null) {
            values.put("horizontalAngleAsFound", asFound.getHorizontalAngle());
            values.put("horizontalOffsetAsFound", asFound.getHorizontalOffset());
            values.put("verticalAngleAsFound", asFound.getVerticalAngle());
            values.put("verticalOffsetAsFound", asFound.getVerticalOffset());
        } else {
            values.putNull("horizontalAngleAsFound");
            values.putNull("horizontalOffsetAsFound");
            values.putNull("verticalAngleAsFound");
            values.putNull("verticalOffsetAsFound");
        }

        return values;
    }

    /**
     * Builds one report_components row. It copies the timestamps and reportId, sets name to NULL,
     * and picks three segment lengths from the details row according to componentOrder.
     */
    private ContentValues getComponentValuesFor(int componentOrder, Cursor cursor, List<MachineTrainMeasurementResult> results) {
        ContentValues values = new ContentValues();

        long reportId = cursor.getLong(cursor.getColumnIndex("_id"));

        if (!cursor.isNull(cursor.getColumnIndex("created_at"))) {
            values.put("created_at", cursor.getLong(cursor.getColumnIndex("created_at")));
        } else {
            values.putNull("created_at");
        }

        if (!cursor.isNull(cursor.getColumnIndex("updated_at"))) {
            values.put("updated_at", cursor.getLong(cursor.getColumnIndex("updated_at")));
        } else {
            values.putNull("updated_at");
        }

        if (!cursor.isNull(cursor.getColumnIndex("deleted_at"))) {
            values.put("deleted_at", cursor.getLong(cursor.getColumnIndex("deleted_at")));
        } else {
            values.putNull("deleted_at");
        }

        values.put("reportId", reportId);
        values.put("componentOrder", componentOrder);
        // No source column supplies a component name, so every migrated component starts with a
        // NULL name.
        values.putNull("name");

        double lengthCToF1;
        double lengthF1ToF2;
        double lengthF2ToC;

        // COMPONENT_1 has no leading length (0, f1tof2, f2toa). COMPONENT_2 uses atof3, f3tof4 and
        // f4tob. COMPONENT_3 uses btof5, f5tof6 and a trailing 0.
        switch (componentOrder) {
            case COMPONENT_2: {
                lengthCToF1 = cursor.getDouble(cursor.getColumnIndex("lengthatof3"));
                lengthF1ToF2 = cursor.getDouble(cursor.getColumnIndex("lengthf3tof4"));
                lengthF2ToC = cursor.getDouble(cursor.getColumnIndex("lengthf4tob"));
                break;
            }
            case COMPONENT_3: {
                lengthCToF1 = cursor.getDouble(cursor.getColumnIndex("lengthbtof5"));
                lengthF1ToF2 = cursor.getDouble(cursor.getColumnIndex("lengthf5tof6"));
                lengthF2ToC = 0;
                break;
            }
            case COMPONENT_1: {
                lengthCToF1 = 0;
                lengthF1ToF2 = cursor.getDouble(cursor.getColumnIndex("lengthf1tof2"));
                lengthF2ToC = cursor.getDouble(cursor.getColumnIndex("lengthf2toa"));
                break;
            }
            // migrateData passes only 0 to 2; any other order would store three zero lengths.
            default: {
                lengthCToF1 = 0;
                lengthF1ToF2 = 0;
                lengthF2ToC = 0;
                break;
            }
        }

        values.put("lengthCToF1", lengthCToF1);
        values.put("lengthF1ToF2", lengthF1ToF2);
        values.put("lengthF2ToC", lengthF2ToC);

        return values;
    }

    /**
     * Each details row yields one update, two coupling inserts and three component inserts. For
     * example, 4 reports give 4 updates, 8 couplings and 12 components. All values are gathered
     * first so the read cursor is closed before any write.
     */
    public void migrateData(SQLiteDatabase db) {

        // Results are loaded before the details query so the per-row lookups need no further
        // queries while the cursor is open.
        List<MachineTrainMeasurementResult> results = getAllResults(db);

        Cursor cursor = db.query("machine_train_details", MachineTrainDetailsContract.ALL_COLUMNS, null, null, null, null, null);

        List<ContentValues> updatedReportsContentValues = new ArrayList<>();
        List<ContentValues> couplingContentValues = new ArrayList<>();
        List<ContentValues> componentContentValues = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                updatedReportsContentValues.add(getReportValues(cursor, results));
                couplingContentValues.add(getCouplingValuesFor(COUPLING_A, cursor, results));
                couplingContentValues.add(getCouplingValuesFor(COUPLING_B, cursor, results));
                componentContentValues.add(getComponentValuesFor(COMPONENT_1, cursor, results));
                componentContentValues.add(getComponentValuesFor(COMPONENT_2, cursor, results));
                componentContentValues.add(getComponentValuesFor(COMPONENT_3, cursor, results));
            } while (cursor.moveToNext());
        }

        // The cursor is closed here, before the transaction opens, so no read cursor stays open
        // while rows change.
        cursor.close();

        db.beginTransaction();

        try {

            // Update Reports
            for (int i = 0; i < updatedReportsContentValues.size(); i++) {
                // _id is fetched as a string for the whereArgs and then removed, so the update
                // sets only the image columns.
                String id = updatedReportsContentValues.get(i).getAsString("_id");

                updatedReportsContentValues.get(i).remove("_id");

                // Rows where both image keys were left out have nothing to set after _id is
                // removed, so no update is issued for them.
                if (updatedReportsContentValues.get(i).size() > 0) {
                    db.update("machine_train_details", updatedReportsContentValues.get(i), "_id = ?", new String[]{id});
                }
            }

            // Insert Couplings
            for (int i = 0; i < couplingContentValues.size(); i++) {
                // SQLiteDatabase.insert returns -1 on failure instead of throwing, so a rejected
                // coupling or component does not roll back the other writes.
                db.insert("report_couplings", null, couplingContentValues.get(i));
            }

            // Insert Components
            for (int i = 0; i < componentContentValues.size(); i++) {
                db.insert("report_components", null, componentContentValues.get(i));
            }

            // This line is reached only if no exception escaped the loops. endTransaction then
            // commits; otherwise it rolls back every update and insert.
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }
}
