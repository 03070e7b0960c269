package com.soltador.common.helper;

import android.content.Context;

import com.soltador.common.R;
import com.soltador.utilities.ValueFormatter;

/**
 * Unit labels for the values the user types.
 */
public class UnitTextHelper {

    /**
     * The unit of lengths and distances: mm or inch, after the app's unit setting; when that is
     * the system default, after the locale.
     */
    public static String getDistanceUnitText(Context context) {
        boolean metric;
        if (ValueFormatter.isSystemDefaultUnit(context)) {
            metric = ValueFormatter.isMetricDefaultForThisLocale();
        } else {
            metric = ValueFormatter.isMetricUnit(context);
        }
        return context.getString(metric ? R.string.MmKey : R.string.InchKey);
    }
}
