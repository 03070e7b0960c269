/*
 * UI tests for MachineInfoActivity during an ongoing measurement held by MachineTrainApplication.
 * setUp resets the singleton ValueFormatter, selects metric units, installs a fresh TrainReport as
 * the ongoing measurement and grants camera and storage permissions. Each test opens the screen
 * through open(), which uses the same static starter that callers use. It then drives the screen
 * with clicks, typed text and activity results injected through the shadow, and checks the machine
 * held by the application or the rows read back with TestSupport helpers. Done (fragment_up) saves
 * that shared machine. Steps that load machines later are waited for with waitFor before any
 * assertion.
 */
package com.soltador.train.setup;

import static android.os.Looper.getMainLooper;
import static com.soltador.testsupport.TestSupport.barcode;
import static com.soltador.testsupport.TestSupport.countMachines;
import static com.soltador.testsupport.TestSupport.readMachine;
import static com.soltador.testsupport.TestSupport.resetValueFormatterAndResults;
import static com.soltador.testsupport.TestSupport.saveMachine;
import static com.soltador.testsupport.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.soltador.GlobalValues;
import com.soltador.activity.EditComponentNamesActivity;
import com.soltador.activity.SelectCouplingsActivity;
import com.soltador.common.activity.BarcodeReaderActivity;
import com.soltador.common.activity.CommonMachineInfoActivity;
import com.soltador.common.activity.EditTolerancesActivity;
import com.soltador.common.view.SKFEditText;
import com.soltador.common.view.cards.MachineIdCard;
import com.soltador.train.MachineInfoActivity;
import com.soltador.train.MachineTrainApplication;
import com.soltador.train.R;
import com.soltador.train.objects.MachineCoupling;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.objects.TrainReport;
import com.soltador.utilities.ValueFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;

/**
 * The machine information screen as MeasureActivity opens it during a measurement: the cards of
 * the current train, its editors, the photo, the QR tag, picking a library machine and Done.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MachineInfoScreenTest {

    /**
     * This is the application whose getMachine and getOngoingMeasurement the screen edits. Every
     * assertion about the train reads it from here.
     */
    private MachineTrainApplication mApp;

    @Before
    public void setUp() {
        // The cast only succeeds when Robolectric runs with MachineTrainApplication as the
        // application.
        mApp = (MachineTrainApplication) RuntimeEnvironment.getApplication();
        // The formatter is a singleton: one left by an earlier test reads that test's preferences
        resetValueFormatterAndResults();
        // Metric input is in millimetres: the 480 typed below is stored as 0.48 m.
        ValueFormatter.setUnit(mApp, ValueFormatter.DisplayUnit.METRIC);
        // An ongoing measurement with a new train of three machines, as MeasureActivity leaves it
        mApp.setMeasurement(new TrainReport());
        // With these granted, the photo and scan actions start straight away. The QR test denies
        // the camera again to cover the permission path.
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** J5, J8: the cards show the train; typed values go into it; Done inserts, then updates it. */
    @Test
    public void cardsEditTheTrainAndDoneSavesIt() {
        MachineInfoActivity activity = open();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("MachineInfoFragment");
        // Each card is a child fragment of MachineInfoFragment, found by its tag. A missing card
        // fails with the tag as the message.
        for (String card : new String[]{"MachineIdCard", "MachineTrainSetupCard", "MachineTrainDistancesCard",
                "MachineTrainGapCard", "PhotoCard", "MachineTrainToleranceCard", "VerticalAdjustmentCard",
                "TargetValuesCard", "ReportInformationCard"}) {
            assertNotNull(card, fragment.getChildFragmentManager().findFragmentByTag(card));
        }
        // The count shown is couplings plus one: 2 couplings give "3 machines".
        assertEquals("3 machines", text(activity, R.id.elements_value));

        typeMachineId(activity, "Pump 7");
        // machine 2's feet distance (F1 to F2); a negative distance is refused as it is typed
        View distancesCard = fragment.getChildFragmentManager().findFragmentByTag("MachineTrainDistancesCard").getView();
        // Child 2 of the distances container holds the F1-to-F2 field that the assertion below
        // reads as component index 1.
        SKFEditText feet = (SKFEditText) ((ViewGroup) distancesCard.findViewById(R.id.container)).getChildAt(2)
                .findViewById(R.id.distance_f1_f2);
        feet.setText("-120");
        // The negative value is refused while it is typed, so the field is left empty instead of
        // holding "-120".
        assertEquals("", feet.getText().toString());
        feet.setText("480");
        // The IME done action commits the typed distance to the train.
        feet.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // live chocks, report name and soft-foot check
        activity.findViewById(R.id.chocks_row).performClick();
        EditText reportName = activity.findViewById(R.id.report_name);
        // The name is focused, set and then unfocused, so it is committed when focus leaves the
        // field.
        reportName.requestFocus();
        reportName.setText("Line 4");
        reportName.clearFocus();
        activity.findViewById(R.id.softfoot_check_row).performClick();

        MachineTrain train = (MachineTrain) mApp.getMachine();
        assertEquals("Pump 7", train.getMachineId());
        // 480 mm typed becomes 480 / 1000 = 0.48 m in the model.
        assertEquals(0.48, train.getComponents().get(1).getLengthF1ToF2(), 1e-9); // stored in metres
        assertTrue(train.usesChocks());
        assertTrue(train.isSoftFootCheckPerformed());
        assertEquals("Line 4", mApp.getOngoingMeasurement().getName());

        // Done returns RESULT_OK. The extras report that distances and live chocks changed, and
        // the train is written to the database under its uuid.
        activity.findViewById(R.id.fragment_up).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(CommonMachineInfoActivity.getUpdatedDistances(shadow.getResultIntent().getExtras()));
        assertTrue(CommonMachineInfoActivity.getUpdatedLiveChocks(shadow.getResultIntent().getExtras()));
        MachineTrain saved = readMachine(mApp.getContentResolver(), train.getMachineUuid());
        assertEquals("Pump 7", saved.getMachineId());
        // The saved row keeps the two couplings of the new train.
        assertEquals(2, saved.getCouplings().size());
        assertEquals(0.48, saved.getComponents().get(1).getLengthF1ToF2(), 1e-9);

        // Opened again, the screen loads the saved row; Done now updates it
        activity = open();
        typeMachineId(activity, "Pump 8");
        activity.findViewById(R.id.fragment_up).performClick();
        // Still exactly one machine row after the second Done: the saved train is updated, not
        // inserted again.
        assertEquals(1, countMachines(mApp.getContentResolver()));
        assertEquals("Pump 8", readMachine(mApp.getContentResolver(), train.getMachineUuid()).getMachineId());
    }

    /** An empty machine id is not an error: Done saves the train under a generated id. */
    @Test
    public void doneWithoutAnIdSavesTheTrainAsID0() {
        MachineInfoActivity activity = open();
        // No id is typed. Done still succeeds, and the row is stored with the id "ID0".
        activity.findViewById(R.id.fragment_up).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("ID0", readMachine(mApp.getContentResolver(), mApp.getMachine().getMachineUuid()).getMachineId());
    }

    /** J6, J7: the number of machines and their names come back from their editors. */
    @Test
    public void couplingsAndNamesComeBackFromTheirEditors() {
        MachineInfoActivity activity = open();
        // The machines row starts SelectCouplingsActivity with the current coupling count of 2.
        activity.findViewById(R.id.elements_row).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SelectCouplingsActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(2, request.intent.getIntExtra(SelectCouplingsActivity.KEY_COUPLINGS, -1));
        // A result of 4 couplings resizes the train, so the label becomes 4 + 1 = "5 machines".
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(SelectCouplingsActivity.KEY_COUPLINGS, 4));
        // Runs pending main-looper work, so the result has been applied before the train is read.
        shadowOf(getMainLooper()).idle();
        MachineTrain train = (MachineTrain) mApp.getMachine();
        assertEquals(4, train.getCouplings().size());
        assertEquals("5 machines", text(activity, R.id.elements_value));

        activity.findViewById(R.id.names_row).performClick();
        request = shadowOf(activity).getNextStartedActivityForResult();
        // The names editor receives one name per machine: five for four couplings.
        assertEquals(5, request.intent.getStringArrayExtra(EditComponentNamesActivity.KEY_COMPONENT_NAMES).length);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(
                EditComponentNamesActivity.KEY_COMPONENT_NAMES, new String[]{"Motor", "Gear", "Pump", "Fan", "Roll"}));
        // The names are applied by position, so index 3 gets the fourth name, "Fan".
        assertEquals("Fan", train.getComponents().get(3).getName());
        // The names are also saved as a string set in the default preferences. All five distinct
        // names must be there.
        Set<String> names = PreferenceManager.getDefaultSharedPreferences(mApp).getStringSet("element_names", null);
        assertTrue(names.contains("Roll") && names.size() == 5);
    }

    /** A longer train ends like a new one: no length from the last machine's second foot on. */
    @Test
    public void aLongerTrainsLastMachineHasNoLengthPastItsFeet() {
        // No screen is opened here: the train length is changed directly on the application.
        MachineTrain train = (MachineTrain) mApp.getMachine();
        // Asking for 4 couplings gives 5 components, always one more than the couplings.
        mApp.editMachineTrainLength(4);
        assertEquals(5, train.getComponents().size());
        // The machine before the last keeps 0.1 from its second foot to the coupling, while the
        // new last machine has 0.
        assertEquals(0.1, train.getComponents().get(3).getLengthF2ToC(), 1e-9);
        assertEquals(0, train.getComponents().get(4).getLengthF2ToC(), 1e-9);
    }

    /** J32: a coupling's row opens the tolerances; the level picked there is set on that coupling. */
    @Test
    public void toleranceLevelPickedForACouplingIsSetOnIt() {
        MachineInfoActivity activity = open();
        // The table's row 0 is a header, so child 2 is the row for coupling B, the coupling at
        // index 1.
        ViewGroup table = activity.findViewById(R.id.table);
        table.getChildAt(2).performClick(); // coupling B (row 0 is the header)
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EditTolerancesActivity.class.getName(), request.intent.getComponent().getClassName());

        // The real tolerances screen is built from the request intent, so its own result intent
        // can be passed back below.
        Activity tolerances = Robolectric.buildActivity(EditTolerancesActivity.class, request.intent).setup().get();
        shadowOf(getMainLooper()).idle();
        ListView list = tolerances.findViewById(R.id.tolerances_list);
        // Picks the list item at position 2.
        list.performItemClick(list.getChildAt(2), 2, 2);
        tolerances.findViewById(R.id.done_button).performClick();

        // The tolerances result is delivered to the same request, which applies the picked level
        // to coupling B only.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(tolerances).getResultIntent());
        MachineCoupling couplingB = ((MachineTrain) mApp.getMachine()).getCouplings().get(1);
        assertEquals("2000-3000", couplingB.getToleranceRpm());
        assertEquals(0.0007, couplingB.getToleranceAngle(), 1e-12);
        assertEquals(0.00007, couplingB.getToleranceOffset(), 1e-12);
        // The picked position 2 is also saved under the "rpm1" preference.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(mApp).getInt("rpm1", -1));
    }

    /** J9: the chooser offers gallery and camera; the camera's picture is stored and shown. */
    @Test
    public void photoFromTheCameraIsStoredAndShown() throws Exception {
        MachineInfoActivity activity = open();
        // The photo button opens a chooser, and its first extra initial intent is the camera
        // capture.
        activity.findViewById(R.id.select_photo_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        Intent[] initial = (Intent[]) request.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, initial[0].getAction());

        // The camera writes its picture to the file it was given
        GlobalValues.output.getParentFile().mkdirs();
        Bitmap picture = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3AA655);
        try (FileOutputStream out = new FileOutputStream(GlobalValues.output)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result intent is empty, so the screen has to take the picture from the output file.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());

        // The picture is copied to a path under the app's files directory. The screen then shows
        // the delete button and hides the select button.
        String stored = mApp.getMachine().getPhotoData();
        assertTrue(new File(stored).exists());
        assertTrue(stored.startsWith(mApp.getFilesDir().getPath()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.delete_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.select_photo_button).getVisibility());
    }

    /** J11: a library machine picked by its id in the drop-down replaces the current train. */
    @Test
    public void machinePickedFromTheDropDownIsLoaded() {
        // A library machine with 3 couplings and no tag, whose uuid the selection is checked
        // against.
        String uuid = saveMachine(mApp.getContentResolver(), "Fan 3", 3, null);
        MachineInfoActivity activity = open();
        MachineIdCard card = (MachineIdCard) activity.getSupportFragmentManager().findFragmentByTag("MachineInfoFragment")
                .getChildFragmentManager().findFragmentByTag("MachineIdCard");
        // The library is loaded later, so the test waits until the card has counted the one saved
        // machine.
        waitFor(() -> card.getNumberOfMachinesInLibrary() == 1);

        EditText id = activity.findViewById(R.id.machine_id_text);
        // An ACTION_UP near the right edge of the id field opens the drop-down of library
        // machines.
        id.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, id.getWidth() - 1, 5, 0));
        shadowOf(getMainLooper()).idle();
        // The drop-down is the latest popup window, and findList digs its ListView out of the
        // content.
        PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
        ListView machines = findList(popup.getContentView());
        machines.performItemClick(machines.getChildAt(0), 0, 0);

        // Loading the picked machine finishes later, so the test waits until its uuid is in the
        // application.
        waitFor(() -> uuid.equals(mApp.getMachine().getMachineUuid()));
        assertEquals("Fan 3", mApp.getMachine().getMachineId());
        assertEquals(3, ((MachineTrain) mApp.getMachine()).getCouplings().size());
        // The loaded machine's 3 couplings give "4 machines".
        assertEquals("4 machines", text(activity, R.id.elements_value));
    }

    /** Distances and coupling diameters in inches: three digits and a decimal can be typed. */
    @Test
    public void imperialDistancesAndDiametersAreInInches() {
        // The unit is set before open, so the screen builds its fields for inches.
        ValueFormatter.setUnit(mApp, ValueFormatter.DisplayUnit.IMPERIAL_MILS);
        MachineInfoActivity activity = open();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("MachineInfoFragment");
        View distancesCard = fragment.getChildFragmentManager().findFragmentByTag("MachineTrainDistancesCard").getView();
        SKFEditText feet = (SKFEditText) ((ViewGroup) distancesCard.findViewById(R.id.container)).getChildAt(2)
                .findViewById(R.id.distance_f1_f2);
        feet.setText("");
        for (String key : new String[]{"1", "2", "0", ".", "5", ".", "5"}) {
            // Each append passes through the field's input filter on its own: "120.5.5" is cut
            // down to "120.5".
            feet.getText().append(key); // keystroke by keystroke; a second point or decimal is refused
        }
        assertEquals("120.5", feet.getText().toString());
        feet.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // 120.5 in × 0.0254 m/in = 3.0607 m.
        assertEquals(3.0607, ((MachineTrain) mApp.getMachine()).getComponents().get(1).getLengthF1ToF2(), 1e-4); // 120.5 inch in metres
        // After commit the field is reformatted with two decimals.
        assertEquals("120.50", feet.getText().toString());

        View gapCard = fragment.getChildFragmentManager().findFragmentByTag("MachineTrainGapCard").getView();
        assertEquals("inch", ((TextView) gapCard.findViewById(R.id.unit)).getText().toString());
    }

    /** J10: with the camera not yet granted, the toolbar scan and the tag row go on as asked once it is. */
    @Test
    public void qrActionsGoOnAsAskedOnceTheCameraIsGranted() {
        // A saved machine with tag TAG-7, and the camera denied, so each QR action must first
        // request the permission.
        String uuid = saveMachine(mApp.getContentResolver(), "Pump 7", 2, "TAG-7");
        shadowOf(mApp).denyPermissions(Manifest.permission.CAMERA);
        MachineInfoActivity activity = open();

        // The toolbar scan finds the machine by its tag
        activity.findViewById(R.id.fragment_next).performClick();
        grantCamera(activity);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // A scan result carrying TAG-7 loads the machine that holds that tag.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, barcode("TAG-7"));
        waitFor(() -> uuid.equals(mApp.getMachine().getMachineUuid()));

        // The tag row of a machine with a tag asks before removing it
        shadowOf(mApp).denyPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.qr_code_row).performClick();
        grantCamera(activity);
        // Once granted, the tag row of a tagged machine starts no scan. It shows a confirmation
        // dialog instead.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(readMachine(mApp.getContentResolver(), uuid).getRawTag());
    }

    /** J10: a scanned tag loads its machine; a new tag is assigned; a tag is removed. */
    @Test
    public void qrTagsLoadAssignAndRemove() {
        String uuid = saveMachine(mApp.getContentResolver(), "Press 2", 2, "TAG-9");
        MachineInfoActivity activity = open();

        // Scan from the toolbar: the machine with that tag is loaded
        activity.findViewById(R.id.fragment_next).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BarcodeReaderActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, barcode("TAG-9"));
        waitFor(() -> uuid.equals(mApp.getMachine().getMachineUuid()));
        // The row label follows whether the loaded machine has a tag.
        assertEquals("Remove QR tag", text(activity, R.id.qr_code_select));

        // Remove it after confirming
        activity.findViewById(R.id.qr_code_row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The confirmed removal clears the tag in the stored row as well as in the label.
        assertNull(readMachine(mApp.getContentResolver(), uuid).getRawTag());
        assertEquals("Add QR tag", text(activity, R.id.qr_code_select));

        // Assign a new tag; one that another machine uses is refused
        saveMachine(mApp.getContentResolver(), "Mill 1", 1, "TAG-USED");
        activity.findViewById(R.id.qr_code_row).performClick();
        ShadowActivity.IntentForResult add = shadowOf(activity).getNextStartedActivityForResult();
        // The same request is answered twice: first with the used tag, which leaves no tag, then
        // with a new one.
        shadowOf(activity).receiveResult(add.intent, Activity.RESULT_OK, barcode("TAG-USED"));
        assertNull(mApp.getMachine().getRawTag());
        shadowOf(activity).receiveResult(add.intent, Activity.RESULT_OK, barcode("TAG-NEW"));
        assertEquals("TAG-NEW", mApp.getMachine().getRawTag());
        assertEquals("Remove QR tag", text(activity, R.id.qr_code_select));
    }

    // --- helpers ---

    /** Opens the screen with the intent MachineInfoActivity.startActivityForResult builds. */
    private MachineInfoActivity open() {
        // A plain AppCompatActivity acts as the caller, so the intent that the static starter
        // builds can be captured from it.
        AppCompatActivity measure = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MachineInfoActivity.startActivityForResult(measure, null, 1, 0, false);
        Intent intent = shadowOf(measure).getNextStartedActivityForResult().intent;
        // The screen is built from exactly the captured intent.
        MachineInfoActivity activity = Robolectric.buildActivity(MachineInfoActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        // If the machine already has a uuid, the screen reloads that saved row later. The wait
        // ends once the couplings are back and the uuid still matches.
        if (mApp.getMachine().getMachineUuid() != null && !mApp.getMachine().getMachineUuid().isEmpty()) {
            String expected = mApp.getMachine().getMachineUuid();
            waitFor(() -> ((MachineTrain) mApp.getMachine()).getCouplings().size() > 0
                    && expected.equals(mApp.getMachine().getMachineUuid()));
        }
        return activity;
    }

    /** The user grants the camera the screen asked for. */
    private void grantCamera(Activity activity) {
        // The request code and permissions that the screen last asked for, which are handed back
        // below.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Consumes the activity started for the system permission dialog, so the next started
        // activity the test reads is the screen's own.
        shadowOf(activity).getNextStartedActivityForResult(); // the system's permission dialog
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        // Delivers the grant to the screen, which then goes on with the action that asked for it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Focus, text and loss of focus, then a looper idle, so the id is committed as it would be
     * from the keyboard.
     */
    private static void typeMachineId(Activity activity, String id) {
        EditText field = activity.findViewById(R.id.machine_id_text);
        field.requestFocus();
        field.setText(id);
        field.clearFocus();
        shadowOf(getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search that returns the first ListView found under the view, or null if there is
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
