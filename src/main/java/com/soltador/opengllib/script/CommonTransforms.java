/*
 * Factory methods that build ScriptedTransform alpha fades for a single spatial. showSpatial and
 * hideSpatial read the starting alpha from the spatial's material, which needs the spatial to be a
 * Geometry holding an AbstractMaterial. For a fixed list of names they also switch visibility at
 * once. The forced variants take the current alpha from the caller and also set start and end
 * visibility on the transform. Several methods return null when no fade is needed, and
 * ScriptStateTransforms skips such nulls.
 */
package com.soltador.opengllib.script;

import android.util.Log;

import com.soltador.opengllib.shader.AbstractMaterial;
import com.soltador.opengllib.spatial.Geometry;
import com.soltador.opengllib.spatial.Spatial;

public class CommonTransforms {
	private static final String TAG = CommonTransforms.class.getSimpleName();
	/**
	 * Returns a fade from the material's present alpha to targetAlpha, and never returns null,
	 * even when the two alphas already match.
	 */
	public static ScriptedTransform showSpatial(Spatial spatial, float targetAlpha) {
        Log.d(TAG,"Show spatial "+spatial.getName());
        // Only spatials whose name matches one of these, ignoring case, are made visible here;
        // other spatials keep their current visibility flag. A null name throws a
        // NullPointerException at the first comparison.
        if(spatial.getName().equalsIgnoreCase("Arrow_Back_Right") || spatial.getName().equalsIgnoreCase("Arrow_Back_Left") || spatial.getName().equalsIgnoreCase("Arrow_Front_Right")
        || spatial.getName().equalsIgnoreCase("Arrow_Front_Left") || spatial.getName().equalsIgnoreCase("Arrows_Back_Up") || spatial.getName().equalsIgnoreCase("Arrows_Front_Up")
        || spatial.getName().equalsIgnoreCase("Arrows_Back_Down") || spatial.getName().equalsIgnoreCase("Arrows_Front_Down") || spatial.getName().equalsIgnoreCase("RotationGreenRight")
        || spatial.getName().equalsIgnoreCase("RotationGreenLeft")|| spatial.getName().equalsIgnoreCase("_0-0034_RotationRedLeft_1") || spatial.getName().equalsIgnoreCase("_0-0034_RotationRedRight_1")
                || spatial.getName().equalsIgnoreCase("_0-0064_PilHor_1")|| spatial.getName().equalsIgnoreCase("_0-0064_PilHor_2")|| spatial.getName().equalsIgnoreCase("_0-0064_PilHor_3")
                || spatial.getName().equalsIgnoreCase("_0-0064_PilHor_4")|| spatial.getName().equalsIgnoreCase("_0-0064_PilHor_5")|| spatial.getName().equalsIgnoreCase("_0-0064_PilHor_6")
                || spatial.getName().equalsIgnoreCase("_0-0064_PilHor_7")|| spatial.getName().equalsIgnoreCase("_0-0064_PilHor_8")|| spatial.getName().equalsIgnoreCase("_0-0064_PilVert_1")
                || spatial.getName().equalsIgnoreCase("_0-0064_PilVert_2")|| spatial.getName().equalsIgnoreCase("_0-0064_PilVert_3")|| spatial.getName().equalsIgnoreCase("_0-0064_PilVert_4")
                || spatial.getName().equalsIgnoreCase("_0-0064_PilVert_5")|| spatial.getName().equalsIgnoreCase("_0-0064_PilVert_6")|| spatial.getName().equalsIgnoreCase("_0-0064_PilVert_7")
                || spatial.getName().equalsIgnoreCase("_0-0064_PilVert_8") || spatial.getName().equalsIgnoreCase("_0-0064_PilVert_9") || spatial.getName().equalsIgnoreCase("Arrow_X_Left") || spatial.getName().equalsIgnoreCase("Arrow_X_Right")
                         || spatial.getName().equalsIgnoreCase("Arrow_Y_Front") || spatial.getName().equalsIgnoreCase("Arrow_Y_Back"))
        {
            Log.d(TAG,"ShowSpatial inside if "+spatial.getName());
            spatial.setVisible(true);
        }
		ScriptedTransform transform = new ScriptedTransform("showSpatial");
		transform.setSpatial(spatial);
		// The start alpha is read when this method is called, not when the state starts. A spatial
		// that is not a Geometry, or whose material is not an AbstractMaterial, throws a
		// ClassCastException.
		transform.setStartAlpha(((AbstractMaterial)((Geometry)spatial).getMaterial()).getAlpha());
		transform.setEndAlpha(targetAlpha);
		return transform;
	}

    /**
     * Builds a fade to alpha zero, or returns null when the material's alpha is already exactly 0.
     */
    public static ScriptedTransform hideSpatial(Spatial spatial)
    {
        ScriptedTransform transform = new ScriptedTransform("hideSpatial");
        Log.d(TAG,"hideSpatial "+spatial.getName());
        // Same name list as in showSpatial; a matching spatial is set invisible at once, even on
        // the path that returns null below.
        if(spatial.getName().equalsIgnoreCase("Arrow_Back_Right") || spatial.getName().equalsIgnoreCase("Arrow_Back_Left") || spatial.getName().equalsIgnoreCase("Arrow_Front_Right")
                || spatial.getName().equalsIgnoreCase("Arrow_Front_Left") || spatial.getName().equalsIgnoreCase("Arrows_Back_Up") || spatial.getName().equalsIgnoreCase("Arrows_Front_Up")
                || spatial.getName().equalsIgnoreCase("Arrows_Back_Down") || spatial.getName().equalsIgnoreCase("Arrows_Front_Down") || spatial.getName().equalsIgnoreCase("RotationGreenRight")
                || spatial.getName().equalsIgnoreCase("RotationGreenLeft") || spatial.getName().equalsIgnoreCase("_0-0034_RotationRedLeft_1")
                || spatial.getName().equalsIgnoreCase("_0-0034_RotationRedRight_1")
                || spatial.getName().equalsIgnoreCase("_0-0064_PilHor_1")|| spatial.getName().equalsIgnoreCase("_0-0064_PilHor_2")|| spatial.getName().equalsIgnoreCase("_0-0064_PilHor_3")
                || spatial.getName().equalsIgnoreCase("_0-0064_PilHor_4")|| spatial.getName().equalsIgnoreCase("_0-0064_PilHor_5")|| spatial.getName().equalsIgnoreCase("_0-0064_PilHor_6")
                || spatial.getName().equalsIgnoreCase("_0-0064_PilHor_7")|| spatial.getName().equalsIgnoreCase("_0-0064_PilHor_8")|| spatial.getName().equalsIgnoreCase("_0-0064_PilVert_1")
                || spatial.getName().equalsIgnoreCase("_0-0064_PilVert_2")|| spatial.getName().equalsIgnoreCase("_0-0064_PilVert_3")|| spatial.getName().equalsIgnoreCase("_0-0064_PilVert_4")
                || spatial.getName().equalsIgnoreCase("_0-0064_PilVert_5")|| spatial.getName().equalsIgnoreCase("_0-0064_PilVert_6")|| spatial.getName().equalsIgnoreCase("_0-0064_PilVert_7")
                || spatial.getName().equalsIgnoreCase("_0-0064_PilVert_8")|| spatial.getName().equalsIgnoreCase("_0-0064_PilVert_9") || spatial.getName().equalsIgnoreCase("Arrow_X_Left") || spatial.getName().equalsIgnoreCase("Arrow_X_Right")
                         || spatial.getName().equalsIgnoreCase("Arrow_Y_Front") || spatial.getName().equalsIgnoreCase("Arrow_Y_Back"))
        {
            Log.d(TAG,"Inside if hidespatial"+spatial.getName());
            spatial.setVisible(false);
        }
        float currentAlpha = ((AbstractMaterial)((Geometry)spatial).getMaterial()).getAlpha();
        // Float.compare is exact: an alpha of 0.001 still yields a transform from 0.001 to 0,
        // while 0.0 yields null. Float.compare(-0f, 0f) is nonzero, so a negative zero also yields
        // a transform.
        if(Float.compare(currentAlpha, 0f)!=0) {
            transform.setSpatial(spatial);
            transform.setStartAlpha(currentAlpha);
            transform.setEndAlpha(0f);
            return transform;
        }
        else
            return null;
    }

    /**
     * Takes currentAlpha from the caller instead of reading a material, so no Geometry cast is
     * made here. The returned transform is marked visible at both start and end.
     */
    public static ScriptedTransform showSpatialForced(Spatial spatial, float currentAlpha, float targetAlpha)
    {
        Log.d(TAG,"showSpatialForced "+spatial.getName()+" "+currentAlpha+" "+ targetAlpha);
        // Exact comparison: 1.0 against 1.0 makes the spatial visible and returns null, while 0.99
        // against 1.0 still produces a transform.
        if(Float.compare(currentAlpha, targetAlpha)==0)
        {
            Log.w(TAG, "Transform already visible. Aborting transform" + spatial.getName());
            spatial.setVisible(true);
            return null;
        }
        Log.d(TAG,"showSpatialForced() "+spatial.getName()+" "+currentAlpha+" "+targetAlpha);
        ScriptedTransform transform = new ScriptedTransform("showSpatialForced "+spatial.getName());
        transform.setSpatial(spatial);
        transform.setStartAlpha(currentAlpha);
        transform.setEndAlpha(targetAlpha);
        transform.setStartVisible(true);
        transform.setEndVisible(true);
        return transform;
    }

    /**
     * Returns null and marks the spatial invisible when it is nearly transparent or already
     * invisible; otherwise returns a fade to zero that starts visible and ends invisible.
     */
    public static ScriptedTransform hideSpatialForced(Spatial spatial, float currentAlpha) {
        Log.d(TAG,"hideSpatialForced() "+spatial.getName()+" "+currentAlpha);
        // Example: currentAlpha 0.05 returns null with no fade, while 0.1 passes this check and,
        // if the spatial is visible, gets a fade from 0.1 to 0.
        if(currentAlpha<0.1f) {
            spatial.setVisible(false);
            return null;
        }
        else if(!spatial.isVisible())
        {
            spatial.setVisible(false);
            return null;
        }
        else {
            ScriptedTransform transform = new ScriptedTransform("hideSpatialForced "+spatial.getName());
            transform.setSpatial(spatial);
            transform.setStartAlpha(currentAlpha);
            transform.setEndAlpha(0f);
            transform.setStartVisible(true);
            transform.setEndVisible(false);
            return transform;
        }
    }

    /**
     * Unlike hideSpatialForced, this always returns a transform, with no alpha threshold or
     * visibility check, and both its start and end visibility are false.
     */
    public static ScriptedTransform hideSpatialForcedForMachineTrain(Spatial spatial, float currentAlpha) {
        Log.d(TAG,"hideSpatialForcedForMachineTrain() "+spatial.getName()+" "+currentAlpha);
        ScriptedTransform transform = new ScriptedTransform("hideSpatialForced "+spatial.getName());
        transform.setSpatial(spatial);
        transform.setStartAlpha(currentAlpha);
        transform.setEndAlpha(0f);
        transform.setStartVisible(false);
        transform.setEndVisible(false);
        return transform;
    }

}
