/*
 * Draws a two-row measurement readout onto a canvas: the inherited offset and angle strings, the
 * coupling and engine bitmaps placed by their matrices, an OK or not-OK mark for each non-empty
 * row, and a coupling name centred in a 60-pixel left column. The constructors chain down to the
 * superclass and then build the name paint. setTypeface rebuilds that paint before applying the
 * font, and setCouplingName supplies the text that draw writes there.
 */
package com.soltador.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class VerticalTrainResult extends VerticalResult {

    private Paint mCouplingNamePaint;
    private String mCouplingName;
    private Typeface mTypeface;

    /**
     * Width in pixels of the left column holding the coupling name; the row frames start at this
     * x, and the name is centred at half of it, x = 30.
     */
    private static final int COUPLING_OFFSET = 60;

    public VerticalTrainResult(Bitmap coupling, Bitmap engine, boolean offsetCoupling, boolean fillBackground, float engineCouplingFactor) {
        super(coupling, engine, offsetCoupling, fillBackground, engineCouplingFactor);
        init();
    }

    public VerticalTrainResult(Bitmap coupling, Bitmap engine, boolean offsetCoupling, boolean fillBackground) {
        this(coupling, engine, offsetCoupling, fillBackground, 0.45f);
    }

    public VerticalTrainResult(Bitmap coupling, Bitmap engine, boolean offsetCoupling) {
        this(coupling, engine, offsetCoupling, false);
    }

    @Override
    public void draw(Canvas canvas) {
        if (mFilledBackground) {
            canvas.drawRect(0,0, canvas.getWidth()-1, 110, mFilledPaint);
        }
        canvas.drawText(mOffsetString, 100, 44, mTextPaint);
        canvas.drawText(mAngleString, 100, 96, mTextPaint);
        canvas.drawBitmap(mCoupling, mMatrixCoupling, mTextPaint);
        canvas.drawBitmap(mEngine, mMatrixEngine, mTextPaint);
        // Rows are split at y = 55, and each mark is drawn 50 pixels in from the right edge; a row
        // gets a frame and a mark only when its string is not empty.
        if(!mOffsetString.isEmpty() && mOffsetWithinThreshold) {
            canvas.drawRect(COUPLING_OFFSET,55,canvas.getWidth()-1,110,mRectPaint);
            mMarkPaint.setColor(mOKColor);
            canvas.drawText(mOKMark, canvas.getWidth() - 50, 44, mMarkPaint);
        } else if (!mOffsetString.isEmpty()) {
            canvas.drawRect(COUPLING_OFFSET,55,canvas.getWidth()-1,110,mRectPaint);
            mMarkPaint.setColor(mNOKColor);
            canvas.drawText(mNOKMark, canvas.getWidth() - 50, 44, mMarkPaint);
        }
        if (!mAngleString.isEmpty()) {
            canvas.drawRect(COUPLING_OFFSET,0,canvas.getWidth()-1,55,mRectPaint);
            canvas.drawRect(1,0,canvas.getWidth()-1,canvas.getHeight()-1,mRectPaint);
            if(mAngleWithinThreshold) {
                mMarkPaint.setColor(mOKColor);
                canvas.drawText(mOKMark, canvas.getWidth() - 50, 96, mMarkPaint);
            } else {
                mMarkPaint.setColor(mNOKColor);
                canvas.drawText(mNOKMark, canvas.getWidth() - 50, 96, mMarkPaint);
            }
        }
        // Draw coupling name.
        float yText = -(mCouplingNamePaint.descent() + mCouplingNamePaint.ascent()) / 2;
        canvas.drawRect(0,0,COUPLING_OFFSET,110,mRectPaint);
        canvas.drawText(mCouplingName,  (float) COUPLING_OFFSET / 2, 55+yText, mCouplingNamePaint);
    }

    private void init() {
        mCouplingNamePaint=new Paint();
        mCouplingNamePaint.setTextSize(50);
        mCouplingNamePaint.setAntiAlias(true);
        mCouplingNamePaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTypeface(Typeface typeface) {
        mTypeface = typeface;
        // init() replaces the paint, so text size 50, antialiasing and centre alignment are set
        // again before the typeface is applied.
        if (mCouplingNamePaint != null) init();
        mCouplingNamePaint.setTypeface(mTypeface);
    }

    public void setCouplingName(String couplingName) {
        mCouplingName = couplingName;
    }
}
