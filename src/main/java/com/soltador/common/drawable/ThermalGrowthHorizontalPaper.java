/*
 * Draws a horizontal result with thermal growth on top of HorizontalResult. When
 * hasThermalGrowth() is false, it draws the coupling and engine bitmaps as the base class does.
 * When it is true, it draws the engine twice: once at its cold position tinted blue, then at its
 * current position tinted red. Each bitmap is skipped if its matrix contains NaN, so a placement
 * that could not be computed leaves that image out without drawing it in a wrong place.
 */
package com.soltador.common.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.soltador.drawable.HorizontalResult;

public class ThermalGrowthHorizontalPaper extends HorizontalResult {

    private Paint mColdTextPaint;
    private Paint mWarmTextPaint;

    public ThermalGrowthHorizontalPaper(Bitmap coupling, Bitmap engine, boolean couplingMirrored, boolean background) {
        super(coupling, engine, couplingMirrored, background);

        // Set after super() returns, so this value replaces the base class's scale factor.
        mScaleFactor = 0.28f;

        initPaints();
    }

    private void initPaints() {
        final int blueColor = Color.parseColor("#618CDE");
        final int redColor = Color.parseColor("#BD0000");

        mColdTextPaint = new Paint();
        mColdTextPaint.setTextSize(35);
        mColdTextPaint.setAntiAlias(true);
        // SRC_IN keeps the bitmap's alpha but replaces its colour, so the engine shape is drawn in
        // solid blue.
        mColdTextPaint.setColorFilter(new PorterDuffColorFilter(blueColor, PorterDuff.Mode.SRC_IN));

        mWarmTextPaint = new Paint();
        mWarmTextPaint.setTextSize(35);
        mWarmTextPaint.setAntiAlias(true);
        mWarmTextPaint.setColorFilter(new PorterDuffColorFilter(redColor, PorterDuff.Mode.SRC_IN));
    }

    @Override
    public void draw(Canvas canvas) {
        if (mFilledBackground) {
            canvas.drawRect(0, 0, canvas.getWidth() - 1, canvas.getHeight(), mFilledPaint);
        }
        if (!MatrixContainsNaN(mMatrixCoupling)) {
            // The coupling goes first so the engine images are drawn over it.
            canvas.drawBitmap(mCoupling, mMatrixCoupling, mTextPaint);
        }
        if (!hasThermalGrowth()) {
            if (!MatrixContainsNaN(mMatrixEngine)) {
                canvas.drawBitmap(mEngine, mMatrixEngine, mTextPaint);
            }
        } else {
            // The cold copy goes first, so where it overlaps the red warm copy, the red one stays
            // on top.
            if (!MatrixContainsNaN(mMatrixColdEngine)) {
                canvas.drawBitmap(mEngine, mMatrixColdEngine, mColdTextPaint);
            }
            if (!MatrixContainsNaN(mMatrixEngine)) {
                canvas.drawBitmap(mEngine, mMatrixEngine, mWarmTextPaint);
            }
        }
    }
}
