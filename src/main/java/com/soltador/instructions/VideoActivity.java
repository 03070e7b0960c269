/*
 * Shows a bundled raw video under a toolbar with a title and subtitle. The static startActivity
 * packs the string resource ids, video name and tracker id into an intent and launches with a
 * shared-element transition; onCreate reads them back through setFields, from the saved state if
 * present or else from that intent, then builds the toolbar and starts playback. The mPlaying flag
 * ties the flow together: startVideo and onResume set it, onPause and onCompletion clear it, and
 * taps on the frame restart the video only while it is false. onPause keeps the playback position
 * in stopPosition, which onResume seeks back to.
 */
package com.soltador.instructions;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;

import com.soltador.utilities.FontLoader;
import com.soltador.utilities.R;

public class VideoActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener, View.OnClickListener {

    /**
     * These keys name both the intent extras and the saved-state entries, so setFields reads
     * either source the same way.
     */
    private static final String SUBTITLE_EXTRA = "subtitle";
    private static final String TITLE_EXTRA = "title";
    private static final String TAG = "VideoActivity";
    private static final String TRACKER_EXTRA = "tracker";
    private static final String VIDEO_EXTRA = "video";

    private int mCurrentPosition = 0;
    private FrameLayout mFrame;
    private MediaPlayer mMediaPlayer;
    private ImageView mPlayButton;
    private int mStopPosition;
    private Toolbar mToolbar;
    private VideoView mVideoView;
    private int mSubtitle;
    private int mTitle;
    private String mVideo;
    private int mTrackerResource;
    int stopPosition;

    private boolean mPlaying = false;
    private boolean mPaused;

    public static void startActivity(Activity activity, int title, int subtitle, String video, View startView, int
            trackerResourceId) {
        Intent intent = new Intent(activity, VideoActivity.class);
        intent.putExtra(TITLE_EXTRA, title);
        intent.putExtra(SUBTITLE_EXTRA, subtitle);
        intent.putExtra(VIDEO_EXTRA, video);
        intent.putExtra(TRACKER_EXTRA, trackerResourceId);
        // The startView is animated into the new screen under the shared name "transition_video".
        Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                activity, startView, "transition_video").toBundle();
        activity.startActivity(intent, bundle);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView add content,
        // otherwise the window rejects them.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // Fields are filled before setActionBar, which uses mTitle and mSubtitle as string
        // resource ids.
        setFields(savedInstanceState);
        MediaController mediaController = new MediaController(this);
        mediaController.show();

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mFrame = (FrameLayout) findViewById(R.id.frame);
        mVideoView = (VideoView) findViewById(R.id.video);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setMediaController(mediaController);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer pMediaPlayer) {
                mMediaPlayer = pMediaPlayer;
            }
        });

        mediaController.setMediaPlayer(mVideoView);
        mediaController.setAnchorView(mVideoView);
        mPlayButton = (ImageView) findViewById(R.id.play_button);
        mFrame.setOnClickListener(this);
        setActionBar(mTitle, mSubtitle);

        setFrame();

        startVideo();

        // With no kept position the seek goes to 1 ms; onResume runs after onCreate and seeks
        // again to stopPosition, which is 0 on a fresh start.
        if (mCurrentPosition > 0) {
            mVideoView.seekTo(mCurrentPosition);
        } else {
            mVideoView.seekTo(1);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape swaps the force-not-fullscreen flag for fullscreen; portrait does the reverse
        // and also clears the frame background.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            mToolbar.setVisibility(View.VISIBLE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            mToolbar.setVisibility(View.VISIBLE);
            mFrame.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The position is kept only if the video was playing, so a finished or already paused
        // video leaves stopPosition at its last value.
        if (mVideoView.isPlaying()) {
            stopPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
            mPlaying = false;
            mPaused = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback always resumes here, even after the video has completed; with stopPosition 0 it
        // starts from the beginning.
        mVideoView.seekTo(stopPosition);
        mVideoView.start();
        mPlaying = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the launch parameters are saved; the playback position is not, so a recreated
        // activity starts the video afresh through startVideo in onCreate.
        outState.putInt(TITLE_EXTRA, mTitle);
        outState.putInt(SUBTITLE_EXTRA, mSubtitle);
        outState.putString(VIDEO_EXTRA, mVideo);
        outState.putInt(TRACKER_EXTRA, mTrackerResource);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View pView) {
        if (pView == mFrame) {
            // mPlaying is true from startVideo or onResume until completion or pause, so taps
            // during playback are ignored.
            if (mPlaying) {
                return;
            } else {
                // The play button, shown by onCompletion, is hidden as playback restarts.
                mPlayButton.setVisibility(View.GONE);
                startVideo();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Clearing mPlaying here is what lets the next tap on the frame start the video again.
        mPlayButton.setVisibility(View.VISIBLE);
        mPlaying = false;
        mPaused = true;
    }

    private void setFields(Bundle savedInstanceState) {
        // A non-null bundle means the activity is being recreated, so the values saved in
        // onSaveInstanceState win over the intent; missing int extras fall back to 0 and a missing
        // video name to null.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getInt(TITLE_EXTRA);
            mSubtitle = savedInstanceState.getInt(SUBTITLE_EXTRA);
            mVideo = savedInstanceState.getString(VIDEO_EXTRA);
            mTrackerResource = savedInstanceState.getInt(TRACKER_EXTRA);
        } else {
            Intent intent = getIntent();
            mTitle = intent.getIntExtra(TITLE_EXTRA, 0);
            mSubtitle = intent.getIntExtra(SUBTITLE_EXTRA, 0);
            mVideo = intent.getStringExtra(VIDEO_EXTRA);
            mTrackerResource = intent.getIntExtra(TRACKER_EXTRA, 0);
        }
    }

    private void setFrame() {
        // Compares the display's pixel width and height, so a square display counts as portrait
        // and gets the transparent background.
        if (!isInLandscapeMode()) {
            mFrame.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
    }

    private void setActionBar(int title, int subtitle) {
        // The toolbar must be found before this call, as onCreate does, because it becomes the
        // support action bar.
        setSupportActionBar(mToolbar);

        getSupportActionBar().setElevation(10);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle(title);
        setToolbarSubTitle(subtitle);
        // The up arrow goes through onBackPressed, which only defers to the default back handling.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                onBackPressed();
            }
        });
    }

    private boolean isInLandscapeMode() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (metrics.widthPixels > metrics.heightPixels);
    }

    private void setToolbarTitle(int resid) {
        mToolbar.setTitle(resid);
        // FontLoader looks up the toolbar TextView showing this title; when none is found the
        // default font stays.
        TextView textView = FontLoader.getTextViewBasedOnText(mToolbar.getTitle(), mToolbar);
        if (textView != null) {
            textView.setTypeface(FontLoader.getTypeface(this, 0));
        }
    }

    private void setToolbarSubTitle(int resid) {
        mToolbar.setSubtitle(resid);
        TextView textView = FontLoader.getTextViewBasedOnText(mToolbar.getSubtitle(), mToolbar);
        if (textView != null) {
            textView.setTypeface(FontLoader.getTypeface(this, 1));
        }
    }

    private void startVideo() {
        mPlaying = true;
        String uriPath = "android.resource://" + getApplicationContext().getPackageName() + "/raw/" + mVideo;
        Uri uri = Uri.parse(uriPath);
        mVideoView.setVideoURI(uri);
        mVideoView.requestFocus();
        // Puts the video surface above its window, so it draws over the other views.
        mVideoView.setZOrderOnTop(true);
        mVideoView.start();
    }
}
