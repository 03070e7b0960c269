/*
 * Shows a bundled HTML help page in a WebView under a toolbar whose back text and title come from
 * two string resource ids. The ids are read from saved state or the launching intent, and saved
 * again in onSaveInstanceState. The static startActivity helper packs the ids into the intent and
 * starts the activity with a shared-element transition. The asset folder is the device language
 * when the asset root holds a folder of that name, else "en".
 */
package com.soltador.common.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.soltador.common.R;
import com.soltador.utilities.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class IfuActivity extends ToolbarActivity {
  private static final String TAG = "IfuActivity";
  private static final String TITLE_EXTRA = "title";
  private static final String SUBTITLE_EXTRA = "subtitle";

  /**
   * String resource ids for the back text and toolbar title; 0 when the intent carries no matching
   * extra.
   */
  private int mTitle;
  private int mSubtitle;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before super.onCreate and setContentView add content, or
    // the framework throws.
    getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
    getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_ifu);

    // Must run before getString(mTitle) and setToolbarTitle(mSubtitle), which read the ids it
    // fills in.
    setFields(savedInstanceState);

    setupToolbar(true);
    setBackText(getString(mTitle), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    setToolbarTitle(mSubtitle);
    setToolbarSubTitle(null);

    WebView webView = (WebView) findViewById(R.id.webview);
    webView.loadUrl("file:///android_asset/" + getLocaleDirectory() + "/ifu/index.html");
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Keeps the ids so a recreated activity restores them without relying on the intent.
    savedInstanceState.putInt(TITLE_EXTRA, mTitle);
    savedInstanceState.putInt(SUBTITLE_EXTRA, mSubtitle);
    super.onSaveInstanceState(savedInstanceState);
  }

  private void setFields(Bundle savedInstanceState) {
    // Saved state takes priority over the intent whenever the activity is recreated.
    if (savedInstanceState != null) {
      //Restore the activity's state
      mTitle = savedInstanceState.getInt(TITLE_EXTRA);
      mSubtitle = savedInstanceState.getInt(SUBTITLE_EXTRA);
    }
    // If primary bundle is null, check the intent for arguments
    else {
      Intent intent = getIntent();
      mTitle = intent.getIntExtra(TITLE_EXTRA, 0);
      mSubtitle = intent.getIntExtra(SUBTITLE_EXTRA, 0);
    }
  }

  private String getLocaleDirectory() {
    String language = Locale.getDefault().getLanguage();
    List<String> resources = new ArrayList<String>();
    Log.d(TAG, "language is set to " + language);
    // Lists only top-level asset names; on IOException the list stays empty and the result falls
    // back to "en".
    try {
      resources = Arrays.asList(this.getResources().getAssets().list(""));
    } catch (IOException e) {
      e.printStackTrace();
    }
    Log.d(TAG, "Resources:");
    Iterator<String> iterator = resources.iterator();
    while (iterator.hasNext()) {
      Log.d(TAG, "   " + iterator.next());
    }
    // Exact match on the language code alone, so region variants share one folder.
    if (resources.contains(language)) {
      Log.d(TAG, "Found resources for " + language);
      return language;
    }
    else {
      Log.d(TAG, "Did not found resources, using default");
      return "en";
    }
  }

  public static void startActivity(AppCompatActivity activity, int title, int subtitle, View v,
                                   int trackerResource) {

    Intent intent = new Intent(activity, IfuActivity.class);
    intent.putExtra(TITLE_EXTRA, title);
    intent.putExtra(SUBTITLE_EXTRA, subtitle);

    // The view v becomes the shared element under the name "transition_ifu", used by the
    // transition features requested in onCreate.
    activity.startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(activity, v,
      "transition_ifu").toBundle());
  }
}
