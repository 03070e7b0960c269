/*
 * Picks one of three layouts from the "screen" extra. With no extra or an unknown value, it shows
 * the help grid above the legal tile. With "videos", it shows a video grid titled by a device
 * name. With "apps", it shows the apps list in a dialog layout without this toolbar. The private
 * startActivity relaunches this class with those extras when a manual or apps tile is tapped.
 * Other tiles start their own activities, or reach mail and browser apps through start, which
 * turns a missing app into a toast.
 */
package com.soltador.common.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.soltador.common.R;
import com.soltador.common.fragment.CommonAppsFragment;
import com.soltador.common.fragment.HelpGridFragment;
import com.soltador.common.fragment.LegalFragment;
import com.soltador.common.fragment.VideoGridFragment;
import com.soltador.instructions.VideoActivity;
import com.soltador.utilities.Log;

/**
 * The help screen of the grid's Help tile: the help tiles (HelpGridFragment) above the legal tile
 * (LegalFragment). A measuring unit's manual opens this screen again with its videos
 * (VideoGridFragment), and the apps tile with the list of apps (CommonAppsFragment).
 */
public class HelpActivity extends ToolbarActivity implements
        HelpGridFragment.IHelpGridFragmentListener,
        VideoGridFragment.IVideoGridFragmentListener {

    private static final String TAG = HelpActivity.class.getSimpleName();

    /**
     * Extra keys and the screen values compared in onCreate; any other screen value falls back to
     * the help grid.
     */
    private static final String SCREEN_EXTRA = "screen";
    private static final String TITLE_EXTRA = "title";
    private static final String SCREEN_VIDEOS = "videos";
    private static final String SCREEN_APPS = "apps";

    /**
     * Opens the help grid.
     */
    public static void startActivity(Activity activity) {
        activity.startActivity(new Intent(activity, HelpActivity.class));
    }

    /**
     * Relaunches this screen in another mode; title is a string resource id shown as the toolbar
     * title, e.g. DeviceNameTksa51Key for that unit's videos, and read again in onVideoSelected.
     */
    private static void startActivity(Activity activity, String screen, int title) {
        Intent intent = new Intent(activity, HelpActivity.class);
        intent.putExtra(SCREEN_EXTRA, screen);
        intent.putExtra(TITLE_EXTRA, title);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String screen = getIntent().getStringExtra(SCREEN_EXTRA);

        // The apps list brings its own toolbar, whose Done closes this screen.
        if (SCREEN_APPS.equals(screen)) {
            setContentView(R.layout.activity_for_dialog);
            // Only on first creation: after recreation the fragment manager restores the fragment
            // itself, so adding it again would stack a duplicate.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, CommonAppsFragment.getInstance(), CommonAppsFragment.TAG)
                        .commit();
            }
            // Stops here so none of the toolbar and help-layout setup below runs for the apps
            // list.
            return;
        }

        setContentView(R.layout.activity_help);
        setupToolbar(true);
        // Falls back to the generic help title when launched without a title, as the public
        // startActivity does.
        setToolbarTitle(getIntent().getIntExtra(TITLE_EXTRA, R.string.HelpKey));
        setToolbarSubTitle(null);

        if (savedInstanceState == null) {
            if (SCREEN_VIDEOS.equals(screen)) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.help_container, new VideoGridFragment(), VideoGridFragment.TAG)
                        .commit();
            } else {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.help_container, new HelpGridFragment(), HelpGridFragment.TAG)
                        .add(R.id.legal_container, new LegalFragment(), LegalFragment.TAG)
                        .commit();
            }
        }
    }

    @Override
    public void onIfuSelected(View imageView) {
        IfuActivity.startActivity(this, R.string.HelpKey, R.string.HelpInstructionsForUseKey, imageView, 0);
    }

    @Override
    public void onKnowledgeBaseSelected(View imageView) {
        // No help tile offers a knowledge base.
    }

    @Override
    public void onRequestSupportSelected(View imageView) {
        sendMail(getString(R.string.HelpSupportEmail), getString(R.string.HelpRequestSupportKey));
    }

    @Override
    public void onFindDistributorSelected(View imageView) {
        openPage(getString(R.string.HelpDistributorUrl));
    }

    @Override
    public void onRegisterSelected(View imageView) {
        // No help tile offers a registration.
    }

    @Override
    public void onGiveFeedbackSelected(View imageView) {
        sendMail(getString(R.string.HelpFeedbackEmail), getString(R.string.FeedbackFormKey));
    }

    @Override
    public void onLegalSelected(View imageView) {
        LegalActivity.startActivity(this, R.string.HelpKey, R.string.HelpLegalKey, imageView, 0);
    }

    @Override
    public void onTKSA51ManualSelected(View imageView) {
        startActivity(this, SCREEN_VIDEOS, R.string.DeviceNameTksa51Key);
    }

    @Override
    public void onTKSA71ManualSelected(View imageView) {
        startActivity(this, SCREEN_VIDEOS, R.string.DeviceNameTksa71Key);
    }

    @Override
    public void onAppsSelected(View imageView) {
        startActivity(this, SCREEN_APPS, R.string.AppListTitleKey);
    }

    @Override
    public void onVideoSelected(String video, int titleId, View animImage) {
        // Reuses the title this screen was launched with as the parent title, so a video opened
        // from the DeviceNameTksa71Key grid carries that name; without the extra it is the help
        // title.
        VideoActivity.startActivity(this, getIntent().getIntExtra(TITLE_EXTRA, R.string.HelpKey), titleId, video,
                animImage, 0);
    }

    private void sendMail(String address, String subject) {
        // ACTION_SENDTO with a mailto URI offers only mail apps; the subject becomes the app name,
        // a colon and the given subject.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + ": " + subject);
        start(intent);
    }

    private void openPage(String url) {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Shared launcher for outside apps: when no app handles the intent, startActivity throws
     * ActivityNotFoundException, which is logged and shown as a long toast instead of ending the
     * screen.
     */
    private void start(Intent intent) {
        try {
            // Resolves to the inherited startActivity(Intent), not the static overloads of this
            // class, which take an Activity first.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app for " + intent);
            Toast.makeText(this, R.string.HelpNoAppKey, Toast.LENGTH_LONG).show();
        }
    }
}
