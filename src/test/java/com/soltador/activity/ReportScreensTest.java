/*
 * Robolectric tests drive the report screens through their activities: each test stores a report
 * with saveReport, then opens ReportActivity, EditReportActivity or EditSignatureActivity with the
 * id in EXTRA_REPORT_ID. openReport and settle run the main looper in rounds so that work posted
 * in the background reaches the views before anything is checked. Results are checked on the
 * views, on the result intents the activities set, and by querying ReportsProvider directly. The
 * reset helper runs before and after each test, because tests here change the display unit and add
 * as-found results.
 */
package com.soltador.activity;

import static android.os.Looper.getMainLooper;
import static com.soltador.testsupport.TestSupport.pause;
import static com.soltador.testsupport.TestSupport.resetValueFormatterAndResults;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.soltador.common.activity.EditSignatureActivity;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.view.SignatureView;
import com.soltador.objects.Company;
import com.soltador.testsupport.ShadowPdfDocument;
import com.soltador.train.R;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.objects.ResultPaperObjects;
import com.soltador.train.objects.ResultPapersValues;
import com.soltador.train.objects.TrainReport;
import com.soltador.train.persistence.contract.MachineTrainDetailsContract;
import com.soltador.train.persistence.dao.MachineTrainDetailsDAO;
import com.soltador.train.persistence.helper.ReportDBHelper;
import com.soltador.train.persistence.providers.reports.ReportsProvider;
import com.soltador.utilities.ValueFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/** Reports as a user meets them: the report screen, deleting it, signing in EditSignatureActivity. */
@RunWith(RobolectricTestRunner.class)
public class ReportScreensTest {

    /**
     * The Robolectric application used by all helpers and queries; the signing test casts it to
     * TksaApplication, so that cast depends on the test application being of that type.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // The formatter is a singleton: one left by another test holds an earlier run's preferences.
    @Before
    @After
    public void tearDown() {
        // Running as both @Before and @After covers state left by tests outside this class as well
        // as state this class leaves behind.
        resetValueFormatterAndResults();
    }

    /**
     * Shorthand that builds a fresh train with the given coupling count; a count of 2 gives the
     * two coupling tables the first test counts.
     */
    private long saveReport(String machineId, int couplings) {
        return saveReport(machineId, MachineTrain.newTrain(couplings));
    }

    /**
     * Stores a report with a fixed company, name "Check " plus the machine id, date, metric unit
     * and notes, and returns the new row id from ReportDBHelper.insert; tests read these values
     * back, such as "Check Fan 3" in the editor.
     */
    private long saveReport(String machineId, MachineTrain machine) {
        machine.setMachineId(machineId);
        TrainReport report = new TrainReport(new Company("ACME", "Alice", null), machine);
        report.setName("Check " + machineId);
        report.setDate(new Date(1700000000000L));
        // Stored as metric, so a test can switch the app's unit afterwards and see that the report
        // keeps its own.
        report.setDisplayUnit(ValueFormatter.DisplayUnit.METRIC);
        report.setNotes("Bolts tightened");
        return new ReportDBHelper(new MachineTrainDetailsDAO(app)).insert(report);
    }

    /**
     * Starts ReportActivity for one id and waits until page 1 exists and the progress container is
     * no longer visible, for at most 100 rounds; after the limit it returns the activity anyway,
     * so later assertions fail instead of the test hanging.
     */
    private ReportActivity openReport(long id) {
        Intent intent = new Intent(app, ReportActivity.class).putExtra("EXTRA_REPORT_ID", id);
        ActivityController<ReportActivity> c = Robolectric.buildActivity(ReportActivity.class, intent).setup();
        // The pages are inflated in the background and the report is loaded by a loader
        // and drawn into the preview, which hides the progress
        for (int i = 0; i < 100 && !(c.get().findViewById(R.id.report_page_1) != null
                && c.get().findViewById(R.id.progress_container).getVisibility() != View.VISIBLE); i++) {
            // Idling runs the work already posted to the main thread; the pause leaves time for
            // background work to post more.
            shadowOf(getMainLooper()).idle();
            pause(50);
        }
        return c.get();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void reportShowsItsMachineAndCouplings() {
        long fan = saveReport("Fan 3", 2);
        // A second report is saved so that the test shows the screen picks the id in the intent,
        // not merely the only row.
        saveReport("Pump 7", 3);
        ReportActivity activity = openReport(fan);
        View page1 = activity.findViewById(R.id.report_page_1);
        assertNotNull(page1);
        assertEquals("Fan 3", ((TextView) page1.findViewById(R.id.machine_id)).getText().toString());
        assertEquals("ACME", ((TextView) page1.findViewById(R.id.company)).getText().toString());
        // One child per coupling, so 2 for this train.
        assertEquals(2, ((android.view.ViewGroup) activity.findViewById(R.id.couplings_container)).getChildCount());
        assertEquals("Bolts tightened", ((TextView) activity.findViewById(R.id.report_page_3)
                .findViewById(R.id.notes)).getText().toString());
        // The page shown is the pages drawn at their own size, not an empty 1 x 1 picture
        String html = shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        // The WebView gets HTML with a base64 data URL; the regex keeps the text between "base64,"
        // and the next single quote, which is decoded as a PNG.
        byte[] png = android.util.Base64.decode(html.replaceAll("(?s).*base64,([^']*)'.*", "$1"), android.util.Base64.DEFAULT);
        Bitmap shown = android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length);
        // Same width as the laid-out first page, and taller than that page, so the picture holds
        // more than page 1.
        assertEquals(page1.getWidth(), shown.getWidth());
        assertTrue(shown.getHeight() > page1.getHeight());
    }

    @Test
    public void metricReportOpenedInImperialShowsItsValuesInMm() {
        MachineTrain machine = MachineTrain.newTrain(2);
        machine.getCouplings().get(0).setTargetVerticalOffset(0.0003); // 0.30 mm
        // Values are stored in metres: the tolerance 0.0001 shows as "0.10" in mm, as the target
        // 0.0003 shows as "0.30".
        machine.getCouplings().get(0).setToleranceOffset(0.0001);
        // A gap report: the angle rows show the gap over the coupling diameter
        machine.getCouplings().get(0).setDiameter(0.1);
        // The vertical ratio 0.001 is what the V gap row's as-found cell is expected to show,
        // converted with the 0.1 diameter set above.
        ResultPaperObjects found = new ResultPaperObjects();
        found.setVerticalRatio(0.001);
        ResultPapersValues.AsFound.add(found);
        long id = saveReport("Fan 3", machine);
        // The gap flag is set on the stored row through the provider after insert, not on the
        // TrainReport object.
        ContentValues gap = new ContentValues();
        gap.put("usegap", 1);
        app.getContentResolver().update(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, id), gap, null, null);
        // Switching the app to imperial only after saving shows that the report's own metric unit
        // decides the labels: the titles still say mm.
        ValueFormatter.setUnit(app, ValueFormatter.DisplayUnit.IMPERIAL_MILS);
        ReportActivity activity = openReport(id);
        View table = ((android.view.ViewGroup) activity.findViewById(R.id.couplings_container)).getChildAt(0);
        View row = table.findViewById(R.id.v_offset);
        assertEquals("Vertical offset (mm)", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("0.30", ((TextView) row.findViewById(R.id.target_values)).getText().toString());
        assertEquals("0.10", ((TextView) row.findViewById(R.id.tolerances)).getText().toString());
        View gapRow = table.findViewById(R.id.v_angle);
        assertEquals("V-" + app.getString(R.string.SettingsGapKey) + " (mm)", ((TextView) gapRow.findViewById(R.id.title)).getText().toString());
        // The expected text comes from the same formatter with METRIC, so the check is on the unit
        // chosen and not on a rounding rule.
        assertEquals(ValueFormatter.getInstance(app).fromGapValue(0.001, 0.1, false, ValueFormatter.DisplayUnit.METRIC),
                ((TextView) ((android.view.ViewGroup) gapRow.findViewById(R.id.as_found)).getChildAt(0)).getText().toString());
    }

    @Test
    public void deleteAsksThenSoftDeletesTheReport() {
        long id = saveReport("Fan 3", 2);
        ReportActivity activity = openReport(id);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.delete_report));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog only asks: the row is still counted once until the positive button is
        // clicked.
        assertEquals(1, count(id));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // count goes through the provider's query, so 0 means the report no longer shows up there;
        // the screen then finishes.
        assertEquals(0, count(id));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signatureDrawnComesBackAsBitmap() {
        // No report is saved in this test, so the id 5 only has to reach the signature screen.
        Intent intent = new Intent(app, EditSignatureActivity.class).putExtra("EXTRA_REPORT_ID", 5L);
        EditSignatureActivity activity = Robolectric.buildActivity(EditSignatureActivity.class, intent).setup().get();
        SignatureView pad = activity.findViewById(R.id.signature);
        // Laying the pad out at 300 x 100 gives it a size to draw in; the returned bitmap's width
        // of 300 follows from it.
        pad.layout(0, 0, 300, 100);
        long t = SystemClock.uptimeMillis();
        // One stroke from (10,10) to (200,80): down, move and up, each event timed later than the
        // one before.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 80, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 80, 0));
        activity.findViewById(R.id.done_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap sig = EditSignatureActivity.getBitmap(shadowOf(activity).getResultIntent());
        assertNotNull(sig);
        assertEquals(300, sig.getWidth());
        // Done without signing: no signature
        activity = Robolectric.buildActivity(EditSignatureActivity.class, intent).setup().get();
        activity.findViewById(R.id.done_button).performClick();
        assertNull(EditSignatureActivity.getBitmap(shadowOf(activity).getResultIntent()));
    }

    @Test
    public void editSavesDataNotesSignatureAndExtraPhoto() throws Exception {
        long id = saveReport("Fan 3", 2);
        // Granted before setup so the activity starts with both permissions already held.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        Intent intent = new Intent(app, EditReportActivity.class).putExtra("EXTRA_REPORT_ID", id);
        EditReportActivity activity = Robolectric.buildActivity(EditReportActivity.class, intent).setup().get();
        settle();
        // The edit form is a fragment found by tag; its child fragment manager holds the signature
        // card used below.
        androidx.fragment.app.Fragment editor = activity.getSupportFragmentManager().findFragmentByTag("CommonEditReportFragment");
        assertEquals("Check Fan 3", ((EditText) activity.findViewById(R.id.report_name_input)).getText().toString());
        ((EditText) activity.findViewById(R.id.report_name_input)).setText("Hot check");
        ((EditText) activity.findViewById(R.id.notes)).setText("Shims added");

        // Sign: the signature card opens the pad, which answers with the PNG
        editor.getChildFragmentManager().findFragmentByTag("SignatureCard").getView().performClick();
        Intent pad = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditSignatureActivity.class.getName(), pad.getComponent().getClassName());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The pad's answer is faked: a 40 x 20 PNG under the "sig" extra, delivered as RESULT_OK
        // for the intent the card started.
        shadowOf(activity).receiveResult(pad, Activity.RESULT_OK, new Intent().putExtra("sig", png.toByteArray()));

        // Extra photo 1: the chooser offers the camera, which writes its picture to the given file
        activity.findViewById(R.id.photos_grid).findViewById(R.id.select_photo_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser's first initial intent is the camera; its EXTRA_OUTPUT URI names the file
        // the activity expects the picture in.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        File shot = new File(((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // No camera runs here, so the test writes a 60 x 40 JPEG to that path itself, creating its
        // folder first.
        shot.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The chooser result has no data intent, as when a camera has saved its picture to
        // EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        settle();

        activity.findViewById(R.id.done_button).performClick();
        settle();
        assertTrue(activity.isFinishing());
        // The result intent tells the caller that the report was signed.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("REPORT_WAS_SIGNED", false));
        Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, id),
                MachineTrainDetailsContract.ALL_COLUMNS, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Hot check", c.getString(c.getColumnIndex("name")));
        assertEquals("Shims added", c.getString(c.getColumnIndex("notes")));
        // Signing stores both a date and a file path for the signature image, and that file has to
        // exist.
        assertFalse(c.isNull(c.getColumnIndex("signaturedate")));
        assertTrue(new File(c.getString(c.getColumnIndex("signaturedata"))).exists());
        c.close();
        Cursor photos = app.getContentResolver().query(ReportsProvider.PHOTOS_URI, null, "reportId = ?", new String[]{"" + id}, null);
        // Only the one camera photo is linked to the report.
        assertEquals(1, photos.getCount());
        photos.close();
    }

    @Test
    public void releaseInsideTheReportKeepsTheEditorOpenOutsideItIsDone() {
        Intent intent = new Intent(app, EditReportActivity.class).putExtra("EXTRA_REPORT_ID", saveReport("Fan 3", 2));
        EditReportActivity activity = Robolectric.buildActivity(EditReportActivity.class, intent).setup().get();
        settle();
        // The container's laid-out size marks the report's bounds for the two touches.
        View report = activity.findViewById(R.id.edit_report_container);
        long t = SystemClock.uptimeMillis();
        // A release at the container's centre is inside, so the editor stays open; the one at
        // width + 10 is outside, and the activity finishes.
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, report.getWidth() / 2f, report.getHeight() / 2f, 0));
        assertFalse(activity.isFinishing());
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, report.getWidth() + 10, report.getHeight() / 2f, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void signedReportAsksBeforeEditingAndSigningEndsTheMeasurement() {
        long id = saveReport("Fan 3", 2);
        // Marks the report signed by writing both signature columns directly through the provider.
        ContentValues signed = new ContentValues();
        signed.put("signaturedata", "/tmp/sig.png");
        signed.put("signaturedate", 1700000000000L);
        app.getContentResolver().update(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, id), signed, null, null);
        ReportActivity activity = openReport(id);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.edit_report));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // While the dialog is open, no activity has been started yet.
        assertNull(shadowOf(activity).getNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Only after confirming does the editor start, and the stored signature date is cleared by
        // then.
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditReportActivity.class.getName(), edit.getComponent().getClassName());
        Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, id),
                MachineTrainDetailsContract.ALL_COLUMNS, null, null, null);
        assertTrue(c.moveToFirst());
        assertTrue(c.isNull(c.getColumnIndex("signaturedate")));
        c.close();

        // The report is the ongoing measurement; the editor comes back signed
        TrainReport ongoing = new TrainReport(new Company("ACME", "Alice", null), MachineTrain.newTrain(2));
        // Giving the measurement the report's id makes the report the ongoing measurement.
        ongoing.setId(id);
        TksaApplication tksa = (TksaApplication) app;
        tksa.setMeasurement(ongoing);
        // A RESULT_OK carrying REPORT_WAS_SIGNED true makes ReportActivity end the ongoing
        // measurement, so getOngoingMeasurement then returns null.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("REPORT_WAS_SIGNED", true));
        assertNull(tksa.getOngoingMeasurement());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = ShadowPdfDocument.class)
    public void shareRendersThePagesIntoAPdfThroughTheFileProvider() throws Exception {
        long id = saveReport("Fan 3", 2);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ReportActivity activity = openReport(id);
        // The PDF is written by an AsyncTask: run it in place
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share_report));
        shadowOf(getMainLooper()).idle();

        // The share intent sends the PDF as a content URI from the app's file provider authority.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        android.net.Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.soltador.train.provider", uri.getAuthority());
        File pdf = null;
        // The file is searched for under tksa11 in external storage, for up to 100 rounds, until a
        // non-empty file appears; the first listed file is taken.
        for (int i = 0; i < 100 && (pdf == null || pdf.length() == 0); i++) {
            pause(50);
            shadowOf(getMainLooper()).idle();
            File[] files = new File(android.os.Environment.getExternalStorageDirectory(), "tksa11").listFiles();
            pdf = files != null && files.length > 0 ? files[0] : null;
        }
        assertNotNull(pdf);
        // The URI path ends with the file name, with spaces written either as %20 or as they are.
        assertTrue(uri.getPath().endsWith(pdf.getName().replace(" ", "%20")) || uri.getPath().endsWith(pdf.getName()));
        byte[] head = new byte[5];
        try (java.io.FileInputStream in = new java.io.FileInputStream(pdf)) {
            assertEquals(5, in.read(head));
        }
        // The first five bytes of any PDF file are the "%PDF-" header.
        assertEquals("%PDF-", new String(head, "US-ASCII"));
        // When the system property report.pdf.copy names a path, the PDF is copied there; without
        // it nothing is copied.
        String keep = System.getProperty("report.pdf.copy");
        if (keep != null) {
            java.nio.file.Files.copy(pdf.toPath(), new File(keep).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Test
    public void shareWaitsForThePdfBeforeSendingIt() {
        ReportActivity activity = openReport(saveReport("Fan 3", 2));
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The PDF task is held back: nothing may be sent before it has written the file
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(task -> { });
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share_report));
        shadowOf(getMainLooper()).idle();
        // No send intent may be started while the file has not been written.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Runs the main looper 20 times with a pause between rounds; unlike openReport it has no
     * condition to stop early and always takes every round.
     */
    private static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(getMainLooper()).idle();
            pause(20);
        }
    }

    /**
     * Counts the provider's rows with this _id using the minimal columns, and closes the cursor
     * before returning the count.
     */
    private int count(long id) {
        Cursor c = app.getContentResolver().query(ReportsProvider.REPORTS_URI, MachineTrainDetailsContract.MINIMAL_COLUMNS,
                "_id = ?", new String[]{"" + id}, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
