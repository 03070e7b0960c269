/*
 * Starts each of three editor activities directly from an intent shaped like its caller's,
 * performs one user action on the built views, and checks the result code and extras set before
 * finishing. The tests run under a plain Application, so no set-up from the app's own application
 * class takes place. Only the tolerance test sets the display unit, on the application, before
 * building its activity.
 */
package com.soltador.train.setup;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.soltador.activity.EditComponentNamesActivity;
import com.soltador.activity.SelectCouplingsActivity;
import com.soltador.common.activity.EditTolerancesActivity;
import com.soltador.train.R;
import com.soltador.utilities.ValueFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The machine information screen's three editors, started with the intents MachineInfoActivity
 * and the library use, and answered the way a user does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MachineSetupDialogsTest {

    /** J6: the number of machines is picked from the list and handed back as couplings. */
    @Test
    public void pickingATrainLengthReturnsItsCouplings() {
        // KEY_COUPLINGS carries the current coupling count in and the picked count out.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectCouplingsActivity.class)
                .putExtra(SelectCouplingsActivity.KEY_COUPLINGS, 2);
        Activity activity = Robolectric.buildActivity(SelectCouplingsActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();

        ViewGroup rows = activity.findViewById(R.id.list);
        // Five rows are offered; row 3 reads "5 machines", and picking it returns 4, one coupling
        // fewer than machines.
        assertEquals(5, rows.getChildCount());
        TextView fiveMachines = rows.getChildAt(3).findViewById(R.id.text);
        assertEquals("5 machines", fiveMachines.getText().toString());
        // A row click alone finishes with RESULT_OK; no confirm button is involved.
        rows.getChildAt(3).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(4, shadow.getResultIntent().getIntExtra(SelectCouplingsActivity.KEY_COUPLINGS, -1));
    }

    /** J7: the names typed into the rows come back when the user goes up. */
    @Test
    public void editedComponentNamesComeBack() {
        // The empty middle entry still gets its own row, which the test fills by typing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditComponentNamesActivity.class)
                .putExtra(EditComponentNamesActivity.KEY_COMPONENT_NAMES, new String[]{"Pump", "", "Motor"});
        Activity activity = Robolectric.buildActivity(EditComponentNamesActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();

        ViewGroup rows = activity.findViewById(R.id.list);
        // One row for each entry of the array passed in.
        assertEquals(3, rows.getChildCount());
        ((EditText) rows.getChildAt(1).findViewById(R.id.input)).setText("Gearbox");
        // Going up, not a done button, is what returns the edited names.
        activity.findViewById(R.id.fragment_up).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertArrayEquals(new String[]{"Pump", "Gearbox", "Motor"},
                shadow.getResultIntent().getStringArrayExtra(EditComponentNamesActivity.KEY_COMPONENT_NAMES));
    }

    /** J32: a tolerance level picked from the table comes back with its rpm, limits and coupling. */
    @Test
    public void pickedToleranceLevelComesBackForTheCoupling() {
        ValueFormatter.setUnit(RuntimeEnvironment.getApplication(), ValueFormatter.DisplayUnit.METRIC);
        // speed is the current rpm range; coupling and coupling_id must come back unchanged so the
        // caller can tell which coupling to update.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditTolerancesActivity.class)
                .putExtra("speed", "1000-2000").putExtra("coupling", 1).putExtra("coupling_id", 7L);
        Activity activity = Robolectric.buildActivity(EditTolerancesActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.tolerances_list);
        // Seven tolerance levels are listed; level 3 is the 3000-4000 rpm row.
        assertEquals(7, list.getAdapter().getCount());
        // Clicking position 3 only selects the level; nothing is returned until done is pressed.
        list.performItemClick(list.getChildAt(3), 3, 3);
        activity.findViewById(R.id.done_button).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        // The result holds the picked index, its rpm range and both limits: 0.0006 for the angle
        // and 0.00004 for the offset.
        assertEquals(3, result.getIntExtra("index", -1));
        assertEquals("3000-4000", result.getStringExtra("speed"));
        assertEquals(0.0006, result.getDoubleExtra("ang_err", 0), 1e-12);
        assertEquals(0.00004, result.getDoubleExtra("offset_err", 0), 1e-12);
        assertEquals(1, result.getIntExtra("coupling", -1));
        assertEquals(7L, result.getLongExtra("coupling_id", -1));
    }
}
