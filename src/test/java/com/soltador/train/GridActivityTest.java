/*
 * Tests GridActivity through its tiles. Each test saves reports straight to the database or sets
 * an ongoing measurement, starts the activity and forces layouts until the report grid's adapter
 * has tiles. Tile titles are read through the adapter, and tiles are clicked by title. A click is
 * judged by the next intent the shadow activity records and by database or static state
 * afterwards. Because statics survive between tests, the result papers and the grid's two global
 * states are reset both before and after each test.
 */
package com.soltador.train;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltador.GlobalValues;
import com.soltador.activity.MachineLibraryActivity;
import com.soltador.activity.MeasureActivity;
import com.soltador.activity.ReportActivity;
import com.soltador.activity.SettingsActivity;
import com.soltador.common.activity.CommonMachineLibraryActivity;
import com.soltador.common.activity.HelpActivity;
import com.soltador.common.adapter.ReportGridViewAdapter;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.news.VerticalAppPromoActivity;
import com.soltador.objects.Company;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.objects.ResultPapersValues;
import com.soltador.train.objects.TrainReport;
import com.soltador.train.persistence.dao.MachineTrainDetailsDAO;
import com.soltador.train.persistence.helper.ReportDBHelper;
import com.soltador.train.persistence.providers.reports.ReportsProvider;
import com.soltador.utilities.ImageHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The start of the app: the main grid, its tiles, report tiles and the launcher shortcut, run as a
 * user would on the real GridActivity with the app's Application.
 */
@RunWith(RobolectricTestRunner.class)
public class GridActivityTest {

    /**
     * The manifest's Application; tests cast it to TksaApplication or MachineTrainApplication to
     * reach the app's own calls.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Running both before and after each test stops a failed test leaking state into the next one,
     * including into the first test of another class.
     */
    @Before
    @After
    public void noEarlierMeasurement() {
        // Robolectric keeps statics between tests: drop the result papers and the grid's state
        // that a test's measurement leaves (a new measurement clears them the same way).
        ResultPapersValues.AsFound.clear();
        ResultPapersValues.AsCorrected.clear();
        // tilesOpenTheirScreens expects the shortcut state to change from this reset value to
        // NEW_ALIGNMENT_STATE.
        GlobalValues.CHECK_STATE = "NAN";
        GlobalValues.MACHINE_TRAIN_GRID_SHORTCUT_SELECTED_STATE = "NOT_SELECTED_STATE";
    }

    private long saveReport(String name) {
        // A two-coupling train for a fixed company. The fixed date keeps the report the same on
        // every run, and unread makes its tile show the new banner.
        TrainReport report = new TrainReport(new Company("ACME", "Alice", null), MachineTrain.newTrain(2));
        report.setName(name);
        report.setDate(new Date(1700000000000L));
        report.setUnread(true);
        // Inserts through the app's own DAO rather than the provider, and returns the row id that
        // ReportActivity is later expected to receive.
        return new ReportDBHelper(new MachineTrainDetailsDAO(app)).insert(report);
    }

    private static GridActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume before the grid is waited
        // for.
        GridActivity activity = Robolectric.buildActivity(GridActivity.class, intent).setup().get();
        return waitForGrid(activity);
    }

    /** Lays the window out (the grid loads its reports after the first layout) and waits for them. */
    private static GridActivity waitForGrid(GridActivity activity) {
        View root = activity.getWindow().getDecorView();
        // At most 50 rounds, each about 20 ms apart. Each round measures the decor view at 1080 by
        // 1920, lays it out, fires the global-layout listeners by hand and idles the looper so
        // posted load results land.
        for (int i = 0; i < 50; i++) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            root.getViewTreeObserver().dispatchOnGlobalLayout();
            shadowOf(getMainLooper()).idle();
            GridView grid = activity.findViewById(R.id.reportGridView);
            // Stops only when the adapter has a tile and i has reached 6, so even a grid that
            // fills at once gets seven passes for reloads to settle. If the grid never fills, the
            // loop just ends and the caller's asserts decide.
            if (grid.getAdapter() != null && grid.getAdapter().getCount() > 0 && i > 5) {
                break;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test outright.
                throw new AssertionError(e);
            }
        }
        return activity;
    }

    private static GridView grid(Activity activity) {
        return activity.findViewById(R.id.reportGridView);
    }

    /** The titles of the tiles that show, in grid order. */
    private static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each tile is built fresh from the adapter with no recycled view, so it reflects the
            // adapter's data rather than what happens to be on screen.
            View tile = grid.getAdapter().getView(i, null, grid);
            // Tiles come from layouts that have either a name view or a text view, so the title is
            // taken from whichever exists.
            TextView title = tile.findViewById(tile.findViewById(R.id.name) != null ? R.id.name : R.id.text);
            // Hidden tiles keep their adapter positions but are left out of the list, so indices
            // here can differ from adapter positions.
            if (tile.getVisibility() == View.VISIBLE) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    private static int position(GridView grid, String title) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            TextView text = tile.findViewById(tile.findViewById(R.id.name) != null ? R.id.name : R.id.text);
            // Returns the adapter position of the first visible tile with this title; clicks need
            // this position, not an index into titles.
            if (title.equals(text.getText().toString()) && tile.getVisibility() == View.VISIBLE) {
                return i;
            }
        }
        // The message lists the visible titles to show what the grid held.
        throw new AssertionError("No tile " + title + " in " + titles(grid));
    }

    private static Intent click(GridActivity activity, String title) {
        GridView grid = grid(activity);
        int position = position(grid, title);
        // Goes through the grid's item-click listener with a freshly built view, the position and
        // the adapter's item id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, grid.getAdapter().getItemId(position));
        shadowOf(getMainLooper()).idle();
        // Takes the next started intent off the shadow; null means the click started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startShowsTheTilesThenAReportAndTheOngoingMeasurement() {
        // With no reports and no measurement, only the five fixed tiles show.
        GridActivity activity = start(null);
        assertEquals(List.of("New measurement", "Settings", "Machine library", "Help", "News"), titles(grid(activity)));
        View newMeasurement = grid(activity).getAdapter().getView(position(grid(activity), "New measurement"), null, grid(activity));
        assertNotNull(((ImageView) newMeasurement.findViewById(R.id.icon)).getDrawable());
        View news = grid(activity).getAdapter().getView(position(grid(activity), "News"), null, grid(activity));
        assertEquals(View.VISIBLE, news.findViewById(R.id.new_banner).getVisibility());

        saveReport("Pump 7");
        TrainReport ongoing = new TrainReport(new Company("ACME", "Alice", null), MachineTrain.newTrain(2));
        ((TksaApplication) app).setMeasurement(ongoing);
        // A 30 by 20 bitmap at the miniature's path; the width of 30 checked below shows that the
        // tile loaded this file.
        ImageHelper.storeImage(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888),
                ImageHelper.generateFullPath(app, ReportGridViewAdapter.MEASUREMENT_MINIATURE));
        // A second activity makes the grid load again, now with the saved report and the ongoing
        // measurement.
        activity = start(null);
        List<String> titles = titles(grid(activity));
        assertEquals("Current alignment", titles.get(0));
        // The ongoing measurement's tile shows the miniature that the measurement saved
        View current = grid(activity).getAdapter().getView(0, null, grid(activity));
        assertEquals(30, ((BitmapDrawable) ((ImageView) current.findViewById(R.id.button)).getDrawable()).getBitmap().getWidth());
        assertTrue(titles.toString(), titles.contains("Pump 7"));
        View report = grid(activity).getAdapter().getView(position(grid(activity), "Pump 7"), null, grid(activity));
        assertEquals(View.VISIBLE, report.findViewById(R.id.new_banner).getVisibility());
    }

    @Test
    public void aReportTileOpensItsReportAndSelectedReportsAreDeleted() {
        // Two reports, so that deleting the selected one can be told apart from clearing them all.
        long id = saveReport("Pump 7");
        saveReport("Fan 3");
        GridActivity activity = start(null);

        Intent opened = click(activity, "Pump 7");
        assertEquals(ReportActivity.class.getName(), opened.getComponent().getClassName());
        // The -1 default would show up here if the extra were missing.
        assertEquals(id, opened.getLongExtra("EXTRA_REPORT_ID", -1));
        // Opening the report marks it read, so its unread column reads 0 afterwards.
        try (Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, id),
                new String[]{"unread"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
        }

        // Select mode: a tap selects, Delete removes the selection from the grid.
        activity.findViewById(R.id.right_action).performClick();
        // In select mode a tap selects the tile and starts no activity, so the next intent is
        // null.
        assertEquals(null, click(activity, "Pump 7"));
        // left_action deletes the selection; waiting for the grid again lets the reload after
        // deletion arrive.
        activity.findViewById(R.id.left_action).performClick();
        waitForGrid(activity);
        List<String> titles = titles(grid(activity));
        assertFalse(titles.toString(), titles.contains("Pump 7"));
        assertTrue(titles.toString(), titles.contains("Fan 3"));
    }

    @Test
    public void tilesOpenTheirScreens() {
        GridActivity activity = start(null);
        // One activity serves every click; each intent is taken off the shadow in turn, so each
        // check sees only its own click.
        assertEquals(SettingsActivity.class.getName(), click(activity, "Settings").getComponent().getClassName());
        assertEquals(HelpActivity.class.getName(), click(activity, "Help").getComponent().getClassName());
        assertEquals(VerticalAppPromoActivity.class.getName(), click(activity, "News").getComponent().getClassName());

        Intent measure = click(activity, "New measurement");
        assertEquals(MeasureActivity.class.getName(), measure.getComponent().getClassName());
        // Opening a new measurement sets the shortcut state, which the reset method returns to
        // NOT_SELECTED_STATE.
        assertEquals("NEW_ALIGNMENT_STATE", GlobalValues.MACHINE_TRAIN_GRID_SHORTCUT_SELECTED_STATE);

        // The library hands a machine back: a new measurement starts, once.
        Intent library = click(activity, "Machine library");
        assertEquals(MachineLibraryActivity.class.getName(), library.getComponent().getClassName());
        // receiveResult delivers the picked train to the activity as if the library had finished
        // with RESULT_OK.
        Intent picked = new Intent().putExtra(CommonMachineLibraryActivity.EXTRA_SELECTED_MACHINE_FOR_MEASUREMENT,
                MachineTrain.newTrain(2));
        shadowOf(activity).receiveResult(library, Activity.RESULT_OK, picked);
        assertEquals(MeasureActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A second poll returns null, so the picked machine started exactly one measurement.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theResumeShortcutResumesTheMeasurement() {
        ((MachineTrainApplication) app).addResumeShortcut();
        // addResumeShortcut registers a dynamic shortcut; the first one returned is taken as the
        // resume shortcut and checked by id and extra.
        ShortcutInfo shortcut = app.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0);
        assertEquals("resume", shortcut.getId());
        assertEquals("resume_alignment", shortcut.getIntent().getStringExtra("shortcut"));

        // Starting the grid with the shortcut's intent makes it go straight on to MeasureActivity.
        GridActivity activity = start(shortcut.getIntent());
        Intent resumed = shadowOf(activity).getNextStartedActivity();
        assertEquals(MeasureActivity.class.getName(), resumed.getComponent().getClassName());
    }
}
