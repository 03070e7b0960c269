/*
 * Animates one Spatial between a start and an end state of local rotation, local translation,
 * material alpha and visibility, driven by a progress value from 0 to 1 that the caller supplies.
 * setSpatial captures the spatial's current transforms as the end state, set() captures or applies
 * the start state, and the setters override either side. The start rotation and translation must
 * be non-null before either update method runs. Both update overloads slerp the rotation,
 * interpolate the translation from the start on each call, push alpha into every Geometry material
 * below the spatial through fadeSpatial, and then refresh the spatial's transforms.
 */
package com.soltador.opengllib.script;

import android.animation.TimeInterpolator;

import com.soltador.opengllib.math.Quaternion;
import com.soltador.opengllib.math.Vector3f;
import com.soltador.opengllib.shader.AbstractMaterial;
import com.soltador.opengllib.spatial.Geometry;
import com.soltador.opengllib.spatial.Node;
import com.soltador.opengllib.spatial.Spatial;

/**
 * A holder for a specific object's transform actions.
 */
public class ScriptedTransform {

    private static final String TAG = ScriptedTransform.class.getSimpleName();

    protected Spatial spatial;
    private Vector3f startTranslation;
    private Vector3f endTranslation = new Vector3f();
    private Quaternion startRotation;
    private Quaternion endRotation = new Quaternion();
    /**
     * -1 marks the alpha as unset; both start and end must be above -1 before either update method
     * interpolates alpha.
     */
    private float startAlpha = -1;
    private float endAlpha = -1;
    private TimeInterpolator mTimeInterpolator;
    /**
     * Scales the progress before slerping; with a factor of 0.5, progress 1 only reaches the
     * halfway rotation.
     */
    private float rotationInterpolationFactor = 1;
    /**
     * Same scaling, applied to translation progress.
     */
    private float vectorInterpolationFactor = 1;
    private boolean startVisible = true;
    private boolean endVisible = true;
    /**
     * Set by the first call of the three-argument update so the start visibility and alpha are
     * applied only once; a clone starts with it false again.
     */
    private boolean mInit = false;
    private String mName;

    public ScriptedTransform() {
        mName = getClass().getSimpleName();
    }

    public ScriptedTransform(String name) {
        mName = name;
    }

    /**
     * On the first call, captures the spatial's current rotation and translation as the start
     * state, then resets the spatial to that state; later calls only reapply it. Needs the spatial
     * to be set.
     */
    public void set() {
        if(startRotation == null) startRotation = spatial.getLocalRotation().clone();
        if(startTranslation == null) startTranslation = spatial.getLocalTranslation().clone();
        spatial.setLocalRotation(startRotation);
        spatial.setLocalTranslation(startTranslation);
    }

    /**
     * Progress-driven update that shows a visibility change as a fade over the last fifth of the
     * progress instead of toggling visibility.
     */
    public void update(float interpolationAmountVec) {
        // Skipped when start equals end, so a rotation set on the spatial elsewhere is left
        // untouched.
        if (!startRotation.equals(endRotation)) {
            spatial.getLocalRotation().slerp(startRotation, endRotation, interpolationAmountVec * rotationInterpolationFactor);
        }
        if (!startTranslation.equals(endTranslation)) {
            // Resetting to the start first makes each call interpolate from the start value rather
            // than from the previous call's result, so the same progress always gives the same
            // position.
            spatial.setLocalTranslation(startTranslation);
            spatial.getLocalTranslation().interpolate(endTranslation, interpolationAmountVec * vectorInterpolationFactor);
        }

        // When visibility flips, alpha is driven only above 0.8 progress: fading in at 0.9 gives
        // (0.9 - 0.8) * 5 = 0.5 and reaches 1 at progress 1, while fading out at 0.9 gives (1 -
        // 0.9) * 5 = 0.5 and reaches 0. At or below 0.8, a flip falls through to the alpha branch
        // below because one side is visible.
        if (startVisible != endVisible && interpolationAmountVec > 0.8f) {
            if (endVisible) {
                fadeSpatial(spatial, (interpolationAmountVec - 0.8f) * 5f);
            } else {
                fadeSpatial(spatial, (1f - interpolationAmountVec) * 5f);
            }
        } else if (startVisible || endVisible) {
            if (startAlpha > -1 && endAlpha > -1) {
                if (Float.compare(startAlpha, endAlpha) != 0) {
                    fadeSpatial(spatial, startAlpha + interpolationAmountVec * (endAlpha - startAlpha));
                }
            }
        } else {
            // Both states are invisible, so every material stays fully transparent.
            fadeSpatial(spatial, 0f);
        }
        spatial.updateTransforms();
    }

    /**
     * Timed update: value is the raw progress, reshaped by the optional TimeInterpolator.
     * Visibility is set directly, to the start state on the first call and to the end state once
     * value is exactly 1.
     */
    public void update(float value, float alpha, float cyclePercent) {
        if (!mInit) {
            spatial.setVisible(startVisible);
            if (startAlpha != -1) {
                fadeSpatial(spatial, startAlpha);
            }
            mInit = true;
        }
        float alphaTmp = value;
        // Without an interpolator the raw value is used linearly.
        if (mTimeInterpolator != null) {
            alphaTmp = mTimeInterpolator.getInterpolation(value);
        }
        if (!startRotation.equals(endRotation)) {
            spatial.getLocalRotation().slerp(startRotation, endRotation, alphaTmp * rotationInterpolationFactor);
        }
        if (!startTranslation.equals(endTranslation)) {
            spatial.setLocalTranslation(startTranslation);
            spatial.getLocalTranslation().interpolate(endTranslation, alphaTmp * vectorInterpolationFactor);
        }

        if (startAlpha > -1 && endAlpha > -1) {
            if (Float.compare(startAlpha, endAlpha) != 0) {
                fadeSpatial(spatial, startAlpha + alphaTmp * (endAlpha - startAlpha));
                // At exactly 1 the end alpha is written again, because the interpolator's output
                // at 1 need not be exactly 1 and would otherwise leave alpha short of its target.
                if (Float.compare(value, 1f) == 0) {
                    fadeSpatial(spatial, endAlpha);
                }
            }
        }
        // Visibility switches only on this final frame; a value that never hits exactly 1 keeps
        // the start visibility.
        if (Float.compare(value, 1f) == 0) {
            spatial.setVisible(endVisible);
        }

        spatial.updateTransforms();
    }

    /**
     * Walks Node children recursively and writes alpha into each Geometry's material, which must
     * be an AbstractMaterial; a Geometry passed directly is handled the same way, and other
     * spatial types are ignored.
     */
    private void fadeSpatial(Spatial spatial, float alpha) {
        if (spatial instanceof Node) {
            for (Spatial sp : ((Node) spatial).getChildren()) {
                if (sp instanceof Node) {
                    fadeSpatial(sp, alpha);
                } else if (sp instanceof Geometry) {
                    ((AbstractMaterial) ((Geometry) sp).getMaterial()).setAlpha(alpha);
                }
            }
        } else if (spatial instanceof Geometry) {
            ((AbstractMaterial) ((Geometry) spatial).getMaterial()).setAlpha(alpha);
        }
    }

    public Spatial getSpatial() {
        return spatial;
    }

    /**
     * Call this before the end setters: it overwrites the end rotation and translation in place
     * with the spatial's current ones (modifying objects passed to earlier setters) and refreshes
     * any start values already captured, so all four begin equal to the spatial's pose.
     */
    public void setSpatial(Spatial spatial) {
        this.spatial = spatial;
        if(startRotation != null) startRotation.set(spatial.getLocalRotation());
        if(startTranslation != null) startTranslation.set(spatial.getLocalTranslation());
        endRotation.set(spatial.getLocalRotation());
        endTranslation.set(spatial.getLocalTranslation());
    }

    public Vector3f getStartTranslation() {
        return startTranslation;
    }

    public void setStartTranslation(Vector3f startTranslation) {
        this.startTranslation = startTranslation;
    }

    public Vector3f getEndTranslation() {
        return endTranslation;
    }

    public void setEndTranslation(Vector3f endTranslation) {
        this.endTranslation = endTranslation;
    }

    public Quaternion getStartRotation() {
        return startRotation;
    }

    public void setStartRotation(Quaternion startRotation) {
        this.startRotation = startRotation;
    }

    public Quaternion getEndRotation() {
        return endRotation;
    }

    public void setEndRotation(Quaternion endRotation) {
        this.endRotation = endRotation;
    }

    public float getStartAlpha() {
        return startAlpha;
    }

    public void setStartAlpha(float startAlpha) {
        this.startAlpha = startAlpha;
    }

    public float getEndAlpha() {
        return endAlpha;
    }

    public void setEndAlpha(float endAlpha) {
        this.endAlpha = endAlpha;
    }

    public boolean isStartVisible() {
        return startVisible;
    }

    public void setStartVisible(boolean startVisible) {
        this.startVisible = startVisible;
    }

    public boolean isEndVisible() {
        return endVisible;
    }

    public void setEndVisible(boolean endVisible) {
        this.endVisible = endVisible;
    }

    public void setRotationInterpolationFactor(float rotationInterpolationFactor) {
        this.rotationInterpolationFactor = rotationInterpolationFactor;
    }

    public void setVectorInterpolationFactor(float vectorInterpolationFactor) {
        this.vectorInterpolationFactor = vectorInterpolationFactor;
    }

    /**
     * Copies rotations and translations into new objects but shares the spatial and the
     * interpolator; setSpatial runs first so the explicit setters after it win. Start rotation and
     * translation must be non-null here.
     */
    @Override
    public Object clone() {
        ScriptedTransform st = new ScriptedTransform(mName);
        st.setSpatial(spatial);
        st.setEndVisible(endVisible);
        st.setStartVisible(startVisible);
        st.setStartRotation(startRotation.clone());
        st.setEndRotation(endRotation.clone());
        st.setStartTranslation(startTranslation.clone());
        st.setEndTranslation(endTranslation.clone());
        st.setStartAlpha(startAlpha);
        st.setEndAlpha(endAlpha);
        st.setTimeInterpolator(mTimeInterpolator);
        st.setRotationInterpolationFactor(rotationInterpolationFactor);
        st.setVectorInterpolationFactor(vectorInterpolationFactor);
        return st;
    }

    /**
     * Set a different way to interpolate between start/end states.
     * 
     * @param timeInterpolator A {@link TimeInterpolator} which defines the input and output range
     *            to use for the interpolation.
     */
    public void setTimeInterpolator(TimeInterpolator timeInterpolator) {
        mTimeInterpolator = timeInterpolator;
    }
    
    public TimeInterpolator getTimeInterpolator() {
        return mTimeInterpolator;
    }
}
