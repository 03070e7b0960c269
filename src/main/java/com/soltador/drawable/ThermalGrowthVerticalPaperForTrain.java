/*
 * Draws a vertical train view's coupling and engine bitmaps, adding a tinted second copy of each
 * when the machine reports thermal growth. VerticalResult.setOffset fills the cold matrices that
 * this draw reads. With thermal growth, the cold pose is painted blue first and the current pose
 * red on top. Without it, only the current pose is painted with the plain text paint. A bitmap
 * whose matrix contains NaN is skipped. Unlike VerticalResult.draw, no offset or angle text and no
 * OK/NOK marks are painted.
 */
package com.soltador.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.soltador.train.objects.MachineCoupling;
import com.soltador.train.objects.MachineTrain;
import com.soltador.utilities.Log;

public class ThermalGrowthVerticalPaperForTrain extends VerticalResult {

	private static final String TAG = "ThermalGrowthVerticalPaperForTrain";
	private Paint mColdTextPaint;
	private Paint mWarmTextPaint;
	MachineCoupling machineCoupling;
	MachineTrain machineTrain;

	public ThermalGrowthVerticalPaperForTrain(Bitmap coupling, Bitmap engine,
			boolean offsetCoupling, boolean fillBackground, MachineCoupling mCoupling,
			MachineTrain mMachineTrain) {
		// A factor of 0.5 puts the rotation pivot height at half the engine bitmap's scaled
		// height, rather than the 0.45 used by the shorter parent constructors.
		super(coupling, engine, offsetCoupling, fillBackground, 0.5f);
		// This runs after the super constructor has already called calculateOffsets, so 0.28 only
		// affects matrices built later, such as the cold ones rebuilt in setOffset.
		mScaleFactor = 0.28f;
		initPaints();
		this.machineCoupling = mCoupling;
		this.machineTrain = mMachineTrain;
	}

	/**
	 * SRC_IN keeps each bitmap pixel's alpha but replaces its colour with the filter colour, so
	 * the bitmaps drawn with these paints appear as solid blue or red silhouettes; the text size
	 * is never used by this class.
	 */
	private void initPaints() {
		int cold = Color.parseColor("#618CDE");
		int warm = Color.parseColor("#BD0000");
		this.mColdTextPaint = new Paint();
		this.mColdTextPaint.setTextSize(35.0f);
		this.mColdTextPaint.setAntiAlias(true);
		this.mColdTextPaint.setColorFilter(new PorterDuffColorFilter(cold, PorterDuff.Mode.SRC_IN));
		this.mWarmTextPaint = new Paint();
		this.mWarmTextPaint.setTextSize(35.0f);
		this.mWarmTextPaint.setAntiAlias(true);
		this.mWarmTextPaint.setColorFilter(new PorterDuffColorFilter(warm, PorterDuff.Mode.SRC_IN));
	}

	/**
	 * The background covers the full canvas height here, not the 110-px header band the parent
	 * fills, because no text rows are drawn.
	 */
	public void draw(Canvas canvas) {
		if (this.mFilledBackground) {
			canvas.drawRect(0, 0, canvas.getWidth() - 1, canvas.getHeight(), this.mFilledPaint);
		}
		Log.d(TAG, "MatrixContainsNaN(mMatrixCoupling " + MatrixContainsNaN(mMatrixCoupling));
		Log.d(TAG, "hasThermalGrowth before if  " + hasThermalGrowth());

		// Without thermal growth the cold matrices are never rebuilt by setOffset, so only the
		// current pose is drawn, in the plain paint.
		if (!hasThermalGrowth()) {
			if (!MatrixContainsNaN(mMatrixCoupling)) {
				Log.d(TAG, "MatrixContainsNaN(mMatrixCoupling inside if " + MatrixContainsNaN(mMatrixCoupling));

				canvas.drawBitmap(mCoupling, mMatrixCoupling, mTextPaint);
			}

		} else {
			// The cold pose is drawn before the warm one so the red current position overlaps the
			// blue one where they meet.
			if (!MatrixContainsNaN(mMatrixColdCoupling)) {
				Log.d(TAG, " hasThermalGrowth matrix Cold Engine for coupling" + hasThermalGrowth());
				canvas.drawBitmap(mCoupling, mMatrixColdCoupling, mColdTextPaint);

			}
			if (!MatrixContainsNaN(mMatrixCoupling)) {
				Log.d(TAG, "MatrixContainsNaN(mMatrixCoupling inside else " + MatrixContainsNaN(mMatrixCoupling));

				canvas.drawBitmap(mCoupling, mMatrixCoupling, mWarmTextPaint);

			}

		}
		// Both log calls dereference machineCoupling and getMachine() without a null check, so
		// draw needs both to be non-null.
		Log.d(TAG, "machine coupling vertical " + machineCoupling.getTargetVerticalOffset());
		Log.d(TAG, "machine coupling vertical " + getMachine().getThermalGrowthVerticalAngle());
		if (!hasThermalGrowth()) {
			Log.d(TAG, "hasThermalGrowth " + hasThermalGrowth());
			if (!MatrixContainsNaN(mMatrixEngine)) {
				Log.d(TAG, " hasThermalGrowth matrix NOT NAN " + hasThermalGrowth());
				canvas.drawBitmap(mEngine, mMatrixEngine, mTextPaint);
			}

		} else {
			Log.d(TAG, " else hasThermalGrowth " + hasThermalGrowth());

			// The engine follows the same cold-then-warm order as the coupling, and is painted
			// after it, so the engine sits on top.
			if (!MatrixContainsNaN(mMatrixColdEngine)) {
				Log.d(TAG, " hasThermalGrowth matrix Cold Engine" + hasThermalGrowth());
				canvas.drawBitmap(mEngine, mMatrixColdEngine, this.mColdTextPaint);
			}

			if (!MatrixContainsNaN(mMatrixEngine)) {
				Log.d(TAG, " hasThermalGrowth matrix Engine MatrixContainsNaN" + hasThermalGrowth());
				canvas.drawBitmap(mEngine, mMatrixEngine, this.mWarmTextPaint);
			}
		}

	}

}
