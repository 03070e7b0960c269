/*
 * Adds a second "cold" pair of matrices to AlignmentResult, placing the engine and coupling where
 * they sit before thermal growth, next to the measured pose. The constructor derives a pivot
 * height from the engine bitmap, creates the cold matrices and then calls calculateOffsets, which
 * depends on them. setOffset lets the parent update first. It then rebuilds both cold matrices
 * from scratch, but only when the machine reports a nonzero thermal-growth offset or angle. draw
 * paints two 55-px text rows with OK/NOK marks, then the measured bitmaps, skipping any whose
 * matrix contains NaN.
 */
package com.soltador.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.soltador.objects.Machine;
import com.soltador.utilities.Log;

public class VerticalResult extends AlignmentResult {
	
	private static final String TAG = "VerticalResult";

	/**
	 * Both cold matrices are protected so subclasses can draw the pre-growth pose with them; they
	 * stay at their constructor placement until setOffset sees thermal growth.
	 */
	protected Matrix mMatrixColdEngine;
	protected Matrix mMatrixColdCoupling;
	
	
	public VerticalResult(Bitmap coupling, Bitmap engine, boolean offsetCoupling, boolean fillBackground, float engineCouplingFactor) {
		super(coupling, engine, fillBackground);

		int density = engine.getDensity();
		
		// Example: a scaled engine height of 200 px with factor 0.45 gives 90. That value is added
		// to the Y positions to form the pivot for every cold rotation.
		mEngineCouplingHeight = (int) ((float) mEngine.getScaledHeight(density) * engineCouplingFactor);
		
		mMatrixColdEngine = new Matrix();
		mMatrixColdCoupling = new Matrix();
		
		// Must come after the cold matrices are created, because the override below writes into
		// them.
		calculateOffsets(offsetCoupling);
	}
	
	public VerticalResult(Bitmap coupling, Bitmap engine, boolean offsetCoupling, boolean fillBackground) {
		this(coupling, engine, offsetCoupling, fillBackground, 0.45f);
	}

	public VerticalResult(Bitmap coupling, Bitmap engine, boolean offsetCoupling) {
		this(coupling, engine, offsetCoupling, false);
	}

	/**
	 * Because the translation is pre-concatenated last it is applied to points first, then the
	 * optional mirror, then the scale. A point x therefore ends at scale*(x+mEngineX), or
	 * scale*-(x+mEngineX) when flipped.
	 */
	protected void calculateOffsets(boolean offsetCoupling) {
		super.calculateOffsets(offsetCoupling);

		if (mFlipEngine) {
			mMatrixColdCoupling.preScale(-1, 1);
			mMatrixColdEngine.preScale(-1, 1);
		}
		
		mMatrixColdEngine.postScale(mScaleFactor, mScaleFactor);
		mMatrixColdEngine.preTranslate(mEngineX, mEngineY);

		Log.d(TAG,"mEngineX " + mEngineX + " mEngineY " + mEngineY);
		Log.d(TAG,"mCouplingX " + mCouplingX + " mCouplingY " + mCouplingY);
		
		mMatrixColdCoupling.postScale(mScaleFactor, mScaleFactor);
		mMatrixColdCoupling.preTranslate(mCouplingX, mCouplingY);
	
	
	}
	
	/**
	 * Set Angle and Offset and redraw
	 * 
	 * @param angle
	 *            angle
	 * @param offset
	 *            offset
	 * @param viewOffsetX
	 *            horizontal view offset
	 * @param viewOffsetY
	 *            vertical view offset
	 */
	public void setOffset(double angle, double offset, float viewOffsetX, float viewOffsetY) {
		// The parent runs first; everything below touches only the two cold matrices.
		super.setOffset(angle, offset, viewOffsetX, viewOffsetY);

		Log.d(TAG,"setOFfset angle "+angle+" offset "+offset+" x "+viewOffsetX+" y "+viewOffsetY);
		// set values for TemperatureAngle / Thermal growth
	
		if (hasThermalGrowth()) {
			double vo0 = getMachine().getThermalGrowthVerticalOffset();
			double va0 = getMachine().getThermalGrowthVerticalAngle();

			Log.d(TAG,"setOffset vo "+vo0+" va "+va0+" mFlipEngine "+mFlipEngine);
			// A mirrored view reverses the rotation sense, so the thermal angle is negated to tilt
			// the correct way on screen.
			if(mFlipEngine) {
				va0 = -va0;
			}
			
			Log.d(TAG,"setOffset mEngineX "+mEngineX+" mEngineY "+mEngineY);
			Log.d(TAG,"setOffset mCouplingX "+mCouplingX+" mCouplingY "+mCouplingY);
			
			
			//translate
			mMatrixColdEngine.reset();
			// After the reset, the translation is negated for a flipped view because the
			// preScale(-1, 1) added further down is applied to points before it. Example: with
			// mEngineX 100, point x maps to -x-100, the same mirror of x+100 that calculateOffsets
			// produces.
			mMatrixColdEngine.preTranslate(mFlipEngine ? -mEngineX : mEngineX, mEngineY);

			
			mMatrixColdCoupling.reset();
			mMatrixColdCoupling.preTranslate(mFlipEngine ? -mCouplingX : mCouplingX, mCouplingY);
			
			//rotate
			if (mAverageAngle) {
				Log.d(TAG, " mAverageAngle true "+mAverageAngle);
				// In averaged mode each rotation uses half the angle. Example: va0 0.4 and angle
				// 1.0 turn the engine by the visual of -0.2 and then 0.5 about (±mEngineX,
				// mEngineY + mEngineCouplingHeight). The coupling turns by +0.2 and 0.5, so the
				// thermal part tilts the two bitmaps in opposite directions.
				mMatrixColdEngine.postRotate((float) convertAngleToVisualAngle(-va0*0.5), mFlipEngine ? -mEngineX : mEngineX, (float) mEngineY + mEngineCouplingHeight);
				mMatrixColdEngine.postRotate((float) convertAngleToVisualAngle(angle*(0.5)), mFlipEngine ? -mEngineX : mEngineX, (float) mEngineY + mEngineCouplingHeight);

				mMatrixColdCoupling.postRotate((float) convertAngleToVisualAngle(va0*(0.5)), mFlipEngine ? mCouplingX : mCouplingX, (float) mCouplingY + mEngineCouplingHeight);
				mMatrixColdCoupling.postRotate((float) convertAngleToVisualAngle(angle*0.5), mFlipEngine ? mCouplingX : mCouplingX, (float) mCouplingY + mEngineCouplingHeight);
				
			} else {
				Log.d(TAG, " mAverageAngle false "+mAverageAngle);
				
				
				// Same scheme with the full angles: the engine takes -va0 and the coupling +va0,
				// each followed by the measured angle about the pivot.
				mMatrixColdEngine.postRotate((float) convertAngleToVisualAngle(-va0), mFlipEngine ? -mEngineX : mEngineX, (float) mEngineY + mEngineCouplingHeight);
				mMatrixColdEngine.postRotate((float) convertAngleToVisualAngle(angle), mFlipEngine ? -mEngineX : mEngineX, (float) mEngineY + mEngineCouplingHeight);
				Log.d(TAG,"(float) convertAngleToVisualAngle(va) "+(float) convertAngleToVisualAngle(-va0));
				Log.d(TAG," mCouplingX "+mCouplingX);
				
				Log.d(TAG,"(float) mCouplingY + mEngineCouplingHeight "+(float) mCouplingY + mEngineCouplingHeight);
				// The two branches differ only in the coupling pivot X. For a negative va0 a
				// flipped view pivots at -mCouplingX; for zero or a positive va0 it pivots at
				// mCouplingX either way.
				if(va0<0) {
					Log.d(TAG,"VA Less than Zero "+va0);
					
					mMatrixColdCoupling.postRotate((float) convertAngleToVisualAngle(va0), mFlipEngine ? -mCouplingX : mCouplingX, (float) mCouplingY + mEngineCouplingHeight);
					mMatrixColdCoupling.postRotate((float) convertAngleToVisualAngle(angle), mFlipEngine ? -mCouplingX : mCouplingX, (float) mCouplingY + mEngineCouplingHeight);
				} 
				else {
					Log.d(TAG,"VA greater than Zero "+va0);
					
					mMatrixColdCoupling.postRotate((float) convertAngleToVisualAngle(va0), mFlipEngine ? mCouplingX : mCouplingX, (float) mCouplingY + mEngineCouplingHeight);
					mMatrixColdCoupling.postRotate((float) convertAngleToVisualAngle(angle), mFlipEngine ? mCouplingX : mCouplingX, (float) mCouplingY + mEngineCouplingHeight);
				}
			}
			
			
			//translate offset
			mMatrixColdEngine.postTranslate(0, -((float) convertOffsetToVisualOffset(vo0)*4));
			// The visual thermal offset is multiplied by 4, subtracted from the engine and added
			// to the coupling; the measured offset is added to both. Example: a visual vo0 of 2
			// moves the engine up 8 and the coupling down 8 before the measured shift.
			mMatrixColdEngine.postTranslate(0, (float) convertOffsetToVisualOffset(offset)*4);
			
			mMatrixColdCoupling.postTranslate(0, ((float) convertOffsetToVisualOffset(vo0))*4);
			mMatrixColdCoupling.postTranslate(0, (float) convertOffsetToVisualOffset(offset)*4);
			
			
			Log.d(TAG,"mFlipEngine "+mFlipEngine);

				// Pre-concatenated, so the mirror is applied to the bitmap's points before every
				// step above, matching the negated translations.
				mMatrixColdEngine.preScale(mFlipEngine ? -1 : 1, 1);

		
				mMatrixColdCoupling.preScale(mFlipEngine ? -1 : 1, 1);
			

			//scale
			Log.d(TAG,"Cold Engine viewOffsetX "+viewOffsetX+" viewOffsetY "+viewOffsetY);
			Log.d(TAG,"Cold Engine mScaleFactor "+mScaleFactor+" mScaleFactor "+mScaleFactor );
			// The view offset is added after scaling, so it is in unscaled screen pixels.
			mMatrixColdEngine.postScale(mScaleFactor, mScaleFactor);
			mMatrixColdEngine.postTranslate(viewOffsetX, viewOffsetY);

			Log.d(TAG,"Cold Coupling viewOffsetX "+viewOffsetX+" viewOffsetY "+viewOffsetY);
			Log.d(TAG,"Cold Coupling mScaleFactor "+mScaleFactor+" mScaleFactor "+mScaleFactor );
			mMatrixColdCoupling.postScale(mScaleFactor, mScaleFactor);
			mMatrixColdCoupling.postTranslate(viewOffsetX, viewOffsetY);
		}
	

	}
	
	
	/**
	 * Exact comparison with 0, so any nonzero reading, however small, counts as thermal growth; a
	 * missing machine counts as none.
	 */
	public boolean hasThermalGrowth() {
		Machine m = getMachine();

		if (m == null) {
			return false;
		}
		
		double vor = getMachine().getThermalGrowthVerticalOffset();
		double var = getMachine().getThermalGrowthVerticalAngle();

		Log.d(TAG, "hasThermalGrowth() V0 "+vor+" va "+var);
		return vor != 0 || var != 0;
	}


	/**
	 * The header band spans y 0–110 as two 55-px rows. Offset text has its baseline at 44 and
	 * angle text at 96, with marks 50 px from the right edge. A mark is drawn only when its row's
	 * text is non-empty. mMarkPaint's colour is reset before each mark, because the paint is
	 * shared between the rows.
	 */
	public void draw(Canvas canvas) {
		if (mFilledBackground) {
			canvas.drawRect(0, 0, canvas.getWidth() - 1, 110, mFilledPaint);
		}

		// show measured values
		canvas.drawText(this.mOffsetString, 40, 44, this.mTextPaint);
		canvas.drawText(this.mAngleString, 40, 96, this.mTextPaint);

		if (!MatrixContainsNaN(mMatrixCoupling)) {
			canvas.drawBitmap(this.mCoupling, mMatrixCoupling, this.mTextPaint);
		}

		if (!MatrixContainsNaN(mMatrixEngine)) {
			canvas.drawBitmap(this.mEngine, mMatrixEngine, this.mTextPaint);
		}

		// The row frames and the outer border are drawn after the bitmaps, so they stay visible
		// above any bitmap that reaches into the header.
		canvas.drawRect(0, 55, canvas.getWidth() - 1, 110, mRectPaint);

		if (!this.mOffsetString.isEmpty() && this.mOffsetWithinThreshold) {
			this.mMarkPaint.setColor(this.mOKColor);
			canvas.drawText(this.mOKMark, canvas.getWidth() - 50, 44, this.mMarkPaint);
		}
		else if (!this.mOffsetString.isEmpty()) {
			this.mMarkPaint.setColor(this.mNOKColor);
			canvas.drawText(this.mNOKMark, canvas.getWidth() - 50, 44, this.mMarkPaint);
		}

		canvas.drawRect(0, 0, canvas.getWidth() - 1, 55, mRectPaint);
		canvas.drawRect(1, 0, canvas.getWidth() - 1, canvas.getHeight() - 1, mRectPaint);

		if (!this.mAngleString.isEmpty()) {
			if (mAngleWithinThreshold) {
				this.mMarkPaint.setColor(this.mOKColor);
				canvas.drawText(this.mOKMark, canvas.getWidth() - 50, 96, this.mMarkPaint);

			}
			else {
				this.mMarkPaint.setColor(this.mNOKColor);
				canvas.drawText(this.mNOKMark, canvas.getWidth() - 50, 96, this.mMarkPaint);

			}
		}
	
	}

} // end class
