/*
 * Shows a dialog-style screen that edits the names of a machine train's components and returns
 * them as an activity result. The caller passes the current names under KEY_COMPONENT_NAMES, and
 * onCreate hands them to a ComponentNamesFragment. When the fragment reports names through
 * onComponentNamesChanged, the activity sets them as its RESULT_OK data and finishes. A touch
 * outside the window also asks the fragment to trigger that event.
 */
package com.soltador.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.soltador.train.R;
import com.soltador.train.fragment.ComponentNamesFragment;
import com.soltador.utilities.Log;

/**
 * Edits the set of names associated with the components of a machine-train.
 **/
public class EditComponentNamesActivity extends AppCompatActivity implements
        ComponentNamesFragment.OnComponentNamesFragmentChangedListener {

    /**
     * The same key names the string array in both the launch extras and the result intent.
     */
    public static final String KEY_COMPONENT_NAMES = "KEY_COMPONENT_NAMES";

    private static final String TAG = EditComponentNamesActivity.class.getSimpleName();

    private ComponentNamesFragment mComponentNamesFragment;

    /**
     * Start a new <code>Activity</code> for result
     *
     * @param activity     the calling AppCompatActivity
     * @param sharedView   an optional view for a scene transition animation.
     * @param requestCode  tag the result received with the request that generated it.
     * @param componentNames the names of the components.
     */
    public static void startForResult(AppCompatActivity activity, View sharedView, int requestCode, String[] componentNames) {
        Log.v(TAG, "startForResult() " + requestCode );
        Intent intent = new Intent(activity, EditComponentNamesActivity.class);
        Bundle extras = new Bundle();
        extras.putStringArray(KEY_COMPONENT_NAMES, componentNames);
        intent.putExtras(extras);
        // Without a shared view the activity starts with no scene transition; with one, the view
        // is matched through the "tolerances" transition name.
        if (sharedView != null) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedView, "tolerances");
            activity.startActivityForResult(intent, requestCode, options.toBundle());
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        // Not-touch-modal lets touches outside the window pass to the windows behind it; with the
        // watch flag below, those touches are also reported here as ACTION_OUTSIDE.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        // receive touches outside the window as ACTION_OUTSIDE
        window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        setContentView(R.layout.activity_for_dialog);
        // Where the landscapeOnly resource is true, orientation is locked to landscape in
        // whichever direction the sensor reports.
        if (getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        Bundle extras = getIntent().getExtras();

        // Looking the fragment up by its tag first reuses the one restored by the fragment manager
        // after recreation, instead of adding a duplicate.
        mComponentNamesFragment = (ComponentNamesFragment)
                getSupportFragmentManager().findFragmentByTag(ComponentNamesFragment.class.getSimpleName());
        if (mComponentNamesFragment == null) {
            // add new Fragment only on creation
            if (extras.containsKey(KEY_COMPONENT_NAMES)) {
                mComponentNamesFragment = ComponentNamesFragment.newInstance(extras.getStringArray(KEY_COMPONENT_NAMES));
                getSupportFragmentManager().beginTransaction().add(R.id.container, mComponentNamesFragment,
                        ComponentNamesFragment.class.getSimpleName()).commit();
            } else {
                // Starting without the names extra is treated as a programming error and crashes
                // the activity.
                throw new RuntimeException("Need to define KEY_COMPONENT_NAMES to start " + this.getClass().getSimpleName());
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The lock is applied again because the resource value can differ in the new
        // configuration.
        if (getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = false;
        int action = event.getAction();
        if (MotionEvent.ACTION_OUTSIDE == action) {
            // touched outside the window: hand the current names back
            mComponentNamesFragment.triggerComponentNamesChangedEvent();
            // Outside touches are reported as consumed, while all other events fall back to the
            // default handling.
            consumed = true;
        } else {
            consumed = super.onTouchEvent(event);
        }
        return consumed;
    }

    @Override
    public void onComponentNamesChanged(String[] componentNames) {
        Log.e(TAG, "onComponentNamesChanged(" + componentNames + ")");

        // pass the component names back to the calling activity:
        Intent intent = new Intent();
        intent.putExtra(KEY_COMPONENT_NAMES, componentNames);
        setResult(RESULT_OK, intent);
        // Finishing right after setting the result ends the screen at the first reported change.
        finish();
    }

}
