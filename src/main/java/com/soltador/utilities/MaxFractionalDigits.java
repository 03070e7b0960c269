package com.soltador.utilities;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses an edit that would leave more than the given number of digits after the decimal
 * separator. Both '.' and ',' count as separator; the first one found is used.
 */
public class MaxFractionalDigits implements InputFilter {

    private final int mMaxFractionalDigits;

    public MaxFractionalDigits(int maxFractionalDigits) {
        mMaxFractionalDigits = maxFractionalDigits;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = new StringBuilder(dest)
                .replace(dstart, dend, source.subSequence(start, end).toString())
                .toString();

        int separator = result.replace(',', '.').indexOf('.');
        if (separator < 0) {
            return null;
        }

        int fractionalDigits = 0;
        for (int i = separator + 1; i < result.length(); i++) {
            if (Character.isDigit(result.charAt(i))) {
                fractionalDigits++;
            }
        }
        // Returning "" drops the whole insertion; null keeps it as typed.
        return fractionalDigits > mMaxFractionalDigits ? "" : null;
    }
}
