package com.soltador.opengllib.script;

import android.util.Log;

import com.soltador.opengllib.spatial.Spatial;

/**
 * Fades a geometry out, the counterpart of {@link ShowSpatial}.
 */
public class HideSpatial extends ScriptStateTransforms {

    private static final String TAG = HideSpatial.class.getSimpleName();

    /**
     * A spatial that is already fully transparent gets no transform, and the state just ends.
     */
    public HideSpatial(Spatial spatial) {
        super(CommonTransforms.hideSpatial(spatial));
        Log.d(TAG, "HideSpatial(" + spatial.getName() + ")");
        setDuration(.25f);
    }
}
