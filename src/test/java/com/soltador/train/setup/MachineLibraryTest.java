/*
 * Drives the machine library screens under Robolectric against three machines and three reports
 * stored in setUp, then checks both the views and the stored rows after each user action. Each
 * test builds the activities it needs itself and passes results between them by answering the
 * started intent with receiveResult, so one screen's result becomes the next screen's input. Views
 * are read only after waitFor or an idle main looper, so work posted during setup or a click has
 * run first. The tablet tests use large landscape qualifiers, where details and reports open
 * inside the library activity instead of starting new ones.
 */
package com.soltador.train.setup;

import static android.os.Looper.getMainLooper;
import static com.soltador.testsupport.TestSupport.barcode;
import static com.soltador.testsupport.TestSupport.countMachines;
import static com.soltador.testsupport.TestSupport.readMachine;
import static com.soltador.testsupport.TestSupport.saveMachine;
import static com.soltador.testsupport.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.soltador.activity.MachineLibraryActivity;
import com.soltador.activity.MachineLibraryDetailsActivity;
import com.soltador.activity.ReportActivity;
import com.soltador.common.activity.BarcodeReaderActivity;
import com.soltador.common.activity.CommonMachineLibraryActivity;
import com.soltador.common.activity.EditTolerancesActivity;
import com.soltador.common.view.SKFEditText;
import com.soltador.objects.Company;
import com.soltador.testsupport.ShadowPdfDocument;
import com.soltador.train.GridActivity;
import com.soltador.train.MachineTrainApplication;
import com.soltador.train.R;
import com.soltador.train.objects.MachineCoupling;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.objects.MachineTrainID;
import com.soltador.train.objects.TrainReport;
import com.soltador.train.persistence.dao.MachineTrainDetailsDAO;
import com.soltador.train.persistence.helper.ReportDBHelper;
import com.soltador.utilities.ValueFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


/**
 * The machine library on a phone, opened from the grid's Library tile, on three saved machines
 * (two of them with reports).
 */
@RunWith(RobolectricTestRunner.class)
public class MachineLibraryTest {

    /**
     * The Robolectric application; its content resolver is what both the screens and the test
     * helpers read, so rows saved here are what the screens show.
     */
    private MachineTrainApplication mApp;
    /**
     * Uuids returned by saveMachine; tests compare intent extras and stored rows against these.
     */
    private String mPump7;
    private String mPump8;
    private String mFan3;

    @Before
    public void setUp() {
        mApp = (MachineTrainApplication) RuntimeEnvironment.getApplication();
        // Metric is set before any screen opens, so the 350 typed in
        // detailEditsAreWrittenToTheMachine is taken as millimetres and stored as 0.35.
        ValueFormatter.setUnit(mApp, ValueFormatter.DisplayUnit.METRIC);
        // Both permissions are granted up front so the camera and storage paths run without
        // prompts; removingAQrTagBesideTheListNeedsNoCamera withdraws the camera one again.
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only Pump 7 gets a tag, so TAG-7 is the one scan that finds a machine; Pump 8, saved
        // with 3, is later read back with 3 couplings and 4 components.
        mPump7 = saveMachine(mApp.getContentResolver(), "Pump 7", 2, "TAG-7");
        mPump8 = saveMachine(mApp.getContentResolver(), "Pump 8", 3, null);
        mFan3 = saveMachine(mApp.getContentResolver(), "Fan 3", 1, null);
        // Reports must come after the machines, since saveReport reads the machine back by uuid;
        // Pump 7 ends with two reports, Fan 3 with one, Pump 8 with none.
        saveReport(mPump7, "Pump 7 in May");
        saveReport(mPump7, "Pump 7 in June");
        saveReport(mFan3, "Fan 3 in May");
    }

    /** J12: the list shows the machines, the search filters them, a confirmed delete removes one. */
    @Test
    public void listSearchAndDelete() {
        Activity library = openLibrary();
        ListView list = library.findViewById(R.id.list);
        // The adapter count is polled rather than read once, so rows are only touched after all
        // three machines are in the list.
        waitFor(() -> list.getAdapter().getCount() == 3);
        // sorted by id; Pump 7 shows its two reports
        assertEquals("Fan 3", text(list.getChildAt(0), R.id.title));
        // Row order is Fan 3, Pump 7, Pump 8, so index 1 is Pump 7 with its two reports; the other
        // tests rely on the same indices.
        assertEquals("2 reports", text(list.getChildAt(1), R.id.reports));

        SearchView search = library.findViewById(R.id.search);
        // The filter ignores case: "pump" matches both Pump rows. Passing false only updates the
        // query without submitting it.
        search.setQuery("pump", false);
        waitFor(() -> list.getAdapter().getCount() == 2);
        search.setQuery("valve", false);
        waitFor(() -> list.getAdapter().getCount() == 0);
        // With no match the empty-state text becomes visible.
        assertEquals(View.VISIBLE, library.findViewById(R.id.no_machines_text).getVisibility());
        // Clearing the query restores all three rows before the delete, so index 2 is Pump 8
        // again.
        search.setQuery("", false);
        waitFor(() -> list.getAdapter().getCount() == 3);

        // swiped open, the row's delete button asks first
        list.getChildAt(2).findViewById(R.id.delete).performClick(); // Pump 8
        // The delete opens a platform AlertDialog, not the appcompat type the other dialogs are
        // cast to; nothing is removed until its positive button is pressed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Checks the machine is gone from storage, not only from the adapter.
        assertEquals(2, countMachines(mApp.getContentResolver()));
    }

    /** J13: a scanned tag opens its machine, or says that no machine has it. */
    @Test
    public void findMachineByQrTag() {
        Activity library = openLibrary();
        library.findViewById(R.id.qr_scan).performClick();
        // The scan must be started for a result; the test plays the barcode reader by answering
        // that same intent.
        ShadowActivity.IntentForResult scan = shadowOf(library).getNextStartedActivityForResult();
        assertEquals(BarcodeReaderActivity.class.getName(), scan.intent.getComponent().getClassName());

        // barcode builds the reader's result intent; a known tag makes the library start the
        // details screen with that machine's uuid.
        shadowOf(library).receiveResult(scan.intent, Activity.RESULT_OK, barcode("TAG-7"));
        Intent details = shadowOf(library).getNextStartedActivityForResult().intent;
        assertEquals(MachineLibraryDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(mPump7, details.getStringExtra("ARG_MACHINE_UUID"));

        // The same request is answered again with an unknown tag; the reply is a dialog, so the
        // looper is idled before reading it.
        shadowOf(library).receiveResult(scan.intent, Activity.RESULT_OK, barcode("TAG-UNKNOWN"));
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title is read from appcompat's alertTitle view and compared with the string
        // resource, so the check follows whatever text that resource holds.
        assertEquals(mApp.getString(R.string.MachineLibraryNoMachineFoundKey),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    /** J14: each edit on a machine's details is written to its rows. */
    @Test
    public void detailEditsAreWrittenToTheMachine() {
        // Pump 8 has no tag, so the QR steps below start from an untagged machine.
        FragmentActivity details = openDetails(mPump8);
        // name
        EditText id = details.findViewById(R.id.machine_id_text);
        // The name is written when the field loses focus: focus is taken before the change and
        // cleared after it, and the row is read straight afterwards.
        id.requestFocus();
        id.setText("Pump 8B");
        id.clearFocus();
        assertEquals("Pump 8B", readMachine(mApp.getContentResolver(), mPump8).getMachineId());
        // machine 1's feet distance
        View distances = details.getSupportFragmentManager().findFragmentByTag("CommonMachineDetailsFragment")
                .getChildFragmentManager().findFragmentByTag("MachineTrainDistancesCard").getView();
        // Machine 1's row sits in the distances card nested in the details fragment's child
        // fragments; both fragments are found by tag.
        SKFEditText feet = ((ViewGroup) distances.findViewById(R.id.container)).getChildAt(0).findViewById(R.id.distance_f1_f2);
        feet.setText("350");
        // IME_ACTION_DONE commits the value: 350 mm in metric becomes 0.35 m in the stored first
        // component.
        feet.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(0.35, readMachine(mApp.getContentResolver(), mPump8).getComponents().get(0).getLengthF1ToF2(), 1e-9);

        // coupling C's tolerance, through EditTolerancesActivity
        ((ViewGroup) details.findViewById(R.id.table)).getChildAt(3).performClick();
        // The click on the table's fourth row must start EditTolerancesActivity for a result.
        ShadowActivity.IntentForResult request = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(EditTolerancesActivity.class.getName(), request.intent.getComponent().getClassName());
        // Built from the request intent so the tolerance screen sees the extras the details screen
        // sent.
        Activity tolerances = Robolectric.buildActivity(EditTolerancesActivity.class, request.intent).setup().get();
        shadowOf(getMainLooper()).idle();
        ListView levels = tolerances.findViewById(R.id.tolerances_list);
        // Picks level 4; the checks below expect its rpm range 4000-5000 and angle limit 0.0005.
        levels.performItemClick(levels.getChildAt(4), 4, 4);
        tolerances.findViewById(R.id.done_button).performClick();
        // The tolerance screen's own result intent is handed to the details screen, which writes
        // it to the third coupling.
        shadowOf(details).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(tolerances).getResultIntent());
        MachineCoupling couplingC = readMachine(mApp.getContentResolver(), mPump8).getCouplings().get(2);
        assertEquals("4000-5000", couplingC.getToleranceRpm());
        assertEquals(0.0005, couplingC.getToleranceAngle(), 1e-12);

        // photo from the camera
        details.findViewById(R.id.select_photo_button).performClick();
        // The photo button starts a chooser; a reply with a bitmap in the data extra is the
        // camera's thumbnail form.
        request = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        shadowOf(details).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)));
        // The bitmap is saved as a file, and the stored photo value is a path under the app's
        // files directory.
        assertTrue(readMachine(mApp.getContentResolver(), mPump8).getPhotoData().startsWith(mApp.getFilesDir().getPath()));

        // QR tag added, then (opened again) removed
        details.findViewById(R.id.qr_code_row).performClick();
        // The same request is answered twice: first with Pump 7's tag, which is in use and leaves
        // Pump 8 untagged, then with a free tag, which is stored.
        request = shadowOf(details).getNextStartedActivityForResult();
        shadowOf(details).receiveResult(request.intent, Activity.RESULT_OK, barcode("TAG-7")); // in use
        assertNull(readMachine(mApp.getContentResolver(), mPump8).getRawTag());
        shadowOf(details).receiveResult(request.intent, Activity.RESULT_OK, barcode("TAG-8"));
        assertEquals("TAG-8", readMachine(mApp.getContentResolver(), mPump8).getRawTag());
        // A fresh details screen is opened so the tag row is built from the stored tag; it now
        // offers removal.
        details = openDetails(mPump8);
        assertEquals("Remove QR tag", ((TextView) details.findViewById(R.id.qr_code_select)).getText().toString());
        // With a tag present the row asks for confirmation in a dialog instead of starting a scan.
        details.findViewById(R.id.qr_code_row).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog remove = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.RemoveQRCodeKey),
                ((TextView) remove.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(readMachine(mApp.getContentResolver(), mPump8).getRawTag());
    }

    /** J16: a machine's reports are listed; one opens in ReportActivity. */
    @Test
    public void machineReportsAreListedAndOpened() {
        Activity library = openLibrary();
        ListView machines = library.findViewById(R.id.list);
        waitFor(() -> machines.getAdapter().getCount() == 3);
        // On a phone the reports count of row 1 (Pump 7) opens the report list fragment inside the
        // library, found by tag below.
        machines.getChildAt(1).findViewById(R.id.reports).performClick(); // Pump 7
        shadowOf(getMainLooper()).idle();

        ListView shown = ((FragmentActivity) library).getSupportFragmentManager()
                .findFragmentByTag("CommonReportListFragment").getView().findViewById(R.id.list);
        // Waits for both of Pump 7's reports; their titles start with the names given to
        // saveReport.
        waitFor(() -> shown.getChildCount() == 2);
        assertTrue(text(shown.getChildAt(0), R.id.title).startsWith("Pump 7 in"));
        // The adapter id of the first row must come back as EXTRA_REPORT_ID on the ReportActivity
        // intent.
        long firstId = shown.getAdapter().getItemId(0);
        shown.performItemClick(shown.getChildAt(0), 0, firstId);
        Intent open = shadowOf(library).getNextStartedActivityForResult().intent;
        assertEquals(ReportActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(firstId, open.getLongExtra("EXTRA_REPORT_ID", -1));
    }

    /** J15: "Start new alignment" hands the whole train back to the grid, which starts measuring. */
    @Test
    public void startNewAlignmentFromTheDetails() {
        GridActivity grid = Robolectric.buildActivity(GridActivity.class).setup().get();
        // The flow starts at the grid so its handling of the final result can be checked;
        // onLibrarySelected must start the library for a result.
        grid.onLibrarySelected();
        ShadowActivity.IntentForResult libraryRequest = shadowOf(grid).getNextStartedActivityForResult();
        // Built from the grid's request so the library's result goes to the intent the grid is
        // waiting on.
        FragmentActivity library = Robolectric.buildActivity(MachineLibraryActivity.class, libraryRequest.intent)
                .setup().get();
        ListView list = library.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 3);
        // On a phone a title click starts the details activity for a result.
        list.getChildAt(2).findViewById(R.id.title).performClick(); // Pump 8
        ShadowActivity.IntentForResult detailsRequest = shadowOf(library).getNextStartedActivityForResult();

        // Cleared so the train read below can only have been set by the details screen's start
        // action.
        MachineTrainID.machineTrain = null;
        FragmentActivity details = Robolectric.buildActivity(MachineLibraryDetailsActivity.class,
                detailsRequest.intent).setup().get();
        // The start action finishes the details screen, which the test polls for.
        details.findViewById(R.id.right_action).performClick();
        waitFor(details::isFinishing);
        // A new MachineTrainID reads the shared static train, which must now be Pump 8 with all 3
        // couplings and 4 components.
        MachineTrain train = new MachineTrainID().getMachineTrain();
        assertEquals(mPump8, train.getMachineUuid());
        assertEquals(3, train.getCouplings().size());
        assertEquals(4, train.getComponents().size());

        // The details result is passed on; the library then finishes with its own result carrying
        // the selected train as a parcelable.
        shadowOf(library).receiveResult(detailsRequest.intent, Activity.RESULT_OK, shadowOf(details).getResultIntent());
        assertTrue(library.isFinishing());
        Intent back = shadowOf(library).getResultIntent();
        assertEquals(mPump8, ((MachineTrain) back.getParcelableExtra(
                CommonMachineLibraryActivity.EXTRA_SELECTED_MACHINE_FOR_MEASUREMENT)).getMachineUuid());
        // Fed back to the grid, which must start MeasureActivity; that class is named by string.
        shadowOf(grid).receiveResult(libraryRequest.intent, Activity.RESULT_OK, back);
        assertEquals("com.soltador.activity.MeasureActivity",
                shadowOf(grid).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** J12, J16 on a tablet: details and a report open beside the list; share goes through ReportHelper. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land", shadows = ShadowPdfDocument.class)
    public void splitPaneShowsDetailsAndReportBesideTheList() {
        FragmentActivity library = (FragmentActivity) openLibrary();
        ListView machines = library.findViewById(R.id.list);
        waitFor(() -> machines.getAdapter().getCount() == 3);
        // On this large landscape configuration the title click fills a details pane in the same
        // activity: the name field shows Pump 7 and no activity is started.
        machines.getChildAt(1).findViewById(R.id.title).performClick(); // Pump 7
        waitFor(() -> "Pump 7".equals(((TextView) library.findViewById(R.id.machine_id_text)).getText().toString()));
        assertNull(shadowOf(library).getNextStartedActivity());
        // The start action is shown in the pane as well.
        assertEquals(View.VISIBLE, library.findViewById(R.id.right_action).getVisibility());

        // The same row's reports tap opens the report list fragment beside the list.
        machines.getChildAt(1).findViewById(R.id.reports).performClick();
        shadowOf(getMainLooper()).idle();
        ListView reports = library.getSupportFragmentManager().findFragmentByTag("CommonReportListFragment")
                .getView().findViewById(R.id.list);
        waitFor(() -> reports.getChildCount() == 2);
        // The second report is opened; its fragment must be visible and have drawn pages into
        // report_view before sharing is tried.
        reports.performItemClick(reports.getChildAt(1), 1, reports.getAdapter().getItemId(1));
        waitFor(() -> library.getSupportFragmentManager().findFragmentByTag("CommonReportFragment") != null
                && library.getSupportFragmentManager().findFragmentByTag("CommonReportFragment").isVisible());
        ViewGroup pages = library.findViewById(R.id.report_view);
        waitFor(() -> pages.getChildCount() > 0);
        View share = library.findViewById(R.id.share_control);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        // Sharing finishes after the click, so the test polls for a started activity, then expects
        // an ACTION_SEND of a PDF.
        waitFor(() -> shadowOf(library).peekNextStartedActivity() != null);
        Intent sent = shadowOf(library).getNextStartedActivity();
        assertNotNull(sent);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("application/pdf", sent.getType());
    }

    /** J14 on a tablet: removing a QR tag without the camera permission asks for no camera. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void removingAQrTagBesideTheListNeedsNoCamera() {
        // The camera permission is withdrawn before the library opens; removing a tag must not ask
        // for it.
        shadowOf(mApp).denyPermissions(Manifest.permission.CAMERA);
        FragmentActivity library = (FragmentActivity) openLibrary();
        ListView machines = library.findViewById(R.id.list);
        waitFor(() -> machines.getAdapter().getCount() == 3);
        // Pump 7 is the tagged machine, so its tag row offers removal instead of a scan.
        machines.getChildAt(1).findViewById(R.id.title).performClick(); // Pump 7, tagged
        waitFor(() -> "Pump 7".equals(((TextView) library.findViewById(R.id.machine_id_text)).getText().toString()));

        library.findViewById(R.id.qr_code_row).performClick();
        shadowOf(getMainLooper()).idle();
        // Checked before the dialog is answered: the row click alone made no permission request.
        assertNull(shadowOf(library).getLastRequestedPermission());
        AlertDialog remove = (AlertDialog) ShadowDialog.getLatestDialog();
        remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Confirming clears the stored tag even though the camera permission is denied.
        assertNull(readMachine(mApp.getContentResolver(), mPump7).getRawTag());
    }

    // --- helpers ---

    private Activity openLibrary() {
        // setup runs create, start and resume; idling the main looper lets work posted during
        // setup run before callers look at views.
        Activity library = Robolectric.buildActivity(MachineLibraryActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return library;
    }

    /** Opens a machine's details as the phone list does (ARG_MACHINE_UUID and "type" extras). */
    private FragmentActivity openDetails(String uuid) {
        // The same two extras the phone list sends, so the screen loads the machine by uuid.
        Intent intent = new Intent(mApp, MachineLibraryDetailsActivity.class)
                .putExtra("ARG_MACHINE_UUID", uuid).putExtra("type", "MACHINE");
        FragmentActivity details = Robolectric.buildActivity(MachineLibraryDetailsActivity.class, intent).setup().get();
        // The screen counts as loaded once the scroll view is visible and the name field has text;
        // reading views earlier would see an empty form.
        waitFor(() -> details.findViewById(R.id.scroll_view).getVisibility() == View.VISIBLE
                && ((TextView) details.findViewById(R.id.machine_id_text)).getText().length() > 0);
        return details;
    }

    /**
     * Text of a TextView inside a list row; a missing id gives a NullPointerException and a
     * non-TextView a ClassCastException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A finished measurement's report of that machine, stored as MeasureActivity stores it. */
    private void saveReport(String uuid, String name) {
        // The machine is read back so the report is built on the stored train; saveMachine must
        // already have stored this uuid.
        MachineTrain machine = readMachine(mApp.getContentResolver(), uuid);
        TrainReport report = new TrainReport(new Company("ACME", "Alice"), machine);
        report.setName(name);
        // Both of Pump 7's reports get the current time, so their order in the list is not fixed;
        // the report test checks only the title prefix.
        report.setDate(new java.util.Date());
        report.setDisplayUnit(ValueFormatter.DisplayUnit.METRIC);
        // Stored through the same DAO and helper the app uses, so the library's report counts and
        // lists read these rows.
        new ReportDBHelper(new MachineTrainDetailsDAO(mApp)).insert(report);
    }
}
