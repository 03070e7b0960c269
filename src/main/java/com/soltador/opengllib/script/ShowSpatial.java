/*
 * Script step that shows one spatial at the given alpha, using the transforms from
 * CommonTransforms.showSpatial and a fixed duration of 0.25.
 */
package com.soltador.opengllib.script;

import android.util.Log;

import com.soltador.opengllib.spatial.Spatial;

public class ShowSpatial extends ScriptStateTransforms {

    private static final String TAG = ShowSpatial.class.getSimpleName();

    public ShowSpatial(Spatial spatial, float alpha) {
        super(CommonTransforms.showSpatial(spatial, alpha));
        Log.d(TAG, "ShowSpatial(" + spatial.getName() + ", " + alpha + ")");
        setDuration(.25f);
    }
}
