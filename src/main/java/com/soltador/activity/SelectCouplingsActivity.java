/*
 * Shows SelectCouplingsFragment in a dialog-style window and returns the user's choice to the
 * caller. startForResult passes the starting value under KEY_COUPLINGS, a touch outside the window
 * asks the fragment to report its selection, and onSelectedCouplings sends it back as an OK result
 * and finishes.
 */
package com.soltador.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.soltador.train.R;
import com.soltador.train.fragment.SelectCouplingsFragment;
import com.soltador.utilities.Log;

public class SelectCouplingsActivity extends AppCompatActivity
		implements SelectCouplingsFragment.OnSelectCouplingsFragmentChangedListener {

	private static final String TAG = SelectCouplingsActivity.class.getSimpleName();

	private SelectCouplingsFragment mSelectCouplingsFragment;


	/**
	 * Uses a shared-element transition named "tolerances" from v when a view is given, otherwise a
	 * plain start.
	 */
	public static void startForResult(final AppCompatActivity callingActivity, final View v, final int requestCode,
			final int couplingId) {
		Log.v(TAG, "startForResult() " + requestCode + " " + couplingId);

		Intent intent = new Intent(callingActivity, SelectCouplingsActivity.class);

		Bundle extras = new Bundle();
		extras.putInt(KEY_COUPLINGS, couplingId);

		intent.putExtras(extras);
		if (v != null) {
			ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(callingActivity, v,
					"tolerances");
			callingActivity.startActivityForResult(intent, requestCode, options.toBundle());
		}
		else {
			callingActivity.startActivityForResult(intent, requestCode);
		}
	}

	public static final String KEY_COUPLINGS = "KEY_COUPLINGS";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate()");

		// NOT_TOUCH_MODAL lets outside touches pass to windows behind; WATCH_OUTSIDE_TOUCH also
		// delivers them here as ACTION_OUTSIDE, which onTouchEvent handles.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

		setContentView(R.layout.activity_for_dialog);

		if (getResources().getBoolean(R.bool.landscapeOnly)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		Bundle extras = getIntent().getExtras();

		// The lookup by tag reuses a fragment restored after recreation instead of adding a second
		// one, so the extra is required only when a new fragment is created.
		mSelectCouplingsFragment = (SelectCouplingsFragment) getSupportFragmentManager().findFragmentByTag(
				SelectCouplingsFragment.class.getSimpleName());

		if (mSelectCouplingsFragment == null) {

			if (!extras.containsKey(KEY_COUPLINGS)) {
				throw new RuntimeException("Need to define " + KEY_COUPLINGS + " to start "
						+ this.getClass().getSimpleName());
			}
			mSelectCouplingsFragment = SelectCouplingsFragment
					.newInstance(extras.getInt(KEY_COUPLINGS));

			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, mSelectCouplingsFragment, SelectCouplingsFragment.class.getSimpleName())
					.commit();
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.v(TAG, "onConfigurationChanged()");
		// The landscape lock is applied again after every configuration change, not only in
		// onCreate.
		if (getResources().getBoolean(R.bool.landscapeOnly)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes outside touches and lets the fragment report its selection, which comes back
		// through onSelectedCouplings.
		if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
			mSelectCouplingsFragment.triggerSelectCouplingEvent();
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onSelectedCouplings(int couplings) {
		Log.e(TAG, "onSelectedCouplings() " + couplings);
		Intent intent = new Intent();
		// The result uses the same key the caller used, so the caller reads KEY_COUPLINGS from the
		// returned intent.
		intent.putExtra(KEY_COUPLINGS, couplings);
		setResult(RESULT_OK, intent);
		finish();
	}

}
