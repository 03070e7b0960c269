/*
 * Shows a dialog-style screen about a stationary and a movable measuring unit, and lets the user
 * share that information as plain text. The static starter puts both units into the intent under
 * fixed keys. onCreate reads them back and passes them to a ShowInfoFragment. The fragment calls
 * back through onClose to finish the activity and through onShare, which builds one text body and
 * sends it out with an ACTION_SEND intent.
 */
package com.soltador.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import com.soltador.common.R;
import com.soltador.common.fragment.ShowInfoFragment;
import com.soltador.common.measuringunit.MeasuringUnit;

import java.util.Map;
import java.util.Set;

/**
 * Activity used for showing information about the argument units that are passed to the activity.
 */
public class ShowInfoActivity extends Activity implements ShowInfoFragment.FragmentListener {

    /**
     * Extra keys shared by startActivity and onCreate; both sides must use the same strings, or
     * the units arrive as null.
     */
    private static final String STATIONARY_TAG = "Stationary";
    private static final String MOVABLE_TAG = "Movable";
    private ShowInfoFragment mInfoFragment;              // Where interaction with user takes place

    /**
     * Starts the activity and passes the measuring units and the context to the activity.
     *
     * @param activityContext the activity used as context
     * @param stationary  MeasuringUnit instance of the stationary device.
     * @param movable     MeasuringUnit instance of the movable device.
     */
    public static void startActivity(Activity activityContext, MeasuringUnit stationary, MeasuringUnit movable) {
        Intent intent = new Intent(activityContext, ShowInfoActivity.class);
        // Either unit may be null; onCreate then reads it back as null and passes it on to the
        // fragment.
        intent.putExtra(STATIONARY_TAG, stationary);
        intent.putExtra(MOVABLE_TAG, movable);
        activityContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_for_dialog);
        // Force landscape orientation where required
        if (getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);               // Locking to landscape view
        }

        MeasuringUnit stationary = null;
        MeasuringUnit movable = null;

        // With no extras at all, both units stay null and the fragment is still created.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            stationary = bundle.getParcelable(STATIONARY_TAG);
            movable = bundle.getParcelable(MOVABLE_TAG);
        }

        // After recreation the fragment manager already holds the fragment under its tag, so a new
        // one is added only when none is found.
        mInfoFragment = (ShowInfoFragment) getFragmentManager().findFragmentByTag(ShowInfoFragment.TAG);
        if (mInfoFragment == null) {
            mInfoFragment = ShowInfoFragment.newInstance(stationary, movable);
            getFragmentManager().beginTransaction().add(R.id.container, mInfoFragment, ShowInfoFragment.TAG).commit();
            mInfoFragment.setListener(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Force landscape orientation where required
        if (getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);               // Locking to landscape view
        }
    }

    @Override
    public void onClose() {
        finish();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onShare(Object info) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        // If info is neither a String[] nor a Map, share stays empty and only the email and
        // subject extras are sent.
        String share = "";

        // For example, {"A","B"} gives the app name, then ":\nA;\nB;\n".
        if(info instanceof String[]) {
            share = (getResources().getString(R.string.app_name)) + ":\n";
            String[] theInfo = (String[])info;
            for(String inf : theInfo){
                share += inf+";\n";
            }
            sharingIntent.setData(Uri.parse(share));
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, share);
        }
        else if(info instanceof Map) {
            // Each entry becomes "key: value" followed by a newline and a space, in the map's
            // key-set order; for example, {serial=12} gives "Info:\nserial: 12\n ".
            share = "Info:\n";
            Map<String, ?> theInfo = (Map<String, ?>)info;
            Set<String> tags = theInfo.keySet();

            for(String tag : tags) {
                share += tag+": "+theInfo.get(tag) + "\n ";
            }
            sharingIntent.setData(Uri.parse(share));
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, share);
        }
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.AboutKey));

        startActivity(sharingIntent);
    }
}
