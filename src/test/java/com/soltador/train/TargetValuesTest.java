package com.soltador.train;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Target values of a train of three components, from the machine information's target values card. */
@RunWith(RobolectricTestRunner.class)
public class TargetValuesTest {

    private final TksaApplication app = (TksaApplication) RuntimeEnvironment.getApplication();

    private static Intent withMachine(Intent intent, MachineTrain train) {
        Bundle machineBundle = new Bundle();
        machineBundle.putParcelable("EXTRA_MACHINE", train);
        return intent.putExtra("EXTRA_MACHINE_BUNDLE", machineBundle);
    }

    @Test
    public void editedCouplingTargetComesBackOnUp() {
        MachineTrain train = MachineTrain.newTrain(2);
        app.setMachine(train);
        Intent intent = withMachine(new Intent(app, EditTargetValuesActivity.class), train);
        EditTargetValuesActivity activity = Robolectric.buildActivity(EditTargetValuesActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        CommonEditTargetValuesFragment fragment = (CommonEditTargetValuesFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(CommonEditTargetValuesFragment.TAG);
        TrainOfflineTargetValuesCard card = (TrainOfflineTargetValuesCard) fragment.getChildFragmentManager()
                .findFragmentByTag(TrainOfflineTargetValuesCard.class.getSimpleName());
        assertNotNull(card);

        // What the coupling row hands on when the user has typed the values of coupling B
        MachineCoupling edited = new MachineCoupling();
        edited.setTargetVerticalOffset(0.12);
        edited.setTargetVerticalAngle(-0.05);
        edited.setTargetHorizontalOffset(0.03);
        edited.setTargetHorizontalAngle(0.01);
        card.onTrainTargetValuesUpdated(1, edited);
        fragment.getView().findViewById(R.id.fragment_up).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        MachineTrain result = shadowOf(activity).getResultIntent().getParcelableExtra("EXTRA_UPDATED_MACHINE");
        MachineCoupling b = result.getCouplings().get(1);
        assertEquals(0.12, b.getTargetVerticalOffset(), 1e-9);
        assertEquals(-0.05, b.getTargetVerticalAngle(), 1e-9);
        assertEquals(0.03, b.getTargetHorizontalOffset(), 1e-9);
        assertEquals(0.01, b.getTargetHorizontalAngle(), 1e-9);
        assertEquals(0, result.getCouplings().get(0).getTargetVerticalOffset(), 1e-9);
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-land")
    public void thermalGrowthAtTheFeetGivesTargetPerCoupling() {
        MachineTrain train = MachineTrain.newTrain(2);
        // Steel (0.000011 per degree), shaft 1000 above the feet: growth = 0.011 per degree
        double[][] warming = {{10, 30}, {20, 20}, {0, 40}};
        for (int i = 0; i < 3; i++) {
            MachineComponent c = train.getComponents().get(i);
            c.setLengthF1ToF2(400);
            c.setLengthF2ToC(100);
            c.setLengthCToF1(200);
            c.setMaterial("STEEL");
            c.setHeightShaft1(1000);
            c.setHeightShaft2(1000);
            c.setTemperature1Low(20);
            c.setTemperature2Low(20);
            c.setTemperature1High(20 + warming[i][0]);
            c.setTemperature2High(20 + warming[i][1]);
        }
        app.setMachine(train);
        Intent intent = withMachine(new Intent(app, CalculateThermalGrowthActivity.class), train);
        Activity activity = Robolectric.buildActivity(CalculateThermalGrowthActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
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
        assertEquals(0, result.getCouplings().get(1).getTargetHorizontalOffset(), 1e-9);
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-land")
    public void feetValuesGiveTargetPerCoupling() {
        ValueFormatter.setUnit(app, ValueFormatter.DisplayUnit.METRIC);
        MachineTrain train = MachineTrain.newTrain(2);
        for (MachineComponent c : train.getComponents()) {
            c.setLengthF1ToF2(0.4);
            c.setLengthF2ToC(0.1);
            c.setLengthCToF1(0.2);
        }
        app.setMachine(train);
        Intent intent = withMachine(new Intent(app, CalculateFeetValuesActivity.class), train);
        Activity activity = Robolectric.buildActivity(CalculateFeetValuesActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.rvGrowthAtFeet);
        String[][] feet = {{"0.10", "0.30"}, {"0.20", "0.20"}, {"", "0.40"}};
        for (int i = 0; i < 3; i++) {
            View row = list.getLayoutManager().findViewByPosition(i);
            typeOnPad(row.findViewById(R.id.tvFeet1Vertical), feet[i][0]);
            typeOnPad(row.findViewById(R.id.tvFeet2Vertical), feet[i][1]);
        }
        // Enter on an empty pad gives 0
        assertEquals(0, Float.parseFloat(((TextView) list.getLayoutManager().findViewByPosition(2)
                .findViewById(R.id.tvFeet1Vertical)).getText().toString()), 0);
        activity.findViewById(R.id.calculate_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        MachineTrain result = shadowOf(activity).getResultIntent().getParcelableExtra("MACHINE_TRAIN");
        // Entered in mm, kept in m; lengths 0.4 m: slopes 0.0005, 0, 0.001.
        // A: 0.0003 + 0.1 * 0.0005 - 0.0002 = 0.15 mm, angle 0.5 mm/m;
        // B: 0.0002 + 0.2 * 0.001 = 0.40 mm, angle -1.0 mm/m. In metric the code stores them negated.
        assertEquals(-0.5, result.getCouplings().get(0).getTargetVerticalAngle(), 1e-6);
        assertEquals(-0.15, result.getCouplings().get(0).getTargetVerticalOffset(), 1e-6);
        assertEquals(1.0, result.getCouplings().get(1).getTargetVerticalAngle(), 1e-6);
        assertEquals(-0.40, result.getCouplings().get(1).getTargetVerticalOffset(), 1e-6);
    }

    /** Taps the field, types the value on the number pad that pops up, presses Enter. */
    private void typeOnPad(View field, String value) {
        field.requestFocus();
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        View pad = shadowOf(app).getLatestPopupWindow().getContentView();
        for (char c : value.toCharArray()) {
            String key = c == '.' ? "decimal_point" : c == '-' ? "minus" : String.valueOf(c);
            pad.findViewById(app.getResources().getIdentifier("button_" + key, "id", app.getPackageName())).performClick();
        }
        pad.findViewById(R.id.button_enter).performClick();
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }
}
