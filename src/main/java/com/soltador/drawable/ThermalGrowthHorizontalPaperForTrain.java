/*
 * Draws the coupling and engine for a horizontal thermal growth page, with an optional filled
 * background over the whole canvas and no readout text. Without thermal growth, each bitmap is
 * drawn once through its current matrix. With it, each is drawn first through its cold matrix
 * tinted one color, then through its current matrix tinted another, so the current position sits
 * on top. The coupling is drawn before the engine.
 */
package com.soltador.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.soltador.utilities.Log;

public class ThermalGrowthHorizontalPaperForTrain extends HorizontalResult {

	private static final String TAG = "ThermalGrowthHorizontalPaperForTrain";

	private Paint mColdTextPaint;

	private Paint mWarmTextPaint;

	public ThermalGrowthHorizontalPaperForTrain(Bitmap coupling,
			Bitmap engine, boolean offsetCoupling, boolean fillBackground) {
		super(coupling, engine, offsetCoupling, fillBackground);
		// Set after the super constructor has already run calculateOffsets, so only later matrix
		// calculations use 0.28.
		mScaleFactor = 0.28f;
		initPaints();

	}

	private void initPaints() {

		int couplingColor = Color.parseColor("#618CDE");
		int engineColor = Color.parseColor("#BD0000");

		mColdTextPaint = new Paint();

		mColdTextPaint.setTextSize(35);
		mColdTextPaint.setAntiAlias(true);
		// SRC_IN replaces each bitmap pixel's color with the filter color but keeps its alpha, so
		// the whole part shows as one solid color.
		mColdTextPaint.setColorFilter(new PorterDuffColorFilter(couplingColor,
				PorterDuff.Mode.SRC_IN));

		mWarmTextPaint = new Paint();

		mWarmTextPaint.setTextSize(35);
		mWarmTextPaint.setAntiAlias(true);
		mWarmTextPaint.setColorFilter(new PorterDuffColorFilter(engineColor,
				PorterDuff.Mode.SRC_IN));
	}

	@Override
	public void draw(Canvas canvas) {
		if (mFilledBackground) {
			canvas.drawRect(0, 0, canvas.getWidth() - 1, canvas.getHeight(),
					mFilledPaint);
		}

		// hasThermalGrowth is evaluated again for each part, so both choices read the machine's
		// current values.
		if (!hasThermalGrowth()) {
			if (!MatrixContainsNaN(mMatrixCoupling)) {
				Log.d(TAG, "MatrixContainsNaN(mMatrixCoupling inside if "
						+ MatrixContainsNaN(mMatrixCoupling));
				canvas.drawBitmap(mCoupling, mMatrixCoupling, mTextPaint);
			}

		} else {

			if (!MatrixContainsNaN(mMatrixColdCoupling)) {
				Log.d(TAG,
						" hasThermalGrowth matrix Cold Engine for coupling"
								+ hasThermalGrowth());
				canvas.drawBitmap(mCoupling, mMatrixColdCoupling,
						mColdTextPaint);
			}
			if (!MatrixContainsNaN(mMatrixCoupling)) {
				Log.d(TAG, "MatrixContainsNaN(mMatrixCoupling inside else "
						+ MatrixContainsNaN(mMatrixCoupling));
				canvas.drawBitmap(mCoupling, mMatrixCoupling, mWarmTextPaint);
			}
		}

		Log.d("TGH", "hasThermalGrowth before if " + hasThermalGrowth());
		// The engine is drawn after the coupling, so it covers the coupling where they overlap.
		if (!hasThermalGrowth()) {
			Log.d("TGH", "hasThermalGrowth inside if " + hasThermalGrowth());
			if (!MatrixContainsNaN(mMatrixEngine)) {
				Log.d("TGH", "hasThermalGrowth default " + hasThermalGrowth());
				canvas.drawBitmap(mEngine, mMatrixEngine, mTextPaint);
			}

		} else {
			Log.d("TGH", "hasThermalGrowth inside else " + hasThermalGrowth());
			if (!MatrixContainsNaN(mMatrixColdEngine)) {
				Log.d("TGH", "hasThermalGrowth cold " + hasThermalGrowth());
				canvas.drawBitmap(mEngine, mMatrixColdEngine, mColdTextPaint);
			}
			if (!MatrixContainsNaN(mMatrixEngine)) {
				Log.d("TGH", "hasThermalGrowth warm " + hasThermalGrowth());
				canvas.drawBitmap(mEngine, mMatrixEngine, mWarmTextPaint);
			}
		}
	}

}
