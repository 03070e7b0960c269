package com.soltador.common.util;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Cuts the text of an EditText to the number of decimals the unit system shows: 2 for metric, 1
 * for imperial. Everything after that many characters past the first decimal separator ('.' or
 * ',') is removed, so "1.234" becomes "1.23" in metric and "1.2" in imperial.
 */
public class DecimalFilter implements TextWatcher {

    private static final int MAX_DECIMALS_METRIC = 2;
    private static final int MAX_DECIMALS_IMPERIAL = 1;

    private final int mMaxDecimals;

    /**
     * @param editText The field this watcher is added to. Its text is cut through the Editable
     *                 passed to afterTextChanged, so the field itself is not kept.
     * @param activity Host activity; may be null and is not needed for filtering.
     * @param isMetric True for metric units, false for imperial.
     */
    public DecimalFilter(EditText editText, Activity activity, boolean isMetric) {
        mMaxDecimals = isMetric ? MAX_DECIMALS_METRIC : MAX_DECIMALS_IMPERIAL;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        int separator = s.toString().replace(',', '.').indexOf('.');
        if (separator < 0) {
            return;
        }
        int maxLength = separator + 1 + mMaxDecimals;
        if (s.length() > maxLength) {
            // The cut calls this watcher again, which then finds nothing left to cut.
            s.delete(maxLength, s.length());
        }
    }
}
