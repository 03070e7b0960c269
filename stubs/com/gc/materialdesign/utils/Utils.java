/*
 * Stand-in for com.gc.materialdesign.utils.Utils of the "MaterialDesign" widget library
 * (com.github.navasmdc:MaterialDesign), which no registry here serves. Only what the app calls.
 */
package com.gc.materialdesign.utils;

import android.content.res.Resources;
import android.util.TypedValue;

public class Utils {

    /** dp to whole pixels for the resources' display density. */
    public static int dpToPx(float dp, Resources resources) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
        return (int) px;
    }
}
