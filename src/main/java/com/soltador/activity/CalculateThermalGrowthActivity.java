/*
 * Launches and hosts a thermal growth calculation screen for a machine train. The static launcher
 * packs the optional machine into a nested bundle along with a boolean flag. onCreate then adds a
 * ThermalGrowthCalculationFragment built from the inherited getMachine(), unless the inherited
 * fragment field is already set. Touch dispatch hides the soft keyboard whenever the user presses
 * or releases outside the focused text field.
 */
package com.soltador.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.app.ActivityOptionsCompat;

import com.soltador.common.activity.CommonCalculationActivity;
import com.soltador.train.R;
import com.soltador.train.fragment.ThermalGrowthCalculationFragment;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.views.cards.ThermalGrowthCalculationCard;

public class CalculateThermalGrowthActivity<T extends MachineTrain> extends CommonCalculationActivity {
    private static final String TAG = CalculateThermalGrowthActivity.class.getSimpleName();

    public static void startActivityForResult(
            Activity activity, View sharedView, int requestCode, boolean isHorizontal, MachineTrain machine) {
        Intent intent = new Intent(activity, CalculateThermalGrowthActivity.class);

        Bundle extras = new Bundle();
        // A null machine leaves the machine bundle out entirely, so the started activity receives
        // only the boolean extra.
        if (machine != null) {
            Bundle machineBundle = new Bundle();
            // Setting MachineTrain's class loader lets the parcelable be unmarshalled from this
            // inner bundle when it is read back.
            machineBundle.setClassLoader(MachineTrain.class.getClassLoader());
            machineBundle.putParcelable("EXTRA_MACHINE", machine);
            extras.putBundle("EXTRA_MACHINE_BUNDLE", machineBundle);
        }
        extras.putBoolean("ON_REVERSE_SIDE_KEY", isHorizontal);
        intent.putExtras(extras);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedView, "calculate_thermal_growth");
            activity.startActivityForResult(intent, requestCode, options.toBundle());
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added once, tagged with ThermalGrowthCalculationCard.TAG, and only while
        // the inherited field is still null.
        if (mCalculateFragment == null) {
            mCalculateFragment = ThermalGrowthCalculationFragment.newInstance((MachineTrain) getMachine());
            getSupportFragmentManager().beginTransaction().add(R.id.container, mCalculateFragment, ThermalGrowthCalculationCard.TAG).commit();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only down and up actions are checked; moves and other actions pass straight through.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // The focused field's visible bounds in global coordinates are compared with the
                // raw position of the touch; a touch inside the field keeps both focus and
                // keyboard.
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so a tap outside the field still reaches the view under
        // it.
        return super.dispatchTouchEvent( event );
    }
}
