/*
 * Drives the Help, legal, news and debug screens under Robolectric as a user would, checking the
 * intents each click starts, the pages the web views load and the preferences written. Every
 * screen comes up through start, which runs the lifecycle and a forced layout so adapter-backed
 * grids are filled. Items are then read and clicked straight through each grid's adapter. The
 * tests share the default SharedPreferences and the global Log switch, and the debug test needs
 * the application to have installed TKSAExceptionHandler as the default uncaught handler.
 */
package com.soltador.common.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.soltador.common.R;
import com.soltador.common.debug.TKSAException;
import com.soltador.common.debug.TKSAExceptionHandler;
import com.soltador.common.news.VerticalAppPromoActivity;
import com.soltador.instructions.VideoActivity;
import com.soltador.utilities.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens behind the grid's Help and News tiles, and the debug screen, run as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    /**
     * A null intent lets Robolectric build the activity with its default launch intent, as the
     * grid screens opened from the launcher get.
     */
    private static <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
        controller.setup();
        shadowOf(getMainLooper()).idle();
        // The grids fill themselves after the first layout.
        View root = controller.get().getWindow().getDecorView();
        // Exact specs give the window a fixed phone-sized frame, so layout-dependent code sees the
        // same size on every run.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // Global-layout listeners are fired by hand, and the following idle runs whatever they
        // post to the main looper.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Each title comes from a fresh view built with getView(i, null, grid), so it reads what the
     * adapter binds, not what happens to be on screen; every item layout must hold a TextView with
     * id description.
     */
    private static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            titles.add(((TextView) item.findViewById(R.id.description)).getText().toString());
        }
        return titles;
    }

    /**
     * The item id passed equals the position; getNextStartedActivity removes the intent from the
     * shadow's queue, so each call returns only what its own click started, or null if it started
     * nothing.
     */
    private static Intent click(android.app.Activity activity, GridView grid, int position) {
        View item = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(item, position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void helpGridListsItsItemsAndEachOpensItsScreen() {
        HelpActivity help = start(HelpActivity.class, null);
        ViewGroup helpContainer = help.findViewById(R.id.help_container);
        GridView grid = helpContainer.findViewById(R.id.helpGridView);
        // The clicks below index into this order: 0 instructions, 2 the TKSA 71 manual, 3 apps, 4
        // support, 5 distributor, 6 feedback.
        assertEquals(List.of("Instructions for use", "TKSA 51", "TKSA 71", "Apps", "Request support",
                "Find a distributor", "Give feedback"), titles(grid));
        // Both grids use the id helpGridView, so each is looked up inside its own container; an
        // activity-wide lookup would return the first grid only.
        GridView legal = ((ViewGroup) help.findViewById(R.id.legal_container)).findViewById(R.id.helpGridView);
        assertEquals(List.of("Legal"), titles(legal));

        assertEquals(IfuActivity.class.getName(), click(help, grid, 0).getComponent().getClassName());
        // The manual tile reopens HelpActivity with a new intent, which is kept and started below
        // to reach its video grid.
        Intent manual = click(help, grid, 2);
        assertEquals(HelpActivity.class.getName(), manual.getComponent().getClassName());
        Intent apps = click(help, grid, 3);
        assertEquals("apps", apps.getStringExtra("screen"));
        Intent support = click(help, grid, 4);
        assertEquals(Intent.ACTION_SENDTO, support.getAction());
        assertEquals("mailto:support@mail.example", support.getDataString());
        assertEquals(Intent.ACTION_VIEW, click(help, grid, 5).getAction());
        assertEquals("mailto:feedback@mail.example", click(help, grid, 6).getDataString());
        assertEquals(LegalActivity.class.getName(), click(help, legal, 0).getComponent().getClassName());

        // A manual lists the videos; a video opens the player on its raw resource.
        HelpActivity videos = start(HelpActivity.class, manual);
        GridView videoGrid = videos.findViewById(R.id.videoGridView);
        // A video title puts its section and its name on two lines of one text.
        assertEquals("Setup\nMounting the measuring units", titles(videoGrid).get(0));
        Intent video = click(videos, videoGrid, 0);
        assertEquals("video_mounting", video.getStringExtra("video"));
        VideoActivity player = start(VideoActivity.class, video);
        String uri = shadowOf((VideoView) player.findViewById(R.id.video)).getVideoURIString();
        // The URI is built from the package name and the raw resource name carried in the intent's
        // video extra.
        assertEquals("android.resource://com.soltador.train/raw/video_mounting", uri);
        // The URI string alone does not prove the clip is packaged, so the raw resource is also
        // resolved by name; zero would mean it is missing.
        assertTrue(RuntimeEnvironment.getApplication().getResources().getIdentifier("video_mounting", "raw",
                "com.soltador.train") != 0);

        // The apps list opens a store link.
        HelpActivity appList = start(HelpActivity.class, apps);
        View shaftAlignment = appList.findViewById(R.id.shaftAlignmentApp);
        assertEquals("Shaft Alignment", ((TextView) shaftAlignment.findViewById(R.id.titleView)).getText().toString());
        // The tile starts an intent on the store's details link for the app's package.
        shaftAlignment.performClick();
        assertEquals("market://details?id=com.soltador.shaftalignment",
                shadowOf(appList).getNextStartedActivity().getDataString());
    }

    @Test
    public void ifuAndLegalShowTheirPages() {
        // The title and subtitle extras carry string resource ids as ints, not text.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IfuActivity.class)
                .putExtra("title", R.string.HelpKey).putExtra("subtitle", R.string.HelpInstructionsForUseKey);
        IfuActivity ifu = start(IfuActivity.class, intent);
        // The page path contains the language folder en, which matches the English locale the test
        // runs in.
        assertEquals("file:///android_asset/en/ifu/index.html",
                shadowOf((WebView) ifu.findViewById(R.id.webview)).getLastLoadedUrl());

        intent = new Intent(RuntimeEnvironment.getApplication(), LegalActivity.class).putExtra("title", R.string.HelpKey);
        LegalActivity legal = start(LegalActivity.class, intent);
        WebView webView = legal.findViewById(R.id.webview);
        assertEquals("file:///android_asset/en/legal/LegalTermsConditions.html", shadowOf(webView).getLastLoadedUrl());
        ((RadioButton) legal.findViewById(R.id.privacy_policy)).performClick();
        // Each radio button swaps the page in the same WebView, so the last loaded URL follows the
        // selection.
        assertEquals("file:///android_asset/en/legal/LegalPrivacyPolicy.html", shadowOf(webView).getLastLoadedUrl());
        ((RadioButton) legal.findViewById(R.id.ownership)).performClick();
        assertEquals("file:///android_asset/en/legal/LegalOwnership.html", shadowOf(webView).getLastLoadedUrl());
        // A loaded URL does not show the file exists, so each page is opened from the assets and
        // closed at once; a missing one fails with its path.
        for (String page : new String[]{"en/ifu/index.html", "en/legal/LegalTermsConditions.html",
                "en/legal/LegalPrivacyPolicy.html", "en/legal/LegalOwnership.html"}) {
            try {
                legal.getAssets().open(page).close();
            } catch (java.io.IOException e) {
                throw new AssertionError(page + " is missing", e);
            }
        }
    }

    @Test
    public void newsMarksItselfViewed() {
        start(VerticalAppPromoActivity.class, null);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("NewsViewed", false));
    }

    @Test
    public void debugListsStoredCrashesSwitchesLoggingAndMailsACrash() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof TKSAExceptionHandler);
        // Calling the handler directly records the crash in preferences, and
        // readExceptionsFromPrefs then returns it at index 0.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        TKSAException stored = TKSAExceptionHandler.readExceptionsFromPrefs(RuntimeEnvironment.getApplication()).get(0);

        // commit writes at once, so the preference is set before DebugActivity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("logging", true).commit();
        // Started by its component name, as `am start -n` does from outside the app
        Intent byName = new Intent().setComponent(new ComponentName("com.soltador.train", DebugActivity.class.getName()));
        // Only an exported activity can be started by component name from outside the app.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(byName, 0).activityInfo.exported);
        DebugActivity debug = start(DebugActivity.class, byName);
        // The row for a stored crash carries the crash's identifier as its view id.
        TextView crash = ((ViewGroup) debug.findViewById(R.id.exceptions_holder)).findViewById(stored.getIdentifier());
        assertNotNull(crash);

        // The checkbox shows the logging preference a moment after the start, and switches it.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        android.widget.CheckBox logging = debug.findViewById(R.id.logging_checkbox);
        // The checkbox shows the preference only after the delayed post that the one-second idle
        // runs.
        assertTrue(logging.isChecked());
        // One click sets both the preference and Log.isEnabled to false; the second click turns
        // logging back on.
        logging.performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(debug).getBoolean("logging", true));
        assertFalse(Log.isEnabled());
        logging.performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(Log.isEnabled());

        // A click on a crash row opens a dialog, and its positive button starts a chooser whose
        // EXTRA_INTENT holds a mail intent with an empty mailto address.
        crash.performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent chooser = shadowOf(debug).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
    }
}
