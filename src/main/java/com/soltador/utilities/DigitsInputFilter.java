package com.soltador.utilities;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Limits input to a number with at most maxDigitsBeforeDot digits before and maxDigitsAfterDot
 * digits after the decimal separator ('.' or ','), within [minValue, maxValue]. A leading '-' is
 * accepted only when minValue is negative and is not counted as a digit. Partial input such as
 * "", "-", "." or "1." passes so the user can keep typing.
 * <p>
 * After setPendingClearInput the next edit replaces the whole text: the typed input is checked on
 * its own and, if accepted, handed to the listener, which sets it as the new text.
 */
public class DigitsInputFilter implements InputFilter {

    public interface IDigitsInputFilter {
        /**
         * Called with the accepted input that replaces the current text while a clear is pending,
         * and with a null input when the filter is called with a null source. The listener sets
         * the text itself; the filter call has already returned by then.
         */
        void onDigitsFilter(CharSequence input, int start, int end, Spanned dest, int dstart, int dend);
    }

    private final int mMaxDigitsBeforeDot;
    private final int mMaxDigitsAfterDot;
    private final double mMinValue;
    private final double mMaxValue;

    private IDigitsInputFilter mListener;
    private boolean mPendingClearInput;

    public DigitsInputFilter(int maxDigitsBeforeDot, int maxDigitsAfterDot, double minValue, double maxValue) {
        mMaxDigitsBeforeDot = maxDigitsBeforeDot;
        mMaxDigitsAfterDot = maxDigitsAfterDot;
        mMinValue = minValue;
        mMaxValue = maxValue;
    }

    public void setListener(IDigitsInputFilter listener) {
        mListener = listener;
    }

    /**
     * The next edit replaces the current text instead of being inserted into it.
     */
    public void setPendingClearInput() {
        mPendingClearInput = true;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        IDigitsInputFilter listener = mListener;

        // A null source is a direct request to clear the text, not an edit.
        if (source == null) {
            mPendingClearInput = false;
            if (listener != null) {
                listener.onDigitsFilter(null, start, end, dest, dstart, dend);
            }
            return null;
        }

        String input = source.subSequence(start, end).toString();

        if (mPendingClearInput && listener != null && dest.length() > 0) {
            // The old text is going away, so the input is checked on its own. A refused input
            // leaves the old text and the pending clear in place.
            if (isAccepted(input)) {
                mPendingClearInput = false;
                listener.onDigitsFilter(input, 0, input.length(), dest, dstart, dend);
            }
            return "";
        }

        // With an empty field there is nothing left to clear.
        mPendingClearInput = false;

        String result = new StringBuilder(dest).replace(dstart, dend, input).toString();
        // Returning "" drops the whole insertion; null keeps it as typed.
        return isAccepted(result) ? null : "";
    }

    private boolean isAccepted(String text) {
        String number = text.trim().replace(',', '.');
        boolean negative = number.startsWith("-");
        if (negative && mMinValue >= 0) {
            return false;
        }

        String unsigned = negative ? number.substring(1) : number;
        if (unsigned.isEmpty()) {
            return true;
        }
        if (unsigned.equals(".")) {
            return mMaxDigitsAfterDot > 0;
        }

        int dot = unsigned.indexOf('.');
        String before = dot < 0 ? unsigned : unsigned.substring(0, dot);
        String after = dot < 0 ? "" : unsigned.substring(dot + 1);
        if (!isDigits(before) || !isDigits(after)
                || before.length() > mMaxDigitsBeforeDot
                || after.length() > mMaxDigitsAfterDot
                || (dot >= 0 && mMaxDigitsAfterDot == 0)) {
            return false;
        }

        double value = Double.parseDouble(number);
        if (value >= mMinValue && value <= mMaxValue) {
            return true;
        }
        // More digits still move a value away from 0, so a value between 0 and a positive
        // minimum (or a negative maximum) may be the start of a valid entry.
        return (mMinValue > 0 && value >= 0 && value < mMinValue)
                || (mMaxValue < 0 && value <= 0 && value > mMaxValue);
    }

    private static boolean isDigits(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }
}
