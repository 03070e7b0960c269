package com.soltador.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

import com.soltador.common.R;
import com.soltador.utilities.FontLoader;

/**
 * Draws a prefix string as the start compound drawable, ahead of the edited text.
 */
public class PrefixedEditText extends AutoUnfocusableEditText {

    private static final String TAG = PrefixedEditText.class.getSimpleName();
    TagDrawable left;
    TextPaint mTextPaint = new TextPaint();
    float mFontHeight;

    /*
        Location of the baseline of the first line of text in the editor
     */
    int mLine0Baseline;

    /*
    Bounds of the first line of text in the editor.
     */
    Rect line0bounds = new Rect();

    public PrefixedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        left = new TagDrawable();
        // Relative placement puts the prefix at the start side, which is the right in RTL layouts.
        setCompoundDrawablesRelative(left, null, null, null);
    }

    public void setPrefix(String prefix) {

        Log.d(TAG, "setPrefix: " + prefix);
        left.setText(prefix);
        // Passing the drawable again makes the view pick up its current bounds and redraw.
        setCompoundDrawablesRelative(left, null, null, null);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The baseline for the first line of text isn't necessarily at y == 0. We need to make
        // adjustments for the padding and for the 'internal leading' (the space above the tallest
        // glyph in the font.)

        mLine0Baseline = getLineBounds(0, line0bounds);
        // The baseline must be stored before super.onDraw, because the prefix drawable reads
        // mLine0Baseline while super draws it.
        super.onDraw(canvas);
    }

    public class TagDrawable extends Drawable {
        public String text = "";
        /**
         * 5dp in pixels, e.g. 10px at density 2.
         */
        public float padding = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

        public void setText(String text) {
            this.text = text;
            // These bounds follow the intrinsic size of the prefix text.
            this.setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {

            // On mobile builds the paint is reset to size 50, otherwise to size 30, with font
            // index 0, on every draw. The text is drawn at x 0, with y at the first line's
            // baseline plus the clip top.
            if (mTextPaint != null) {
                Log.d(TAG, "draw: mTextPaint not null ");
                if (getResources().getBoolean(R.bool.isMobile)) {
                    Log.d(TAG, "draw: isMobile");
                    mTextPaint.setTextSize(50);
                } else {
                    Log.d(TAG, "draw: isTablet");
                    mTextPaint.setTextSize(30);
                }
                mTextPaint.setTypeface(FontLoader.getTypeface(getContext(), 0));
            }

            Log.d(TAG, "draw: padding " + padding + " getIntrinsicWidth " + getIntrinsicWidth() +
                    " getIntrinsicHeight() " + getIntrinsicHeight());
//            fixme fix y position
            canvas.drawText(text, 0,  mLine0Baseline + canvas.getClipBounds().top, mTextPaint);
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicHeight() {
            return (int) mFontHeight;
        }

        @Override
        public int getIntrinsicWidth() {
            // The width follows the prefix text at the paint's current size.
            return (int) mTextPaint.measureText(text);
        }
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
        // TextView's constructor can call setTypeface before the field initializers run, so
        // mTextPaint may still be null here. The prefix always uses font index 0 at size 50,
        // whatever tf is.
        if (mTextPaint != null) {
            mTextPaint.setTypeface(FontLoader.getTypeface(getContext(), 0));
            mTextPaint.setTextSize(50);
        }
        postInvalidate();
    }
}
