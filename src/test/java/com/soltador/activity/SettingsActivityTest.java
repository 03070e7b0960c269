/*
 * Robolectric tests of the settings activity: each test seeds the default SharedPreferences,
 * starts the activity through open(), then acts on its views by typing, clicking rows, returning
 * activity results or picking dialog lines. After each action it advances the main looper with
 * idle() and checks both the stored preference and the text the card shows. Preferences must be
 * written before open() for a card to show them, and idle() has to follow every change because the
 * cards refresh on a delay.
 */
package com.soltador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.soltador.common.activity.SelectDeviceActivity;
import com.soltador.common.helper.MeasuringUnitManager;
import com.soltador.common.measuringunit.Tksa71;
import com.soltador.common.view.cards.ImperialUnitCard;
import com.soltador.train.R;
import com.soltador.train.fragment.SettingsFragment;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.ValueFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * J39, the settings screen opened from the grid's Settings tile: each card shows what the default
 * preferences hold and stores what the user changes under its key.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The Robolectric application; it backs the default preferences, the permission grants and the
     * list of sent broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private SettingsActivity activity;

    @Before
    public void setUp() {
        // Both holders are static, so their state would carry over between tests; resetting them
        // gives every test the same start.
        ValueFormatter.teardown();
        MeasuringUnitManager.clearUnits();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The settings screen, as the grid's Settings tile starts it (GridActivityTest clicks the tile). */
    private void open() {
        // setup() runs the activity through create, start and resume, so its fragments and cards
        // exist once this returns.
        activity = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
        idle();
    }

    /** Lets the cards refresh (they do 50 ms after a preference changes). */
    private void idle() {
        // 100 ms is twice the cards' 50 ms refresh delay, so any refresh posted by the last change
        // has run before the test reads a view.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(int id, String text) {
        EditText edit = (EditText) view(id);
        edit.setText(text);
        // Sends Done as the keyboard would, after the text is set; the assertions read the
        // preference only after this action.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    @Test
    public void reportTemplateStoresCompanyOperatorAndLogo() {
        prefs.edit().putString("company", "ACME").commit();
        open();
        assertEquals("ACME", text(R.id.company_name));

        // Leading and trailing spaces are dropped: "  Shaft Works " is stored and shown as "Shaft
        // Works".
        type(R.id.company_name, "  Shaft Works ");
        type(R.id.operator_name, "Alice");
        assertEquals("Shaft Works", prefs.getString("company", null));
        assertEquals("Alice", prefs.getString("operator", null));
        assertEquals("Shaft Works", text(R.id.company_name));
        // An empty company name is stored as empty, and the card shows it so
        type(R.id.company_name, "");
        assertEquals("", prefs.getString("company", null));
        assertEquals("", text(R.id.company_name));

        // The logo: the chooser (gallery or camera), then the camera's picture
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // The click comes after the storage and camera grants, and it is expected to start the
        // chooser for a result.
        view(R.id.select_photo_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The camera's answer: a 40 by 30 bitmap in the "data" extra.
        Intent picture = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picture);
        idle();
        // Only a file name is stored; ImageHelper turns it into the path checked below.
        String logo = prefs.getString("company_logo_file", null);
        assertNotNull(logo);
        assertTrue(new File(ImageHelper.generateFullPath(activity, logo)).exists());
        // With a logo stored, the card offers delete and hides the select button.
        assertEquals(View.VISIBLE, view(R.id.delete_button).getVisibility());
        assertEquals(View.GONE, view(R.id.select_photo_button).getVisibility());
    }

    @Test
    public void switchesStoreTheirKeys() {
        // A stored filter length out of the seek bar's range (2 to 10 s) shows as its end
        prefs.edit().putInt("filter_length", 40).commit();
        open();
        // 40 lies above the 10 s end, so the card shows 10s; the progress counts from 2 s, so 10 s
        // is progress 10 - 2 = 8.
        assertEquals("10s", text(R.id.filter_length_value));
        assertEquals(8, ((SeekBar) view(R.id.filter_length_seekbar)).getProgress());

        // Angular error as a gap, and the broadcast that refreshes the angle unit
        view(R.id.gap_row).performClick();
        // The row click toggles the preference, the gap box follows it, and the rad box is left
        // unchecked.
        assertTrue(prefs.getBoolean("angular_error_gap", false));
        assertTrue(((CheckBox) view(R.id.gap_check)).isChecked());
        assertFalse(((CheckBox) view(R.id.rad_check)).isChecked());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.example.skf.UPDATE_ANGULAR_ERROR".equals(i.getAction())));

        view(R.id.sensor_values_row).performClick();
        assertTrue(prefs.getBoolean("live_sensors", false));

        // Automatic measurement and fixed positions exclude each other
        view(R.id.automatic_measure_row).performClick();
        view(R.id.fixed_position_row).performClick();
        idle();
        assertTrue(prefs.getBoolean("auto_measure", false));
        assertFalse(prefs.getBoolean("fixed_positions", false));
        view(R.id.automatic_measure_row).performClick();
        view(R.id.fixed_position_row).performClick();
        idle();
        assertFalse(prefs.getBoolean("auto_measure", true));
        assertTrue(prefs.getBoolean("fixed_positions", false));

        // The extended filter and its length, dragged to 5 s
        view(R.id.enable_filter_row).performClick();
        assertTrue(prefs.getBoolean("extended_filter", false));
        SeekBar seekBar = (SeekBar) view(R.id.filter_length_seekbar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // The start and stop calls wrap the change as a finger drag would; progress 3 plus the 2 s
        // base is 5 s.
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(3);
        drag.onStopTrackingTouch(seekBar);
        idle();
        assertEquals(5, prefs.getInt("filter_length", 0));
        assertEquals("5s", text(R.id.filter_length_value));
    }

    @Test
    public void hardwareUnitsAndAndroidSettings() {
        open();
        // No device keys are stored yet.
        assertEquals("None selected", text(R.id.serial_number_text));

        // Measuring hardware: the device selection, which hands the units over and says no demo
        view(R.id.select_hardware_row).performClick();
        Intent select = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SelectDeviceActivity.class.getName(), select.getComponent().getClassName());
        // Two units on fixed Bluetooth addresses, each given its own serial number.
        Tksa71 stationary = new Tksa71(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        stationary.setSerialNo("S-1001");
        Tksa71 movable = new Tksa71(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"));
        movable.setSerialNo("M-2002");
        // The units are put in the manager before the result arrives, because the result itself
        // carries only the demo flag.
        MeasuringUnitManager.setStationary(stationary);
        MeasuringUnitManager.setMovable(movable);
        // demo_mode false tells the activity to keep the selected units and store them.
        shadowOf(activity).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("demo_mode", false));
        idle();
        assertEquals(stationary.getName(), prefs.getString("device_model", null));
        assertEquals(stationary.getSerialNo(), prefs.getString("device_stationary", null));
        assertEquals(movable.getSerialNo(), prefs.getString("device_movable", null));
        // Shown as model, a space, the stationary serial, a comma, then the movable serial.
        assertEquals(stationary.getName() + " " + stationary.getSerialNo() + ", " + movable.getSerialNo(),
                text(R.id.serial_number_text));
        // The Demo units clear them
        shadowOf(activity).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("demo_mode", true));
        idle();
        assertFalse(prefs.contains("device_model"));
        assertEquals("None selected", text(R.id.serial_number_text));

        // The unit system: metric, then imperial in mils, which the other screens then use
        ValueFormatter formatter = ValueFormatter.getInstance(app);
        chooseUnit(1);
        assertEquals("Metric", text(R.id.unit_text));
        assertEquals(ValueFormatter.DisplayUnit.METRIC, formatter.getDisplayUnit());
        SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        // The imperial card sits among the fragment's child fragments under its tag, and it is
        // hidden while the unit is metric.
        ImperialUnitCard imperial = (ImperialUnitCard) fragment.getChildFragmentManager().findFragmentByTag("ImperialUnitCard");
        assertTrue(imperial.isHidden());
        chooseUnit(2);
        assertEquals("Imperial", text(R.id.unit_text));
        assertFalse(imperial.isHidden());
        // The thou row picks mils, and the formatter's display unit follows at once.
        view(R.id.thou_row).performClick();
        idle();
        assertEquals(ValueFormatter.DisplayUnit.IMPERIAL_THOU, formatter.getDisplayUnit());
        assertEquals(formatter.getAngleUnit(), text(R.id.rad_text));
        assertTrue(((CheckBox) view(R.id.thou_check)).isChecked());

        // The Android settings card opens the app's details screen
        fragment.getChildFragmentManager().findFragmentByTag("AndroidSettingsCard").getView().performClick();
        // The details screen is started without a result, unlike the chooser and the device
        // selection.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The data URI names this app's package, so the system screen opens for it.
        assertEquals("package:" + app.getPackageName(), details.getDataString());
    }

    /** The unit row, then the given line of its list. */
    private void chooseUnit(int line) {
        view(R.id.unit_row).performClick();
        // The dialog opened by the row click is the latest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // performItemClick needs the row's view; it is built from the adapter, and both position
        // and id are the line index.
        list.performItemClick(list.getAdapter().getView(line, null, list), line, line);
        idle();
    }
}
