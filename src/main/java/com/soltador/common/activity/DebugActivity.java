/*
 * Debug screen that shows the installed package's version code and name, lists the exceptions
 * TKSAExceptionHandler keeps in preferences, and switches a "logging" preference. The list is
 * rebuilt on every resume, and each row's view id is its exception's identifier, which lets
 * onClick find the exception again and open a dialog. That dialog stores its exception in
 * mSelectedException, which the dialog's button handler reads to share the exception by e-mail or
 * to delete it and rebuild the list. A delayed runnable brings the checkbox in line with
 * Log.isEnabled after startup.
 */
package com.soltador.common.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gc.materialdesign.views.CheckBox;
import com.google.gson.Gson;
import com.soltador.common.R;
import com.soltador.common.debug.TKSAException;
import com.soltador.common.debug.TKSAExceptionHandler;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.Log;

import java.util.List;

/**
 * Shows the app build and version and the stored exceptions. An exception can be
 * shared by e-mail or deleted, and logging can be switched on or off.
 */
public class DebugActivity extends AppCompatActivity implements CheckBox.OnCheckListener, View.OnClickListener, DialogInterface.OnClickListener {

	private static final String TAG = DebugActivity.class.getSimpleName();
	private static final long HAXX_TIMER = 500;	// Delay before the logging checkbox is synced with the logging state


	// Support
	private Toolbar mToolbar;

	// View
	private LinearLayout mExceptionsHolder;

	/**
	 * Recipient put into EXTRA_EMAIL when an exception is shared.
	 */
	private static final String EXTRA_DEVELOPER_EMAIL = "debug@mail.example";

	// Data
	private List<TKSAException> mExceptions = null;
	/**
	 * Set by showExceptionDialog and read by the dialog button handler, which also uses it as its
	 * lock object.
	 */
	private TKSAException mSelectedException = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate and setContentView add content,
		// otherwise the window rejects them.
		getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
		getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug);
		if (getResources().getBoolean(R.bool.landscapeOnly)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		getSupportActionBar().setElevation(10);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setToolbarTitle(getResources().getString(R.string.AppNamePrefixKey));
		setToolbarSubTitle("Debug");
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		// Debugging header
		TextView build 			= (TextView) 	findViewById(R.id.build);
		TextView version 		= (TextView) 	findViewById(R.id.version);

		// Holder for exceptions
		mExceptionsHolder = (LinearLayout) findViewById(R.id.exceptions_holder);

		// Enable logging
		((CheckBox) findViewById(R.id.logging_checkbox)).setOncheckListener(this);

		// Sync the logging checkbox a bit later
		new Handler().postDelayed(mSetLoggingCheckBox, HAXX_TIMER);

		// The version code is turned into text by string concatenation; if the package lookup
		// fails, both fields keep their layout text.
		PackageManager manager = getPackageManager();
		if (manager != null) {
			try {
				PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
				build.setText("" + info.versionCode);
				version.setText(info.versionName);
			} catch (PackageManager.NameNotFoundException ex) {
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getBoolean(R.bool.landscapeOnly)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads from preferences each time the screen returns, so exceptions stored in the
		// meantime appear.
		updateExceptionsView();
	}

	@Override
	public void onCheck(boolean checked) {
		// Only the preference is written here; Log's enabled state is not changed directly.
		android.util.Log.i(TAG, "Setting logging to " + checked);
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("logging", checked);
		editor.apply();
	}


	@Override
	public void onClick(View view) {
		android.util.Log.v(TAG, "onClick()");
		// Only the TextViews built in updateExceptionsView carry exception ids; findById maps the
		// view id back to the list read on the last refresh.
		if (!(view instanceof TextView)) {
			return;// Not an TextView
		}

		TextView selected = (TextView) view;
		TKSAException exception = TKSAException.findById(selected.getId(), mExceptions);
		if (exception == null) {
			return;// No exception with this id in the list
		}

		showExceptionDialog(exception);
	}

	// ---------
	// OnClickListener
	// ---------

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		// The positive button shares and dismisses, the negative button deletes and rebuilds the
		// list only when deleteException reports success, and the neutral button just dismisses.
		synchronized(mSelectedException) {
			switch (i) {
				case Dialog.BUTTON_POSITIVE: {
					shareException(mSelectedException);
					dialogInterface.dismiss();
				}
				break;
				// --------------------------------------------------------------------------------------
				case Dialog.BUTTON_NEGATIVE: {
					if (TKSAExceptionHandler.deleteException(this, mSelectedException)) {
						Toast.makeText(this, "Deleted exception " + mSelectedException.getIdentifier(), Toast.LENGTH_SHORT).show();
						updateExceptionsView();
					}
					dialogInterface.dismiss();
				}
				break;
				// --------------------------------------------------------------------------------------
				case Dialog.BUTTON_NEUTRAL:
					dialogInterface.dismiss();
					break;
			}
		}
	}

	private Runnable mSetLoggingCheckBox = new Runnable() {
		@Override
		public void run() {
			// Runs once, HAXX_TIMER ms after onCreate, and changes the box only when it disagrees
			// with Log.isEnabled.
			CheckBox box = (CheckBox) findViewById(R.id.logging_checkbox);
			if (box.isCheck() != Log.isEnabled()) {
				android.util.Log.i(TAG, "Setting checkbox from " + box.isCheck() + " -> " + Log.isEnabled());
				box.setChecked(Log.isEnabled());
			}
		}
	};


	private void setToolbarTitle(String title) {
		mToolbar.setTitle(title);
		// FontLoader finds the toolbar's TextView that shows this text so a typeface can be
		// applied; titles get the normal face, while setToolbarSubTitle applies bold.
		final TextView view = FontLoader.getTextViewBasedOnText(mToolbar.getTitle(), mToolbar);
		if (view != null) {
			view.setTypeface(FontLoader.getTypeface(this, Typeface.NORMAL));
		}
	}

	private void setToolbarSubTitle(String title) {
		mToolbar.setSubtitle(title);
		final TextView view = FontLoader.getTextViewBasedOnText(mToolbar.getSubtitle(), mToolbar);
		if (view != null) {
			view.setTypeface(FontLoader.getTypeface(this, Typeface.BOLD));
		}
	}

	private void updateExceptionsView() {
		android.util.Log.v(TAG, "updateExceptionsView()");

		mExceptions = TKSAExceptionHandler.readExceptionsFromPrefs(this);
		mExceptionsHolder.removeAllViews();

		// Both a null and an empty list show the single placeholder row instead.
		if (mExceptions != null && mExceptions.size() > 0) {
			mExceptionsHolder.removeAllViews();
			for (TKSAException exception : mExceptions) {
				// Each entry is logged as JSON at verbose level.
				android.util.Log.v(TAG, new Gson().toJson(exception));
				TextView view = getExceptionView();
				view.setText(exception.getDescription());
				view.setId(exception.getIdentifier());
				view.setOnClickListener(this);

				mExceptionsHolder.addView(view);
			}
		} else {
			mExceptionsHolder.addView(getNoExceptionsView());
		}
	}

	//---------------------------------------------------------------------------------------------
	private TextView getNoExceptionsView() {
		android.util.Log.v(TAG, "getNoExceptionsView()");

		TextView view = getExceptionView();
		view.setText("No exceptions has been logged on device.");
		return view;
	}

	private TextView getExceptionView() {
		android.util.Log.v(TAG, "getExceptionView()");

		TextView view = new TextView(this);
		// Margins and padding are raw pixel values, while setTextSize(16) is in scaled pixels;
		// long descriptions are cut to five lines with an ending ellipsis.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
		params.setMargins(5, 10, 5, 20);
		view.setLayoutParams(params);
		view.setPadding(15, 15, 15, 15);
		view.setTextSize(16);
		view.setMaxLines(5);
		view.setEllipsize(TextUtils.TruncateAt.END);
		view.setTextColor(getResources().getColor(R.color.list_text));

		return view;
	}

	//---------------------------------------------------------------------------------------------
	private void showExceptionDialog(final TKSAException exception) {
		android.util.Log.v(TAG, "showExceptionDialog()");

		// A null exception opens nothing and leaves mSelectedException unchanged.
		if (exception == null) {
			return;
		}

		mSelectedException = exception;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder	.setTitle(exception.getDescription())
				.setMessage(exception.getLongDescription())
				.setPositiveButton("Share?", this)
				.setNegativeButton("Delete?", this)
				.setNeutralButton("Cancel", this)
				.setCancelable(true)
				.show();
	}

	private void shareException(TKSAException exception) {
		android.util.Log.v(TAG, "shareException()");
		if (exception == null) {
			return;
		}

		// ACTION_SENDTO with a bare mailto: URI limits the chooser to e-mail handlers; the subject
		// is the short description and the body the long one. When no handler exists, the
		// exception is caught and a toast is shown.
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_TEXT, exception.getLongDescription());
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {EXTRA_DEVELOPER_EMAIL});
		intent.putExtra(Intent.EXTRA_SUBJECT, exception.getShortDescription());

		try {
			startActivity(Intent.createChooser(intent, "SEND EXCEPTION"));
		} catch (ActivityNotFoundException e) {
			android.util.Log.e(TAG, e.getMessage());
			Toast.makeText(this, "Could not find activity to handle intent", Toast.LENGTH_LONG).show();
		}
	}
}
