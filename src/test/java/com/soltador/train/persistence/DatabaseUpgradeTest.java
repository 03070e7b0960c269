/*
 * Tests TrainDbHelper's schema on a fresh install and on an upgrade from version 16. For the
 * upgrade, a version-16 database is built by hand: onUpgrade(old, 1, 16) replays the steps to 16,
 * old-style rows are inserted, and the version is set to 16 before closing. Opening the helper
 * again then runs the upgrade to 17. The checks read the tables with raw SQL: the report row keeps
 * its name and takes the as-found image, and couplings and components are split out into their own
 * tables. Both upgrade tests use the database file named by CommonDbHelper.DATABASE_NAME.
 */
package com.soltador.train.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.soltador.persistence.helper.CommonDbHelper;
import com.soltador.train.persistence.helper.TrainDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * ShaftAlignment.db made by TrainDbHelper: a fresh install replays every step up to 17, and a
 * database from version 16 keeps its report while MigrateOldReports splits it into couplings and
 * components.
 * Plain Application until MachineTrainApplication compiles (the lead switches this later).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DatabaseUpgradeTest {

    /**
     * The Robolectric application, used for the database path and as the helper's context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void freshInstallIsVersion17WithEveryTable() {
        // Opening the database writable makes the helper create it at the current version.
        SQLiteDatabase db = new TrainDbHelper(app).getWritableDatabase();
        assertEquals(17, db.getVersion());
        for (String table : new String[]{"machines", "machine_couplings", "machine_components",
                "machine_train_details", "measurement_result", "report_couplings", "report_components", "photos"}) {
            // Counts sqlite_master entries of type table with each name. Exactly 1 means the table
            // exists.
            Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table});
            c.moveToFirst();
            // The table name is the failure message, so a missing table is named.
            assertEquals(table, 1, c.getInt(0));
            c.close();
        }
        db.close();
    }

    @Test
    public void upgradeFrom16KeepsTheReportAndMigratesIt() {
        // A database as version 16 left it, with one old-style report and its as-found result
        app.getDatabasePath(CommonDbHelper.DATABASE_NAME).getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(CommonDbHelper.DATABASE_NAME), null);
        // Builds the version-16 schema directly by replaying the upgrade steps from 1 to 16 on the
        // raw database.
        new TrainDbHelper(app).onUpgrade(old, 1, 16);
        ContentValues result = new ContentValues();
        result.put("horizontalangle", 0.002);
        result.put("horizontaloffset", 0.1);
        result.put("verticalangle", 0.003);
        result.put("verticaloffset", 0.2);
        result.put("imagedata", "asfound.png");
        // The result's row id links it from the report through resultasfound1.
        long resultId = old.insert("measurement_result", null, result);
        ContentValues report = new ContentValues();
        report.put("name", "Old report");
        report.put("displayunit", "METRIC");
        report.put("couplingdiameter", 0.15);
        // Old tolerance text that is expected to become toleranceIndex 2 on the first coupling.
        report.put("tolerancerpm_a", "2000-3000");
        report.put("resultasfound1", resultId);
        report.put("lengthf1tof2", 0.5);
        long reportId = old.insert("machine_train_details", null, report);
        // Marks the file as version 16 and closes it, so the next open through the helper sees 16
        // and upgrades to 17.
        old.setVersion(16);
        old.close();

        SQLiteDatabase db = new TrainDbHelper(app).getWritableDatabase();
        assertEquals(17, db.getVersion());
        // The old result's image name is expected on the report row as resultImageDataAsFound.
        Cursor c = db.rawQuery("SELECT name, resultImageDataAsFound FROM machine_train_details WHERE _id = ?", new String[]{"" + reportId});
        assertTrue(c.moveToFirst());
        assertEquals("Old report", c.getString(0));
        assertEquals("asfound.png", c.getString(1));
        c.close();
        // Two couplings are expected. Ordered by key, the first takes the report's diameter 0.15,
        // tolerance index 2 and the result's horizontal angle 0.002.
        c = db.rawQuery("SELECT couplingDiameter, toleranceIndex, horizontalAngleAsFound FROM report_couplings WHERE report_id = ? ORDER BY couplingKey",
                new String[]{"" + reportId});
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(0.15, c.getDouble(0), 1e-6);
        assertEquals(2, c.getInt(1));
        assertEquals(0.002, c.getDouble(2), 1e-6);
        c.close();
        // Three components are expected, and the first takes the report's lengthF1ToF2 of 0.5.
        c = db.rawQuery("SELECT lengthF1ToF2 FROM report_components WHERE reportId = ? ORDER BY componentOrder", new String[]{"" + reportId});
        assertEquals(3, c.getCount());
        c.moveToFirst();
        assertEquals(0.5, c.getDouble(0), 1e-6);
        c.close();
        db.close();
    }

    @Test
    public void upgradeFrom16KeepsAReportWithoutStoredResults() {
        // A version-16 report whose result ids are 0: no as-found or as-corrected result was saved
        app.getDatabasePath(CommonDbHelper.DATABASE_NAME).getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(CommonDbHelper.DATABASE_NAME), null);
        new TrainDbHelper(app).onUpgrade(old, 1, 16);
        ContentValues report = new ContentValues();
        report.put("name", "Unmeasured");
        // Result ids of 0 point to no measurement_result row, and the upgrade must still create
        // the report's couplings.
        report.put("resultasfound1", 0);
        report.put("resultascorrected1", 0);
        long reportId = old.insert("machine_train_details", null, report);
        old.setVersion(16);
        old.close();

        SQLiteDatabase db = new TrainDbHelper(app).getWritableDatabase();
        assertEquals(17, db.getVersion());
        Cursor c = db.rawQuery("SELECT count(*) FROM report_couplings WHERE report_id = ?", new String[]{"" + reportId});
        c.moveToFirst();
        // Two couplings are expected even though no results exist to fill them.
        assertEquals(2, c.getInt(0));
        c.close();
        db.close();
    }
}
