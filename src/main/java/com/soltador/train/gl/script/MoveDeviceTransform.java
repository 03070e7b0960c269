/*
 * Moves a spatial from a start to an end translation along a decelerating time curve, adding a
 * temporary lift on z. The constructor copies both positions and precomputes the per-axis deltas.
 * Each update maps progress through the interpolator and places the spatial at start plus delta
 * times that amount, with the lift added on z. When progress is exactly 1 it snaps the spatial to
 * the end.
 */
package com.soltador.train.gl.script;

import android.view.animation.DecelerateInterpolator;

import com.soltador.opengllib.math.Vector3f;
import com.soltador.opengllib.script.ScriptedTransform;
import com.soltador.opengllib.spatial.Spatial;
import com.soltador.utilities.Log;

/**
 * Smooth transformation of the selected spatial to support live adjustment.
 */
public class MoveDeviceTransform extends ScriptedTransform {
    private static final String TAG = "MoveDeviceTransform";
    private static final float SLOPE = 0.1f;

    private Vector3f mStartTranslation = new Vector3f();
    private Vector3f mEndTranslation = new Vector3f();
    private float mDx;
    private float mDy;
    private float mDz;


    public MoveDeviceTransform(Spatial spatial, Vector3f startTranslation, Vector3f endTranslation) {
        super("MoveDeviceTransform");
        mStartTranslation.set(startTranslation.clone());
        mEndTranslation.set(endTranslation.clone());
        mDx = mEndTranslation.getX() - mStartTranslation.getX();
        mDy = mEndTranslation.getY() - mStartTranslation.getY();
        mDz = mEndTranslation.getZ() - mStartTranslation.getZ();
        setSpatial(spatial);
        setVectorInterpolationFactor(1.0f);
        setTimeInterpolator(new DecelerateInterpolator());
    }

    @Override
    public void update(float interval, float current, float duration) {
        super.update(interval, current, duration);
        float amount = interval;
        Log.v(TAG, "update() " + amount);

        if (getTimeInterpolator() != null) {
            // DecelerateInterpolator with its default factor computes 1 - (1 - t)^2, so progress
            // 0.5 becomes 0.75.
            amount = getTimeInterpolator().getInterpolation(interval);
        }

        if (!mStartTranslation.equals(mEndTranslation)) {
            float dx = mDx * amount;
            float dy = mDy * amount;
            float dz = mDz * amount;

            final float zValue = dz + zMovement(amount);
            spatial.setLocalTranslation(mStartTranslation.clone().add(dx, dy, zValue));
        }
        // Placing the exact end copy keeps float rounding in the lift or the interpolation from
        // leaving the spatial slightly off the target.
        if (interval == 1f) {
            spatial.setLocalTranslation(mEndTranslation.clone());
        }
        spatial.updateTransforms();
    }

    /**
     * Function to be applied on the z-component to lift the machine when performing vertical transforms.
     * @param interval value between 0 and 1.
     * @return a value between 0 and 1 based on the input value.
     */
    private float zMovement(float interval) {
        float value = 1.0f;

        // The lift ramps from 0 to full over the first SLOPE of the amount, holds, then ramps back
        // down over the last SLOPE, and the result is scaled by 0.25; e.g. 0.05 gives 0.5 * 0.25 =
        // 0.125. With the decelerating curve, the descent starts near 68% of the time, where 1 -
        // (1 - t)^2 reaches 0.9.
        if (interval < SLOPE) {
            value = interval / SLOPE;
        } else if (interval > (1.0f - SLOPE)) {
            value = 1.0f - (interval - (1.0f - SLOPE)) / SLOPE;
        }
        Log.v(TAG, "Function amount: " + interval + " value: " +  value);

        // scale according to desired LIFT
        return  value * 0.25f;
    }
}
