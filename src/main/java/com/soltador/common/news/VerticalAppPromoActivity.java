/*
 * Hosts VerticalAppPromoFragment in a dialog-style layout. The fragment is added to the container
 * only once, under its tag. When the landscapeOnly resource is true, the screen is held in
 * sensor-driven landscape both at creation and after configuration changes.
 */
package com.soltador.common.news;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.soltador.common.R;

/**
 * VerticalAppPromoActivity class.
 *
 * <PRE>
 *
 *   Controller class for the Vertical App Promo Activity.
 *
 * </PRE>
 */
public class VerticalAppPromoActivity extends AppCompatActivity {

    // ----------------------------------------------------------------------------
    // PUBLIC METHODS
    // ----------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_for_dialog);

        final boolean landscapeOnly = getResources().getBoolean(R.bool.landscapeOnly);
	    if (landscapeOnly) {
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	    }

        // Looking the fragment up by tag lets an activity recreated from saved state reuse the
        // restored fragment instead of stacking a second copy in the container.
        final VerticalAppPromoFragment promoFragment = (VerticalAppPromoFragment) getSupportFragmentManager().findFragmentByTag(VerticalAppPromoFragment.TAG);

        if (promoFragment == null) {
            final VerticalAppPromoFragment verticalAppPromoFragment = VerticalAppPromoFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container,
                            verticalAppPromoFragment, VerticalAppPromoFragment.TAG).commit();

        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the landscape lock, because the activity is not recreated when it handles a
        // configuration change itself, so onCreate does not run again.
        final boolean landscapeOnly = getResources().getBoolean(R.bool.landscapeOnly);
        if (landscapeOnly) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }
}
