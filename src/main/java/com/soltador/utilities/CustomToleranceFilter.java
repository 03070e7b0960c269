package com.soltador.utilities;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses an edit whose resulting text is a number outside [min, max]. Both '.' and ',' are
 * accepted as decimal separator. Text that is not a number yet, "", "." and, when negative values
 * are allowed, "-" and "-.", passes so the user can keep typing.
 */
public class CustomToleranceFilter implements InputFilter {

    private final float mMin;
    private final float mMax;

    public CustomToleranceFilter(float min, float max) {
        mMin = min;
        mMax = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = new StringBuilder(dest)
                .replace(dstart, dend, source.subSequence(start, end).toString())
                .toString()
                .trim()
                .replace(',', '.');

        if (result.isEmpty() || result.equals(".")) {
            return null;
        }
        if (result.equals("-") || result.equals("-.")) {
            return mMin < 0 ? null : "";
        }

        try {
            float value = Float.parseFloat(result);
            if (value >= mMin && value <= mMax) {
                return null;
            }
            // More digits still move a value away from 0, so a value between 0 and a positive
            // minimum (or a negative maximum) may be the start of a valid entry, e.g. "0" for 0.05.
            if ((mMin > 0 && value >= 0 && value < mMin) || (mMax < 0 && value <= 0 && value > mMax)) {
                return null;
            }
        } catch (NumberFormatException e) {
            // not a number, refused below
        }
        // Returning "" drops the whole insertion.
        return "";
    }
}
