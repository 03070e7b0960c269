/*
 * Dialog activity that hosts the barcode reader fragment and returns the first barcode the
 * fragment reports. onCreate reuses a fragment found under its tag, which happens after
 * recreation, and otherwise adds a new one; either way it registers itself as the listener. A
 * detection is placed in the result intent under EXTRA_BARCODE_KEY with RESULT_OK and the activity
 * finishes, while pressing back reports RESULT_CANCELED.
 */
package com.soltador.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.vision.barcode.Barcode;
import com.soltador.common.R;
import com.soltador.common.fragment.BarcodeReaderFragment;
import com.soltador.utilities.Log;

public class BarcodeReaderActivity extends AppCompatActivity implements BarcodeReaderFragment.BarcodeReaderListener {

    public static final String TAG = BarcodeReaderActivity.class.getSimpleName();

    /**
     * The caller reads the detected Barcode from the result intent under this key.
     */
    public static final String EXTRA_BARCODE_KEY = "EXTRA_BARCODE_KEY";

    /**
     * Initializes the UI and adds the barcode reader fragment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v(TAG, "onCreate()");

        setContentView(R.layout.activity_for_dialog);

        if(getResources().getBoolean(R.bool.landscapeOnly)) {
            // When the landscapeOnly resource is set, this screen locks to sensor portrait, and
            // onConfigurationChanged applies that lock again.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        BarcodeReaderFragment fragment = (BarcodeReaderFragment) getSupportFragmentManager()
                .findFragmentByTag(BarcodeReaderFragment.TAG);

        if(fragment == null) {
            fragment = BarcodeReaderFragment.newInstance();

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, BarcodeReaderFragment.TAG)
                    .commit();
        }

        // The listener is set right after the fragment is added or restored. Until then a detection
        // has no listener to report to.
        fragment.setListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.v(TAG, "onConfigurationChanged()");

        if(getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The result is set after the superclass handles back, so the caller sees RESULT_CANCELED
        // when leaving by back.
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    public void onBarcodeDetected(Barcode barcode) {

        Log.d(TAG, "onBarcodeDetected " + barcode);

        Intent intent = new Intent();
        intent.putExtra(EXTRA_BARCODE_KEY, barcode);
        setResult(Activity.RESULT_OK, intent);
        // Finishes right after the first barcode reported, which delivers that barcode to the
        // caller.
        finish();
    }

}
