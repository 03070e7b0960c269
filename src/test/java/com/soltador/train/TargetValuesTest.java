/*
 * Robolectric tests that drive the train's target-value screens through their views and check the
 * coupling targets each screen returns in its result intent. The screens covered are the editor
 * with typed values, the thermal-growth and feet-values calculators (including a round trip back
 * into the editor), and the hot-to-cold calculation from two saved reports. Every test first puts
 * a train on the shared application with setMachine and passes a parcelled copy of it to the
 * activity through withMachine. typeOnPad enters numbers through the pop-up number pad. saveReport
 * writes reports through the database helper and the reports provider, and pickReport then chooses
 * one of them in the report list.
 */
package com.soltador.train;

import static android.os.Looper.getMainLooper;
import static com.soltador.testsupport.TestSupport.pause;
import static com.soltador.testsupport.TestSupport.resetValueFormatterAndResults;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.soltador.activity.ColdMeasurementItems;
import com.soltador.activity.HotMeasurementItems;
import com.soltador.objects.Company;
import com.soltador.train.objects.TrainReport;
import com.soltador.train.persistence.dao.MachineTrainDetailsDAO;
import com.soltador.train.persistence.helper.ReportDBHelper;
import com.soltador.train.persistence.providers.reports.ReportsProvider;
import com.soltador.train.views.cards.CalculateHotToColdActivity;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soltador.activity.CalculateThermalGrowthActivity;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.fragment.CommonEditTargetValuesFragment;
import com.soltador.train.objects.MachineComponent;
import com.soltador.train.objects.MachineCoupling;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.views.cards.TrainOfflineTargetValuesCard;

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

/** Target values of a train of three components, from the machine information's target values card. */
@RunWith(RobolectricTestRunner.class)
public class TargetValuesTest {

    /**
     * The Robolectric application. Tests set the machine on it, and typeOnPad finds the number pad
     * through its shadow's latest popup window.
     */
    private final TksaApplication app = (TksaApplication) RuntimeEnvironment.getApplication();

    // The formatter is a singleton: one left by another test holds an earlier run's preferences.
    @Before
    @After
    public void tearDown() {
        // Tests that want metric units call ValueFormatter.setUnit themselves after this reset.
        resetValueFormatterAndResults();
    }

    /** The activity gets its own copy of the train, as from a parcelled intent. */
    private static Intent withMachine(Intent intent, MachineTrain train) {
        // The train is written to a parcel and read back, so the activity works on a separate
        // object and edits never reach the test's train.
        Parcel parcel = Parcel.obtain();
        train.writeToParcel(parcel, 0);
        // Rewinds the parcel to its start. Without it, createFromParcel would begin reading after
        // the written data.
        parcel.setDataPosition(0);
        Bundle machineBundle = new Bundle();
        machineBundle.putParcelable("EXTRA_MACHINE", MachineTrain.CREATOR.createFromParcel(parcel));
        // The train sits in a nested bundle under EXTRA_MACHINE, and that bundle goes into the
        // intent under EXTRA_MACHINE_BUNDLE.
        return intent.putExtra("EXTRA_MACHINE_BUNDLE", machineBundle);
    }

    @Test
    public void editedCouplingTargetComesBackOnUp() {
        // In metric, offsets are typed in mm and angles in mm/100 mm, which the stored values
        // below are checked against.
        ValueFormatter.setUnit(app, ValueFormatter.DisplayUnit.METRIC);
        // newTrain(2) gives two couplings and three components, as MachinesProviderTest asserts.
        MachineTrain train = MachineTrain.newTrain(2);
        app.setMachine(train);
        Intent intent = withMachine(new Intent(app, EditTargetValuesActivity.class), train);
        // setup() takes the activity through create, start and resume. The idle then runs pending
        // main-looper work so the fragments are attached before they are looked up.
        EditTargetValuesActivity activity = Robolectric.buildActivity(EditTargetValuesActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        CommonEditTargetValuesFragment fragment = (CommonEditTargetValuesFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(CommonEditTargetValuesFragment.TAG);
        // The card is a child of the edit fragment, registered under its simple class name.
        TrainOfflineTargetValuesCard card = (TrainOfflineTargetValuesCard) fragment.getChildFragmentManager()
                .findFragmentByTag(TrainOfflineTargetValuesCard.class.getSimpleName());
        assertNotNull(card);

        // The user types coupling B's values on the pad (mm and mm/100 mm), each ending in an 8
        RecyclerView rows = activity.findViewById(R.id.couplings);
        // Adapter position 1 is the second coupling, B.
        View b = rows.getLayoutManager().findViewByPosition(1);
        typeOnPad(b.findViewById(R.id.item_vertical).findViewById(R.id.offset_input), "0.18");
        typeOnPad(b.findViewById(R.id.item_vertical).findViewById(R.id.angle_input), "0.08");
        typeOnPad(b.findViewById(R.id.item_horizontal).findViewById(R.id.offset_input), "0.28");
        typeOnPad(b.findViewById(R.id.item_horizontal).findViewById(R.id.angle_input), "-0.08");
        // Reads one field back, confirming the pad's Enter wrote the typed text into it.
        assertEquals("0.08", ((TextView) b.findViewById(R.id.item_vertical).findViewById(R.id.angle_input)).getText().toString());
        // The fragment's Up button finishes the editor with the updated train as its result.
        fragment.getView().findViewById(R.id.fragment_up).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        MachineTrain result = shadowOf(activity).getResultIntent().getParcelableExtra("EXTRA_UPDATED_MACHINE");
        // Kept in m and as a slope
        MachineCoupling coupling = result.getCouplings().get(1);
        // 0.18 mm / 1000 = 0.00018 m. The angle 0.08 mm per 100 mm / 100 gives a slope of 0.0008.
        assertEquals(0.00018, coupling.getTargetVerticalOffset(), 1e-9);
        assertEquals(0.0008, coupling.getTargetVerticalAngle(), 1e-9);
        assertEquals(0.00028, coupling.getTargetHorizontalOffset(), 1e-9);
        assertEquals(-0.0008, coupling.getTargetHorizontalAngle(), 1e-9);
        // Coupling A was not touched, so its target stays 0, showing the edits reached only B.
        assertEquals(0, result.getCouplings().get(0).getTargetVerticalOffset(), 1e-9);
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-land")
    public void thermalGrowthAtTheFeetGivesTargetPerCoupling() {
        // Lengths here are 400, 100 and 200 (not metres), the same units as the 1000 shaft height
        // used in the expected growth.
        MachineTrain train = MachineTrain.newTrain(2);
        // Steel (0.000011 per degree), shaft 1000 above the feet: growth = 0.011 per degree
        double[][] warming = {{10, 30}, {20, 20}, {0, 40}};
        for (int i = 0; i < 3; i++) {
            MachineComponent c = train.getComponents().get(i);
            // F1ToF2 (400) is the base of each slope. Component 0's F2ToC (100) carries coupling
            // A's offset, and component 2's CToF1 (200) carries B's.
            c.setLengthF1ToF2(400);
            c.setLengthF2ToC(100);
            c.setLengthCToF1(200);
            c.setMaterial("STEEL");
            // The end rows show one height (the first the right, the last the left), for both feet
            if (i > 0) {
                // Component 0 gets only shaft 2's height and component 2 only shaft 1's, while the
                // middle one gets both.
                c.setHeightShaft1(1000);
            }
            if (i < 2) {
                c.setHeightShaft2(1000);
            }
            // Growth per foot is 0.011 × (high − low). For example, component 0's second foot
            // warms by 30, giving 0.011 × 30 = 0.33.
            c.setTemperature1Low(20);
            c.setTemperature2Low(20);
            c.setTemperature1High(20 + warming[i][0]);
            c.setTemperature2High(20 + warming[i][1]);
        }
        app.setMachine(train);
        // The calculator gets the same parcelled train as the application holds.
        Intent intent = withMachine(new Intent(app, CalculateThermalGrowthActivity.class), train);
        // Turned once: the restored calculation is kept and no second one is added
        CalculateThermalGrowthActivity activity = Robolectric.buildActivity(CalculateThermalGrowthActivity.class, intent)
                .setup().recreate().get();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        // Calculate finishes the activity with the train under MACHINE_TRAIN, a different key from
        // the editor's EXTRA_UPDATED_MACHINE.
        activity.findViewById(R.id.btnCalculate).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        MachineTrain result = shadowOf(activity).getResultIntent().getParcelableExtra("MACHINE_TRAIN");
        // Growth at the feet 0.11/0.33, 0.22/0.22, 0/0.44; slopes over 400: 0.00055, 0, 0.0011
        // A: angle 0.00055, offset 0.33 + 100 * 0.00055 - 0.22 = 0.165
        assertEquals(0.00055, result.getCouplings().get(0).getTargetVerticalAngle(), 1e-9);
        assertEquals(0.165, result.getCouplings().get(0).getTargetVerticalOffset(), 1e-9);
        // B: angle -0.0011, offset 0.22 - (0 - 200 * 0.0011) = 0.44
        assertEquals(-0.0011, result.getCouplings().get(1).getTargetVerticalAngle(), 1e-9);
        assertEquals(0.44, result.getCouplings().get(1).getTargetVerticalOffset(), 1e-9);
        // Only vertical heights and temperatures were given, so B's horizontal offset is expected
        // to stay 0.
        assertEquals(0, result.getCouplings().get(1).getTargetHorizontalOffset(), 1e-9);
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-land")
    public void feetValuesGiveTargetPerCoupling() {
        ValueFormatter.setUnit(app, ValueFormatter.DisplayUnit.METRIC);
        MachineTrain train = MachineTrain.newTrain(2);
        for (MachineComponent c : train.getComponents()) {
            // Lengths are in metres here, unlike the thermal test, because the feet values are
            // typed in mm and stored in m.
            c.setLengthF1ToF2(0.4);
            c.setLengthF2ToC(0.1);
            c.setLengthCToF1(0.2);
        }
        app.setMachine(train);
        // From the editor's Feet values
        ActivityController<EditTargetValuesActivity> editor = Robolectric.buildActivity(EditTargetValuesActivity.class,
                withMachine(new Intent(app, EditTargetValuesActivity.class), train)).setup();
        shadowOf(getMainLooper()).idle();
        // The Feet values button starts CalculateFeetValuesActivity. The captured intent is used
        // to start it and again as the request intent when the result is delivered back.
        editor.get().findViewById(R.id.selected_feet_values).performClick();
        Intent intent = shadowOf(editor.get()).getNextStartedActivity();
        // Pausing and stopping the editor mirrors it going to the background while the calculator
        // is on top.
        editor.pause().stop();
        Activity activity = Robolectric.buildActivity(CalculateFeetValuesActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.rvGrowthAtFeet);
        // Each row holds one component's two vertical foot values. Component 2's first foot gets
        // an empty entry, so only Enter is pressed.
        String[][] feet = {{"0.10", "0.30"}, {"0.20", "0.20"}, {"", "0.40"}};
        for (int i = 0; i < 3; i++) {
            View row = list.getLayoutManager().findViewByPosition(i);
            // Fills foot 1 and then foot 2 of component i, each through the pad.
            typeOnPad(row.findViewById(R.id.tvFeet1Vertical), feet[i][0]);
            typeOnPad(row.findViewById(R.id.tvFeet2Vertical), feet[i][1]);
        }
        // Enter on an empty pad gives 0
        assertEquals(0, Float.parseFloat(((TextView) list.getLayoutManager().findViewByPosition(2)
                .findViewById(R.id.tvFeet1Vertical)).getText().toString()), 0);
        // The calculator's button builds the targets from the feet values and sets the result.
        activity.findViewById(R.id.calculate_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        MachineTrain result = shadowOf(activity).getResultIntent().getParcelableExtra("MACHINE_TRAIN");
        // Entered in mm, kept in m; lengths 0.4 m: slopes 0.0005, 0, 0.001.
        // A: 0.0003 + 0.1 * 0.0005 - 0.0002 = 0.15 mm, angle 0.05 mm/100 mm;
        // B: 0.0002 + 0.2 * 0.001 = 0.40 mm, angle -0.10. In metric the code stores them negated.
        // (Horizontal angles stay 0: the vertical angle is kept all the same.)
        assertEquals(-0.05, result.getCouplings().get(0).getTargetVerticalAngle(), 1e-6);
        assertEquals(-0.15, result.getCouplings().get(0).getTargetVerticalOffset(), 1e-6);
        assertEquals(0.10, result.getCouplings().get(1).getTargetVerticalAngle(), 1e-6);
        assertEquals(-0.40, result.getCouplings().get(1).getTargetVerticalOffset(), 1e-6);

        // Back in the editor, its fields show what will be saved
        editor.restart();
        shadowOf(editor.get()).receiveResult(intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        editor.resume();
        shadowOf(getMainLooper()).idle();
        RecyclerView rows = editor.get().findViewById(R.id.couplings);
        // Expected field texts, one pair per coupling: vertical offset in mm and vertical angle in
        // mm/100 mm, as returned by the calculation.
        String[][] shown = {{"-0.15", "-0.05"}, {"-0.40", "0.10"}};
        // Pass 0 checks the fields right after the result arrives. Pass 1 checks them again after
        // the pad opened and closed, making sure rebinding keeps the values.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < 2; i++) {
                View row = rows.getLayoutManager().findViewByPosition(i);
                assertEquals(shown[i][0], ((TextView) row.findViewById(R.id.item_vertical).findViewById(R.id.offset_input)).getText().toString());
                assertEquals(shown[i][1], ((TextView) row.findViewById(R.id.item_vertical).findViewById(R.id.angle_input)).getText().toString());
                // The horizontal ones are 0 (negated, as the calculation stores them)
                assertEquals(0, Float.parseFloat(((TextView) row.findViewById(R.id.item_horizontal).findViewById(R.id.offset_input)).getText().toString()), 0);
                assertEquals(0, Float.parseFloat(((TextView) row.findViewById(R.id.item_horizontal).findViewById(R.id.angle_input)).getText().toString()), 0);
            }
            // Then the pad opens on B's horizontal angle and a tap outside closes it: every row is bound again
            rows.getLayoutManager().findViewByPosition(1).findViewById(R.id.item_horizontal).findViewById(R.id.angle_input).requestFocus();
            // The same 100 ms wait as in typeOnPad lets the pad's popup appear before it is
            // fetched.
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            long t = SystemClock.uptimeMillis();
            // An ACTION_OUTSIDE event at (−10, −10) on the pad's root is what a tap outside the
            // popup delivers.
            shadowOf(app).getLatestPopupWindow().getContentView().getRootView()
                    .dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
            shadowOf(getMainLooper()).idle();
        }
        // Up hands back the same targets, in m and as slopes
        ((CommonEditTargetValuesFragment) editor.get().getSupportFragmentManager().findFragmentByTag(CommonEditTargetValuesFragment.TAG))
                .getView().findViewById(R.id.fragment_up).performClick();
        MachineTrain saved = shadowOf(editor.get()).getResultIntent().getParcelableExtra("EXTRA_UPDATED_MACHINE");
        // Converted back from the display units: −0.15 mm → −0.00015 m and −0.05 mm/100 mm →
        // −0.0005.
        assertEquals(-0.00015, saved.getCouplings().get(0).getTargetVerticalOffset(), 1e-9);
        assertEquals(-0.0005, saved.getCouplings().get(0).getTargetVerticalAngle(), 1e-9);
        assertEquals(-0.0004, saved.getCouplings().get(1).getTargetVerticalOffset(), 1e-9);
        assertEquals(0.001, saved.getCouplings().get(1).getTargetVerticalAngle(), 1e-9);
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-land")
    public void feetPadTakesAnEightAfterTheFirstThreeCharacters() {
        ValueFormatter.setUnit(app, ValueFormatter.DisplayUnit.METRIC);
        MachineTrain train = MachineTrain.newTrain(2);
        app.setMachine(train);
        // Started directly with a machine intent rather than from the editor, so only the pad's
        // handling of "0.18" is under test.
        Activity activity = Robolectric.buildActivity(CalculateFeetValuesActivity.class,
                withMachine(new Intent(app, CalculateFeetValuesActivity.class), train)).setup().get();
        shadowOf(getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.rvGrowthAtFeet);
        TextView foot = list.getLayoutManager().findViewByPosition(0).findViewById(R.id.tvFeet1Vertical);
        typeOnPad(foot, "0.18");
        // The field is expected to read 0.18, the full four-character entry.
        assertEquals(0.18, Float.parseFloat(foot.getText().toString()), 1e-6);
    }

    /** Taps the field, types the value on the number pad that pops up, presses Enter. */
    private void typeOnPad(View field, String value) {
        // Focusing the field opens the number pad as a popup. The 100 ms wait lets it show.
        field.requestFocus();
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // The most recent popup window is taken as the pad, so the field that opened it must be
        // the last one focused.
        View pad = shadowOf(app).getLatestPopupWindow().getContentView();
        for (char c : value.toCharArray()) {
            // Only digits, '.' and '-' map to keys. For example, "-0.08" presses button_minus,
            // button_0, button_decimal_point, button_0, button_8.
            String key = c == '.' ? "decimal_point" : c == '-' ? "minus" : String.valueOf(c);
            // Keys are looked up by resource name, so each character needs a matching button_ id
            // in the pad's layout.
            pad.findViewById(app.getResources().getIdentifier("button_" + key, "id", app.getPackageName())).performClick();
        }
        pad.findViewById(R.id.button_enter).performClick();
        // The wait after Enter lets the committed value reach the field and the pad close before
        // the next entry.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    @Test
    public void hotAndColdReportsGiveColdMinusHot() {
        ValueFormatter.setUnit(app, ValueFormatter.DisplayUnit.METRIC);
        // Each row is one coupling's as-found values in the order {v offset, v angle, h offset, h
        // angle}.
        long hot = saveReport("Pump 7", "Hot", new double[][]{{0.30, 0.02, -0.10, 0.01}, {0.50, -0.04, 0.20, 0.00}});
        long cold = saveReport("Pump 7", "Cold", new double[][]{{0.10, 0.05, -0.30, 0.03}, {0.20, 0.00, 0.25, -0.02}});
        // A report for another machine, which the report list is expected to leave out.
        saveReport("Fan 3", "Other", new double[][]{{9, 9, 9, 9}, {9, 9, 9, 9}});
        MachineTrain train = MachineTrain.newTrain(2);
        // The machine ID matches the saved reports, so both Pump 7 reports are offered in the
        // pickers.
        train.setMachineId("Pump 7");
        app.setMachine(train);
        Intent intent = withMachine(new Intent(app, CalculateHotToColdActivity.class), train);
        Activity activity = Robolectric.buildActivity(CalculateHotToColdActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        // Calculate waits for both reports
        assertFalse(activity.findViewById(R.id.calculate_button).isEnabled());

        activity.findViewById(R.id.hot_button).performClick();
        // Hot uses HotMeasurementItems and cold uses ColdMeasurementItems. pickReport checks that
        // the started intent targets the expected one.
        pickReport(shadowOf(activity).getNextStartedActivity(), HotMeasurementItems.class, hot);
        activity.findViewById(R.id.cold_button).performClick();
        pickReport(shadowOf(activity).getNextStartedActivity(), ColdMeasurementItems.class, cold);
        // The hot card shows the picked report's name.
        assertEquals("Hot", ((TextView) activity.findViewById(R.id.hot_report_name)).getText().toString());
        assertTrue(activity.findViewById(R.id.calculate_button).isEnabled());
        activity.findViewById(R.id.calculate_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        MachineTrain result = shadowOf(activity).getResultIntent().getParcelableExtra("MACHINE_TRAIN");
        // cold - hot: A v offset 0.10 - 0.30, v angle 0.05 - 0.02, h offset -0.30 + 0.10, h angle 0.03 - 0.01
        MachineCoupling a = result.getCouplings().get(0);
        assertEquals(-0.20, a.getTargetVerticalOffset(), 1e-9);
        assertEquals(0.03, a.getTargetVerticalAngle(), 1e-9);
        assertEquals(-0.20, a.getTargetHorizontalOffset(), 1e-9);
        assertEquals(0.02, a.getTargetHorizontalAngle(), 1e-9);
        MachineCoupling b = result.getCouplings().get(1);
        // B: 0.20 − 0.50 = −0.30, 0.00 − (−0.04) = 0.04, 0.25 − 0.20 = 0.05 and −0.02 − 0.00 =
        // −0.02.
        assertEquals(-0.30, b.getTargetVerticalOffset(), 1e-9);
        assertEquals(0.04, b.getTargetVerticalAngle(), 1e-9);
        assertEquals(0.05, b.getTargetHorizontalOffset(), 1e-9);
        assertEquals(-0.02, b.getTargetHorizontalAngle(), 1e-9);
    }

    @Test
    public void aHotReportPickedAgainReplacesTheFirstPick() {
        ValueFormatter.setUnit(app, ValueFormatter.DisplayUnit.METRIC);
        long first = saveReport("Pump 7", "First", new double[][]{{0.30, 0.02, -0.10, 0.01}, {0.50, -0.04, 0.20, 0.00}});
        long second = saveReport("Pump 7", "Second", new double[][]{{0.10, 0.05, -0.30, 0.03}, {0.20, 0.00, 0.25, -0.02}});
        MachineTrain train = MachineTrain.newTrain(2);
        train.setMachineId("Pump 7");
        app.setMachine(train);
        Intent intent = withMachine(new Intent(app, CalculateHotToColdActivity.class), train);
        Activity activity = Robolectric.buildActivity(CalculateHotToColdActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();

        activity.findViewById(R.id.hot_button).performClick();
        pickReport(shadowOf(activity).getNextStartedActivity(), HotMeasurementItems.class, first);
        // The user changes the hot report to the second one, then takes the first as cold
        activity.findViewById(R.id.hot_card_view).performClick();
        pickReport(shadowOf(activity).getNextStartedActivity(), HotMeasurementItems.class, second);
        activity.findViewById(R.id.cold_button).performClick();
        // The report replaced as hot is then used as cold, so the result tells which report ended
        // up in each slot.
        pickReport(shadowOf(activity).getNextStartedActivity(), ColdMeasurementItems.class, first);
        activity.findViewById(R.id.calculate_button).performClick();

        MachineTrain result = shadowOf(activity).getResultIntent().getParcelableExtra("MACHINE_TRAIN");
        // first - second: A v offset 0.30 - 0.10, B h offset 0.20 - 0.25
        assertEquals(0.20, result.getCouplings().get(0).getTargetVerticalOffset(), 1e-9);
        assertEquals(-0.05, result.getCouplings().get(1).getTargetHorizontalOffset(), 1e-9);
    }

    /** Opens the report list, which shows only this machine's reports, and taps the report. */
    private void pickReport(Intent started, Class<? extends Activity> list, long reportId) {
        // The intent the calculator started must name the expected list activity.
        assertEquals(list.getName(), started.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(list, started).setup().get();
        RecyclerView rows = picker.findViewById(R.id.hot_measurement_recyclerview);
        // The list fills asynchronously. This polls up to 40 times with 20 ms pauses until the
        // adapter has items and rows are laid out.
        for (int i = 0; i < 40 && (rows.getAdapter().getItemCount() == 0 || rows.getChildCount() == 0); i++) {
            shadowOf(getMainLooper()).idle();
            pause(20);
        }
        // Two rows are expected: the Pump 7 reports, without the Fan 3 one.
        assertEquals(2, rows.getAdapter().getItemCount());
        View row = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            View child = rows.getChildAt(i);
            // Matches the row whose report-id text equals the saved row id. If several match, the
            // last one wins.
            if (("" + reportId).equals(((TextView) child.findViewById(R.id.measurement_details_report_id)).getText().toString())) {
                row = child;
            }
        }
        // The tap lands at the row's centre, sent as DOWN and then UP 50 ms later, so the list's
        // own touch handling picks the row.
        float x = (row.getLeft() + row.getRight()) / 2f;
        float y = (row.getTop() + row.getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Picking a report is expected to close the list.
        assertTrue(picker.isFinishing());
        // The card takes the broadcast, then loads the report's couplings
        for (int i = 0; i < 20; i++) {
            shadowOf(getMainLooper()).idle();
            pause(20);
        }
    }

    /** A report of the machine with as-found results per coupling {v offset, v angle, h offset, h angle}. */
    private long saveReport(String machineId, String name, double[][] asFound) {
        // The report's machine gets one coupling per row of asFound.
        MachineTrain machine = MachineTrain.newTrain(asFound.length);
        machine.setMachineId(machineId);
        TrainReport report = new TrainReport(new Company("ACME", "Alice", null), machine);
        report.setName(name);
        // A fixed timestamp keeps the report's date independent of the test clock.
        report.setDate(new Date(1700000000000L));
        // The returned row id is what the coupling updates and pickReport use to find the report.
        long id = new ReportDBHelper(new MachineTrainDetailsDAO(app)).insert(report);
        ContentValues thumbnail = new ContentValues();
        // An 8×8 PNG is stored as the report's thumbnail through the reports provider. The quality
        // value of 100 has no effect on PNG output.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        thumbnail.put("thumbnail", png.toByteArray());
        app.getContentResolver().update(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, id), thumbnail, null, null);
        for (int i = 0; i < asFound.length; i++) {
            ContentValues values = new ContentValues();
            values.put("verticalOffsetAsFound", asFound[i][0]);
            values.put("verticalAngleAsFound", asFound[i][1]);
            values.put("horizontalOffsetAsFound", asFound[i][2]);
            values.put("horizontalAngleAsFound", asFound[i][3]);
            values.put("report_id", id);
            // Coupling keys follow the row index: 0 → "A", 1 → "B".
            values.put("couplingKey", "" + (char) ('A' + i));
            // Each coupling update must change exactly one row, or the report would be missing
            // as-found values.
            assertEquals(1, app.getContentResolver().update(ContentUris.withAppendedId(ReportsProvider.COUPLINGS_URI, 1),
                    values, null, null));
        }
        return id;
    }
}
