/*
 * Shows one of three bundled legal HTML pages (terms and conditions, privacy policy, ownership) in
 * a WebView, switched by a segmented radio group. The static startActivity helper passes title,
 * subtitle and tracker ids in the intent and uses a shared-element transition only when a view is
 * given. mScreen names the page on display; loadScreen is the one place that loads a page and
 * updates it. All four values are saved in onSaveInstanceState and read back by setFields, which
 * prefers saved state over the intent.
 */
package com.soltador.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.soltador.common.R;
import com.soltador.utilities.FontLoader;

import info.hoang8f.android.segmented.SegmentedGroup;

public class LegalActivity extends ToolbarActivity {
  private static final String TITLE_EXTRA = "title";
  private static final String SUBTITLE_EXTRA = "subtitle";
  private static final String TRACKER_EXTRA = "tracker";
  private static final String SCREEN_EXTRA = "screen";

  private static final String SCREEN_NAME_TNC = "Terms and Conditions";
  private static final String SCREEN_NAME_PRIVACY = "Privacy Policy";
  private static final String SCREEN_NAME_OWNERSHIP = "Ownership";

  private int mTitle;
  /**
   * 0 means no subtitle; onCreate then leaves the toolbar subtitle unset.
   */
  private int mSubtitle = 0;
  private int mTrackerResource;

  /**
   * Always one of the three SCREEN_NAME constants once setFields has run, since null is replaced
   * with the terms page.
   */
  private String mScreen = SCREEN_NAME_TNC;

  private WebView mWebView;

  public static void startActivity(AppCompatActivity activity, int title, int subtitle, View v,
                                   int trackerResource) {

    Intent intent = new Intent(activity, LegalActivity.class);
    intent.putExtra(TITLE_EXTRA, title);
    intent.putExtra(SUBTITLE_EXTRA, subtitle);
    intent.putExtra(TRACKER_EXTRA, trackerResource);

    // With a null view there is no shared element, so the activity starts without a scene
    // transition.
    if (v != null) {
      activity.startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(activity, v,
        "transition_legal").toBundle());
    }
    else {
      activity.startActivity(intent);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before super.onCreate and setContentView, or the framework
    // throws.
    getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
    getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_legal);

    setFields(savedInstanceState);

    setupToolbar(true);
    setBackText(getString(mTitle), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });

    setToolbarTitle(null);
    // Guard needed because 0 is not a valid resource id.
    if (mSubtitle != 0) {
      setToolbarSubTitle(mSubtitle);
    }

    SegmentedGroup rg = (SegmentedGroup) findViewById(R.id.segmented_group);
    rg.setTintColor(getResources().getColor(R.color.skf_blue));

    ((RadioButton) findViewById(R.id.terms_and_conditions)).setChecked(true);

    // mWebView must be assigned before loadScreen, which dereferences it.
    mWebView = (WebView) findViewById(R.id.webview);
    // Loads the page restored in mScreen, or terms and conditions on a fresh start.
    loadScreen(mScreen);

    setupSegmentedGroup();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    savedInstanceState.putInt(TITLE_EXTRA, mTitle);
    savedInstanceState.putInt(SUBTITLE_EXTRA, mSubtitle);
    savedInstanceState.putInt(TRACKER_EXTRA, mTrackerResource);
    // Saving the page name lets a recreated activity reload the same page.
    savedInstanceState.putString(SCREEN_EXTRA, mScreen);
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  private void setFields(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      //Restore the activity's state
      mTitle = savedInstanceState.getInt(TITLE_EXTRA);
      mSubtitle = savedInstanceState.getInt(SUBTITLE_EXTRA);
      mTrackerResource = savedInstanceState.getInt(TRACKER_EXTRA);
      mScreen = savedInstanceState.getString(SCREEN_EXTRA);
    }
    // If primary bundle is null, check the intent for arguments
    else {
      Intent intent = getIntent();
      mTitle = intent.getIntExtra(TITLE_EXTRA, 0);
      mSubtitle = intent.getIntExtra(SUBTITLE_EXTRA, 0);
      mTrackerResource = intent.getIntExtra(TRACKER_EXTRA, 0);
      // startActivity never sets this extra, so on a fresh launch it is null and the check below
      // picks terms and conditions.
      mScreen = intent.getStringExtra(SCREEN_EXTRA);
    }
    if (mScreen == null) {
      mScreen = SCREEN_NAME_TNC;
    }
  }

  public void onRadioButtonClicked(View view) {
    // Ignores events for a button that is not checked, so only the newly selected page loads.
    boolean checked = ((RadioButton) view).isChecked();
    if (!checked) {
      return;
    }

    // A view whose id matches none of the three buttons leaves the current page unchanged.
    int id = view.getId();
    if (id == R.id.terms_and_conditions) {
      loadScreen(SCREEN_NAME_TNC);
    }
    else if (id == R.id.privacy_policy) {
      loadScreen(SCREEN_NAME_PRIVACY);
    }
    else if (id == R.id.ownership) {
      loadScreen(SCREEN_NAME_OWNERSHIP);
    }
  }

  private void loadScreen(String screen) {
    if (SCREEN_NAME_OWNERSHIP.equals(screen)) {
      mWebView.loadUrl("file:///android_asset/" + getLocaleDirectory() + "/legal/LegalOwnership.html");
      mScreen = SCREEN_NAME_OWNERSHIP;
    }
    else if (SCREEN_NAME_PRIVACY.equals(screen)) {
      mWebView.loadUrl("file:///android_asset/" + getLocaleDirectory() + "/legal/LegalPrivacyPolicy.html");
      mScreen = SCREEN_NAME_PRIVACY;
    }
    else {
      mWebView.loadUrl("file:///android_asset/" + getLocaleDirectory() + "/legal/LegalTermsConditions.html");
      mScreen = SCREEN_NAME_TNC;
    }
  }

  private void setupSegmentedGroup() {
    RadioButton button = (RadioButton) findViewById(R.id.terms_and_conditions);
    // The three segment buttons all get the same FontLoader typeface.
    button.setTypeface(FontLoader.getTypeface(this, 1));

    button = (RadioButton) findViewById(R.id.privacy_policy);
    button.setTypeface(FontLoader.getTypeface(this, 1));

    button = (RadioButton) findViewById(R.id.ownership);
    button.setTypeface(FontLoader.getTypeface(this, 1));
  }

  /**
   * Always "en", so the legal pages load from the en folder whatever the device language.
   */
  private String getLocaleDirectory() {
    return "en";
  }
}
