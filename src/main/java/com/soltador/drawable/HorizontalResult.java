/*
 * Builds the drawing matrices and the bottom readout band for a horizontal alignment picture of a
 * coupling bitmap and an engine bitmap. Besides the current-position matrices mMatrixCoupling and
 * mMatrixEngine, it keeps a "cold" pair that shows where the parts sit before horizontal thermal
 * growth. The constructor sets a pivot height, creates the cold matrices and then runs
 * calculateOffsets. Each setOffset call first updates the inherited state. Only while the machine
 * reports nonzero horizontal thermal growth does it also rebuild both cold matrices. draw paints
 * only the current-position pair, and skips any matrix that holds NaN.
 */
package com.soltador.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

public class HorizontalResult extends AlignmentResult {

	/**
	 * Engine transform before thermal growth; setOffset rebuilds it from identity only when
	 * hasThermalGrowth is true.
	 */
	protected Matrix mMatrixColdEngine;

	/**
	 * Coupling counterpart of mMatrixColdEngine, built with the same steps but with the thermal
	 * growth angle and shift applied in the opposite sense.
	 */
	protected Matrix mMatrixColdCoupling;

	/**
	 * Initialize the horizontal alignment calculation, storing both the pictures
	 * for later use.
	 */
	public HorizontalResult(Bitmap coupling, Bitmap engine,
			boolean offsetCoupling) {
		this(coupling, engine, offsetCoupling, false);
	}

	/**
	 * Initialize the horizontal alignment calculation, both pictures are stored
	 * for later use.
	 */
	public HorizontalResult(Bitmap coupling, Bitmap engine,
			boolean offsetCoupling, boolean fillBackground) {
		super(coupling, engine, fillBackground);

		int screenDensity = engine.getDensity();

		// getScaledHeight with the bitmap's own density leaves the height unscaled, so this is
		// half the raw engine height, e.g. 200 for a 400-pixel bitmap; it is added to the part's y
		// to give the rotation pivot in setOffset.
		mEngineCouplingHeight = (int) (mEngine
				.getScaledHeight(screenDensity) * 0.5f);

		// Both cold matrices must exist before calculateOffsets runs, because it writes to them.
		mMatrixColdEngine = new Matrix();
		mMatrixColdCoupling = new Matrix();

		calculateOffsets(offsetCoupling);
	}

	@Override
	protected void calculateOffsets(boolean offsetCoupling) {

		super.calculateOffsets(offsetCoupling);

		// Mirror the cold matrices horizontally
		if (mFlipEngine) {
			mMatrixColdEngine.preScale(-1.0f, 1.0f);
			mMatrixColdCoupling.preScale(-1.0f, 1.0f);

		}
		// The matrices are not reset here, so these steps compose onto their current contents. The
		// resulting map translates by the part position, then mirrors if flipped, then scales:
		// with mEngineX 10, mEngineY 5, a flip and mScaleFactor 0.5, the point (0,0) goes to
		// (10,5), then (-10,5), then (-5,2.5).
		mMatrixColdEngine.postScale(mScaleFactor, mScaleFactor);
		mMatrixColdEngine.preTranslate(mEngineX, mEngineY);

		mMatrixColdCoupling.postScale(mScaleFactor, mScaleFactor);
		mMatrixColdCoupling.preTranslate(mCouplingX, mCouplingY);
	}

	@Override
	public void setOffset(double angle, double offset,
			float viewOffsetX, float viewOffsetY) {

		super.setOffset(angle, offset, viewOffsetX, viewOffsetY);

		if (hasThermalGrowth()) {
			double thermalGrowthOffset = getMachine()
					.getThermalGrowthHorizontalOffset();
			double thermalGrowthAngle = getMachine()
					.getThermalGrowthHorizontalAngle();
			if (mFlipEngine) {
				thermalGrowthOffset = -thermalGrowthOffset;
			}

			// Rebuilt from identity with the part position. x is negated under flip because the
			// mirror is prepended near the end, so positions and rotation pivots here are in
			// mirrored x.
			mMatrixColdEngine.reset();
			mMatrixColdEngine
					.preTranslate(mFlipEngine ? -mEngineX : mEngineX, mEngineY);

			mMatrixColdCoupling.reset();
			mMatrixColdCoupling.preTranslate(mFlipEngine ? -mCouplingX
					: mCouplingX, mCouplingY);

			// Averaged mode halves both angles. Rotations about the same pivot add up, so with
			// angle 2 and thermalGrowthAngle 1 the engine turns by the converted values of -0.5
			// and 1, and the coupling by the converted values of 0.5 and 1.
			if (mAverageAngle) {

				mMatrixColdEngine.postRotate(
						(float) convertAngleToVisualAngle(-thermalGrowthAngle
								* 0.5), mFlipEngine ? -mEngineX : mEngineX,
						(float) mEngineY + mEngineCouplingHeight);

				mMatrixColdEngine.postRotate(
						(float) convertAngleToVisualAngle(angle * 0.5),
						mFlipEngine ? -mEngineX : mEngineX,
						(float) mEngineY + mEngineCouplingHeight);

				mMatrixColdCoupling.postRotate(
						(float) convertAngleToVisualAngle(thermalGrowthAngle
								* 0.5), mFlipEngine ? -mCouplingX : mCouplingX,
						(float) mCouplingY + mEngineCouplingHeight);

				mMatrixColdCoupling.postRotate(
						(float) convertAngleToVisualAngle(angle * 0.5),
						mFlipEngine ? -mCouplingX : mCouplingX,
						(float) mCouplingY + mEngineCouplingHeight);
			} else {
				// With full angles, the engine turns by the negated growth angle and then the
				// measured angle, both about the point mEngineCouplingHeight below mEngineY.
				mMatrixColdEngine.postRotate(
						(float) convertAngleToVisualAngle(-thermalGrowthAngle),
						mFlipEngine ? -mEngineX : mEngineX,
						(float) mEngineY + mEngineCouplingHeight);

				mMatrixColdEngine.postRotate(
						(float) convertAngleToVisualAngle(angle),
						mFlipEngine ? -mEngineX : mEngineX,
						(float) mEngineY + mEngineCouplingHeight);

				// The sign of thermalGrowthAngle chooses the coupling pivot x. When it is
				// negative, the pivot follows the flip as the engine's does; when it is zero or
				// positive, the pivot is mCouplingX as is, even if mFlipEngine is set.
				if (thermalGrowthAngle < 0) {
					mMatrixColdCoupling
							.postRotate((float) convertAngleToVisualAngle(thermalGrowthAngle),
									mFlipEngine ? -mCouplingX : mCouplingX,
									(float) mCouplingY + mEngineCouplingHeight);

					mMatrixColdCoupling
							.postRotate((float) convertAngleToVisualAngle(angle),
									mFlipEngine ? -mCouplingX : mCouplingX,
									(float) mCouplingY + mEngineCouplingHeight);
				} else {
					mMatrixColdCoupling
							.postRotate((float) convertAngleToVisualAngle(thermalGrowthAngle),
									mCouplingX, (float) mCouplingY
											+ mEngineCouplingHeight);

					mMatrixColdCoupling
							.postRotate(
									(float) convertAngleToVisualAngle(angle),
									mCouplingX, (float) mCouplingY
											+ mEngineCouplingHeight);
				}
			}

			// Vertical shifts are four times the converted offsets, with the growth shift negated
			// for the engine. If conversion gave 2 for growth and 3 for the offset, the engine
			// moves -8+12 = 4 and the coupling 8+12 = 20, before scaling.
			mMatrixColdEngine.postTranslate(
					0,
					-(float) (convertOffsetToVisualOffset(thermalGrowthOffset) * 4));
			mMatrixColdEngine.postTranslate(0,
					(float) (convertOffsetToVisualOffset(offset) * 4));

			if (mFlipEngine) {
				mMatrixColdEngine.preScale(-1.0f, 1.0f);
			}

			// Scaling comes after the shifts, so the shifts are multiplied by mScaleFactor, while
			// the viewOffsetX and viewOffsetY added next stay in unscaled canvas pixels.
			mMatrixColdEngine.postScale(mScaleFactor, mScaleFactor);

			mMatrixColdEngine.postTranslate(viewOffsetX, viewOffsetY);

			mMatrixColdCoupling.postTranslate(
					0,
					(float) (convertOffsetToVisualOffset(thermalGrowthOffset) * 4));
			mMatrixColdCoupling.postTranslate(0,
					(float) (convertOffsetToVisualOffset(offset) * 4));

			if (mFlipEngine) {
				mMatrixColdCoupling.preScale(-1.0f, 1.0f);
			}

			mMatrixColdCoupling.postScale(mScaleFactor, mScaleFactor);

			mMatrixColdCoupling.postTranslate(viewOffsetX, viewOffsetY);
		}
	}

	@Override
	public boolean hasThermalGrowth() {
		// With no machine there is no thermal data, so the method returns false and setOffset
		// leaves the cold matrices untouched.
		if (getMachine() == null) {
			return false;
		}

		double thermalGrowthOffset = -getMachine()
				.getThermalGrowthHorizontalOffset();
		double thermalGrowthAngle = -getMachine()
				.getThermalGrowthHorizontalAngle();
		// The negation does not change the result: it is true when either horizontal growth value
		// is nonzero.
		return thermalGrowthOffset != 0 || thermalGrowthAngle != 0;
	}

	@Override
	public void draw(Canvas canvas) {
		// The readout band is the bottom 110 pixels. The offset row runs from height-110 to
		// height-55 with its text baseline at height-64, and the angle row runs from height-55
		// down with its baseline at height-12.
		if (mFilledBackground) {
			canvas.drawRect(0, canvas.getHeight() - 110,
					canvas.getWidth() - 1, canvas.getHeight(), mFilledPaint);
		}

		canvas.drawText(mOffsetString, 40, canvas.getHeight() - 64, mTextPaint);
		canvas.drawText(mAngleString, 40, canvas.getHeight() - 12, mTextPaint);

		// The bitmaps are drawn after the text, so they cover it where they overlap; a NaN in a
		// matrix skips that bitmap for this frame.
		if (!MatrixContainsNaN(mMatrixCoupling)) {
			canvas.drawBitmap(mCoupling, mMatrixCoupling, mTextPaint);
		}

		if (!MatrixContainsNaN(mMatrixEngine)) {
			canvas.drawBitmap(mEngine, mMatrixEngine, mTextPaint);
		}

		canvas.drawRect(0, canvas.getHeight() - 110,
				canvas.getWidth() - 1, canvas.getHeight() - 55, mRectPaint);

		// mMarkPaint is shared, so its color is set right before each mark; no angle mark is drawn
		// while mAngleString is empty.
		if (!mAngleString.isEmpty() && mAngleWithinThreshold) {
			mMarkPaint.setColor(mOKColor);
			canvas.drawText(mOKMark, canvas.getWidth() - 50,
					canvas.getHeight() - 12, mMarkPaint);
		} else if (!mAngleString.isEmpty()) {
			mMarkPaint.setColor(mNOKColor);
			canvas.drawText(mNOKMark, canvas.getWidth() - 50,
					canvas.getHeight() - 12, mMarkPaint);
		}

		canvas.drawRect(0, canvas.getHeight() - 55, canvas.getWidth() - 1,
				canvas.getHeight() - 1, mRectPaint);

		canvas.drawRect(1, 0, canvas.getWidth() - 1, canvas.getHeight() - 1,
				mRectPaint);

		if (!mOffsetString.isEmpty()) {
			if (mOffsetWithinThreshold) {
				mMarkPaint.setColor(mOKColor);
				canvas.drawText(mOKMark, canvas.getWidth() - 50,
						canvas.getHeight() - 64, mMarkPaint);
			} else {
				mMarkPaint.setColor(mNOKColor);
				canvas.drawText(mNOKMark, canvas.getWidth() - 50,
						canvas.getHeight() - 64, mMarkPaint);
			}
		}

	}
}
