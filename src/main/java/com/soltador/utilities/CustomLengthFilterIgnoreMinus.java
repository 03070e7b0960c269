package com.soltador.utilities;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Length limit that does not count a leading '-'. With a limit of 5, both "12.34" and "-12.34"
 * are accepted, but "123.45" is not.
 */
public class CustomLengthFilterIgnoreMinus implements InputFilter {

    private final int mMaxLength;

    public CustomLengthFilterIgnoreMinus(int maxLength) {
        mMaxLength = maxLength;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = new StringBuilder(dest)
                .replace(dstart, dend, source.subSequence(start, end).toString())
                .toString();

        int length = result.startsWith("-") ? result.length() - 1 : result.length();
        // Returning "" drops the whole insertion; null keeps it as typed.
        return length > mMaxLength ? "" : null;
    }
}
