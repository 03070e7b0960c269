/*
 * Keeps its text on one line and picks a pixel text size between 4sp and 10sp, so that the text
 * fits the width left after compound padding. Text changes, size changes and the two-argument
 * setTypeface all call adjustTextSize. That method measures the text with a copy of the view's
 * paint, steps the size down from the maximum until it fits, and applies the result in pixels.
 */
package com.soltador.common.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * This is a single-line text view that will shrink its text size
 * so that the text fits within its width.
 * 
 */
public class AutoAdjustingTextView extends AppCompatTextView {

    private static final String TAG = "AutoAdjustingTextView";
    private static final float MAX_TEXT_SIZE = 10;
    private static final float MIN_TEXT_SIZE = 4;

    private float maxTextSize;
    private float minTextSize;

    public AutoAdjustingTextView(Context context) {
        super(context);
        init(context);
    }

    public AutoAdjustingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AutoAdjustingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setMaxLines(1);

        // Both bounds are held in pixels; at a scaled density of 2 they become 20px and 8px.
        maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MAX_TEXT_SIZE, getResources().getDisplayMetrics());
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE, getResources().getDisplayMetrics());

        // Text view needs to be completely in-active
        setMovementMethod(null);
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        adjustTextSize(text.toString());
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        super.setTypeface(tf, style);
        adjustTextSize(getText().toString());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Width is zero before the first layout, so adjustTextSize returns early then; this reruns
        // the fit once the real width is known.
        super.onSizeChanged(w, h, oldw, oldh);
        adjustTextSize(getText().toString());
    }

    private void adjustTextSize(String newText) {

        if (newText.length() <= 0) {
            return;
        }
        // Trial sizes are set on a copy, so the view's own paint changes only through setTextSize.
        Paint mTextPaint = new Paint(getPaint());
        mTextPaint.setTextSize(maxTextSize);
        float testTextWidth = mTextPaint.measureText(newText);
        float trySize = maxTextSize;
        int mAvailableWidth = getWidth() - getCompoundPaddingStart() - getCompoundPaddingEnd();
        if (mAvailableWidth <= 0) {
            return;
        }
        // Shrinks 1px per step from the maximum size; stops once
        // below the minimum and clamps to it.
        while (testTextWidth > mAvailableWidth) {
            trySize--;
            mTextPaint.setTextSize(trySize);
            testTextWidth = mTextPaint.measureText(newText);
            // With bounds of 20px and 8px, and text that fits only at 7px, the loop measures 19
            // down to 7. Since 7 is below 8, the size is set to 8.
            if (trySize < minTextSize) {
                trySize = minTextSize;
                break;
            }
        }
        if (trySize > maxTextSize) {
            trySize = maxTextSize;
        }
        // COMPLEX_UNIT_PX is used because trySize is already in pixels; passing it as sp would
        // scale it a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
    }
}
