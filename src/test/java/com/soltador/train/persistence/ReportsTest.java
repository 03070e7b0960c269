/*
 * Tests that write TrainReport objects into the reports content provider through ReportDBHelper
 * and MachineTrainDetailsDAO, then read them back by querying that provider. Each test builds its
 * own helper on the shared Robolectric Application. newReport supplies a two-coupling train with
 * one photo, and readReport rebuilds a report from the rows returned for one report URI. The cases
 * cover insert and update round trips, photos that must not be stored twice across repeated
 * updates, soft delete with observer notifications and the IGNORE_NOTIFICATIONS flag, single-photo
 * URIs, and deleting a report whose photo list holds a null.
 */
package com.soltador.train.persistence;

import static com.soltador.testsupport.TestSupport.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.soltador.objects.Company;
import com.soltador.objects.ReportPicture;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.objects.ReportComponent;
import com.soltador.train.objects.ReportCoupling;
import com.soltador.train.objects.TrainReport;
import com.soltador.train.persistence.contract.MachineTrainDetailsContract;
import com.soltador.train.persistence.dao.MachineTrainDetailsDAO;
import com.soltador.train.persistence.helper.ReportDBHelper;
import com.soltador.train.persistence.helper.TrainDbHelper;
import com.soltador.train.persistence.providers.reports.ReportsProvider;
import com.soltador.utilities.ValueFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

/**
 * Reports stored through ReportDBHelper -> MachineTrainDetailsDAO -> ReportsProvider (as
 * MeasureActivity does) and read back the way ReportFragment reads them.
 * Plain Application until MachineTrainApplication compiles (the lead switches this later).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReportsTest {

    /**
     * Every test uses this Application's content resolver, so all of them go through the same
     * provider and database.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a report whose values are all non-default, so the round trip can check each field.
     * newTrain(2) gives two couplings, and the reads below expect three components, one more than
     * the couplings. Changes go to coupling 1 and component 1, and one photo is placed at index 0.
     */
    private TrainReport newReport() {
        MachineTrain machine = MachineTrain.newTrain(2);
        machine.setMachineId("Fan 3");
        machine.getCouplings().get(1).setDiameter(0.3);
        machine.getComponents().get(1).setName("Gearbox");
        TrainReport report = new TrainReport(new Company("ACME", "Alice", "logo.png"), machine);
        report.setName("Weekly check");
        report.setDate(new Date(1700000000000L));
        report.setUnread(true);
        report.setDisplayUnit(ValueFormatter.DisplayUnit.METRIC);
        report.setNotes("Bolts tightened");
        report.getExtraPhotos().add(new ReportPicture("photo0.jpg", 0));
        return report;
    }

    @Test
    public void reportRoundTripThroughReportDBHelper() {
        ReportDBHelper helper = new ReportDBHelper(new MachineTrainDetailsDAO(app));
        TrainReport report = newReport();
        // The id that insert returns is set on the report, so the later update and markReportRead
        // calls address this row.
        report.setId(helper.insert(report));
        assertTrue(report.getId() > 0);

        TrainReport read = readReport(report.getId());
        assertEquals("Weekly check", read.getName());
        assertEquals(new Date(1700000000000L), read.getDate());
        assertTrue(read.isUnread());
        assertEquals(ValueFormatter.DisplayUnit.METRIC, read.getDisplayUnit());
        assertEquals("Bolts tightened", read.getNotes());
        assertEquals("ACME", read.getCompany().getCompany());
        assertEquals("Alice", read.getCompany().getOperator());
        assertEquals("logo.png", read.getCompany().getLogoFilename());
        assertEquals("Fan 3", read.getMachine().getMachineId());
        assertEquals(2, read.getMachine().getCouplings().size());
        // Couplings come back as ReportCoupling. The one at index 1 carries key "B".
        assertEquals("B", ((ReportCoupling) read.getMachine().getCouplings().get(1)).getCouplingKey());
        assertEquals(0.3, read.getMachine().getCouplings().get(1).getDiameter(), 1e-9);
        assertEquals(3, read.getMachine().getComponents().size());
        assertEquals("Gearbox", read.getMachine().getComponents().get(1).getName());
        assertEquals("photo0.jpg", read.getExtraPhotos().get(0).getPhotoData());

        // The in-memory report (with the ids insert wrote back) is updated, as MeasureActivity does
        report.setName("Weekly check, corrected");
        report.getMachine().getCouplings().get(0).setDiameter(0.4);
        // Index 2 is the third component, which exists because a two-coupling train has three
        // components.
        report.getMachine().getComponents().get(2).setName("Motor");
        // This works only because insert wrote the row ids into the coupling, component and photo
        // objects. Without them the update could not match its rows.
        helper.update(report);
        read = readReport(report.getId());
        assertEquals("Weekly check, corrected", read.getName());
        assertEquals(0.4, read.getMachine().getCouplings().get(0).getDiameter(), 1e-9);
        assertEquals("Motor", read.getMachine().getComponents().get(2).getName());

        // Only the unread flag is cleared here. The re-read shows the stored value, not the
        // in-memory one.
        helper.markReportRead(report.getId());
        assertFalse(readReport(report.getId()).isUnread());
    }

    @Test
    public void photosAddedBetweenSavesAreStoredOnce() {
        ReportDBHelper helper = new ReportDBHelper(new MachineTrainDetailsDAO(app));
        TrainReport report = newReport();
        // Slot 0 empty, the photo in slot 1
        report.getExtraPhotos().set(0, null);
        report.getExtraPhotos().add(new ReportPicture("photo1.jpg", 1));
        report.setId(helper.insert(report));
        // This update runs right after insert on the same objects. The count of 1 proves it did
        // not insert photo1 a second time.
        helper.update(report);
        assertEquals(1, count(app.getContentResolver().query(ReportsProvider.PHOTOS_URI, null,
                "reportId = ?", new String[]{"" + report.getId()}, null)));

        // A second photo added to the saved report, then saved twice
        report.getExtraPhotos().add(new ReportPicture("photo2.jpg", 2));
        // The first update stores photo2. The second update must then find both photos already
        // stored, so the count rises only from 1 to 2.
        helper.update(report);
        helper.update(report);
        assertEquals(2, count(app.getContentResolver().query(ReportsProvider.PHOTOS_URI, null,
                "reportId = ?", new String[]{"" + report.getId()}, null)));
        // readReport places each photo at its photoIndex, so get(1) and get(2) check that both
        // indexes survived.
        assertEquals("photo1.jpg", readReport(report.getId()).getExtraPhotos().get(1).getPhotoData());
        assertEquals("photo2.jpg", readReport(report.getId()).getExtraPhotos().get(2).getPhotoData());
    }

    @Test
    public void deleteIsSoftAndObserversAreNotifiedUnlessIgnored() {
        ReportDBHelper helper = new ReportDBHelper(new MachineTrainDetailsDAO(app));
        TrainReport report = newReport();
        long id = helper.insert(report);
        ContentResolver resolver = app.getContentResolver();
        // A one-element array lets the anonymous observer change the counter, because a captured
        // local must be effectively final.
        final int[] changes = {0};
        // With notifyForDescendants set to true, changes to REPORTS_URI/<id> also reach this
        // observer.
        resolver.registerContentObserver(ReportsProvider.REPORTS_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });
        Uri reportUri = ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, id);

        ContentValues values = new ContentValues();
        values.put("notes", "quiet");
        values.put(ReportsProvider.IGNORE_NOTIFICATIONS, true);
        // The update changes one row, but IGNORE_NOTIFICATIONS in the values must stop the
        // provider from notifying. The counter stays at 0.
        assertEquals(1, resolver.update(reportUri, values, null, null));
        // Runs any pending work on the main looper, so delayed observer callbacks are counted
        // before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, changes[0]);
        values = new ContentValues();
        values.put("notes", "loud");
        // The same update without the flag must notify exactly once.
        assertEquals(1, resolver.update(reportUri, values, null, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes[0]);

        assertEquals(1, count(resolver.query(ReportsProvider.REPORTS_URI, MachineTrainDetailsContract.MINIMAL_COLUMNS, null, null, null)));
        helper.delete(id);
        shadowOf(Looper.getMainLooper()).idle();
        // The delete must cause at least one notification beyond the single one from the loud
        // update.
        assertTrue(changes[0] > 1);
        // After the delete, neither the report nor its couplings come back from the provider.
        assertEquals(0, count(resolver.query(ReportsProvider.REPORTS_URI, MachineTrainDetailsContract.MINIMAL_COLUMNS, null, null, null)));
        assertEquals(0, count(resolver.query(ReportsProvider.COUPLINGS_URI, null, "report_id = ?", new String[]{"" + id}, null)));

        // The rows are still there, marked with deleted_at
        Cursor raw = new TrainDbHelper(app).getReadableDatabase().rawQuery(
                "SELECT deleted_at FROM machine_train_details WHERE _id = ?", new String[]{"" + id});
        assertTrue(raw.moveToFirst());
        assertFalse(raw.isNull(0));
        raw.close();
    }

    @Test
    public void queryOnOnePhotoUriReturnsThatPhoto() {
        TrainReport report = newReport();
        report.getExtraPhotos().add(new ReportPicture("photo1.jpg", 1));
        // Insert writes the new row ids into the photo objects, so the photo at index 1 now has
        // its database id.
        new ReportDBHelper(new MachineTrainDetailsDAO(app)).insert(report);
        long photoId = report.getExtraPhotos().get(1).getId();

        // Appending the photo id to PHOTOS_URI must select exactly that one row.
        Cursor photo = app.getContentResolver().query(
                ContentUris.withAppendedId(ReportsProvider.PHOTOS_URI, photoId), null, null, null, null);
        assertNotNull(photo);
        assertEquals(1, photo.getCount());
        assertTrue(photo.moveToFirst());
        ReportPicture read = new ReportPicture(photo);
        photo.close();
        // getId is compared as a Long object, so the primitive photoId is boxed to match it.
        assertEquals(Long.valueOf(photoId), read.getId());
        assertEquals("photo1.jpg", read.getPhotoData());
        assertEquals(1, read.getPhotoIndex());
    }

    @Test
    public void deletingAReportWhosePhotoListHoldsANullRemovesIt() {
        MachineTrainDetailsDAO dao = new MachineTrainDetailsDAO(app);
        TrainReport report = newReport();
        // This calls the DAO directly, without ReportDBHelper. The report only gets its id so that
        // delete can find the row.
        report.setId(dao.insert(report));
        // The ongoing measurement pads its photo list with nulls
        report.getExtraPhotos().add(null);

        assertTrue(dao.delete(report));
        assertEquals(0, count(app.getContentResolver().query(ReportsProvider.REPORTS_URI,
                MachineTrainDetailsContract.MINIMAL_COLUMNS, null, null, null)));
    }

    /** Reads a report as ReportFragment.onLoadFinished does. */
    private TrainReport readReport(long id) {
        // ALL_COLUMNS on a single-report URI returns several rows. The first row holds the report
        // and machine fields, and the following rows hold couplings, components or photos.
        Cursor data = app.getContentResolver().query(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, id),
                MachineTrainDetailsContract.ALL_COLUMNS, null, null, null);
        assertNotNull(data);
        assertTrue(data.moveToFirst());
        // The report and machine are built from the first row before the loop moves the cursor.
        TrainReport report = new TrainReport(data);
        MachineTrain machine = MachineTrain.fromReportCursor(data);
        // Four null slots let set(photoIndex) succeed for indexes 0 to 3. A stored photoIndex of 4
        // or more would throw IndexOutOfBoundsException.
        for (int i = 0; i < 4; i++) {
            report.getExtraPhotos().add(null);
        }
        // do-while, because moveToFirst already placed the cursor on the first row, and that row
        // must be checked too.
        do {
            // The row kind is found by which column the cursor exposes at the current row (-1
            // means absent). couplingKey is tested first, and a row with none of the three columns
            // adds nothing.
            if (data.getColumnIndex("couplingKey") != -1) {
                machine.addCoupling(ReportCoupling.fromReportCursor(data));
            } else if (data.getColumnIndex("componentOrder") != -1) {
                machine.addComponent(ReportComponent.fromReportCursor(data));
            } else if (data.getColumnIndex("photoIndex") > -1) {
                ReportPicture picture = new ReportPicture(data);
                // Replaces the padding null at the picture's own index, so the list position
                // matches the stored index.
                report.getExtraPhotos().set(picture.getPhotoIndex(), picture);
            }
        } while (data.moveToNext());
        data.close();
        // The machine is attached only after the loop has added all its couplings and components.
        report.setMachine(machine);
        return report;
    }
}
