/*
 * Extends the horizontal result for a train of machines, tracking which machine index is the
 * current engine and which is the current coupling. When both indices are equal, setOffset sets
 * the extra pivot to the engine bitmap width, then hands over to the horizontal computation. draw
 * places both bitmaps, then shifts the readouts and their frames 60 pixels right. It writes the
 * coupling name centered at x=30 on the line between the offset and angle rows. This class's init
 * creates the name paint, and setTypeface rebuilds it before applying the typeface.
 */
package com.soltador.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.soltador.utilities.Log;

public class HorizontalTrainResult extends HorizontalResult {

	private static final String TAG = HorizontalTrainResult.class
			.getSimpleName();
	private static final int couplingOffset = 60;
	private String mCouplingName;

	private Paint mCouplingNamePaint;
	private Typeface mTypeface;

	/**
	 * Both indices start at 0, so until they are set they are equal, and setOffset treats the
	 * coupling and engine as the same machine.
	 */
	private int mCurrentCoupling;
	private int mCurrentEngine;

	/**
	 * Initialize the horizontal alignment calculation, storing both the pictures
	 * for later use.
	 */
	public HorizontalTrainResult(Bitmap coupling, Bitmap engine,
			boolean offsetCoupling) {
		this(coupling, engine, offsetCoupling, false);
	}

	/**
	 * Initialize the horizontal alignment calculation, both pictures are stored
	 * for later use.
	 */
	public HorizontalTrainResult(Bitmap coupling, Bitmap engine,
			boolean offsetCoupling, boolean fillBackground) {
		super(coupling, engine, offsetCoupling, fillBackground);
		init();
	}

	/**
	 * Must run before draw or setTypeface, which both use mCouplingNamePaint.
	 */
	private void init() {
		Log.v(TAG, "init()");
		mCouplingNamePaint = new Paint();

		mCouplingNamePaint.setTextSize(50);
		mCouplingNamePaint.setAntiAlias(true);
		mCouplingNamePaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	public void draw(Canvas canvas) {
		if (mFilledBackground) {
			canvas.drawRect(0, canvas.getHeight() - 110,
					canvas.getWidth() - 1, canvas.getHeight(), mFilledPaint);
		}

		// Both bitmaps are drawn with no NaN check, coupling first so the engine overlaps it.
		canvas.drawBitmap(mCoupling, mMatrixCoupling, mTextPaint);
		canvas.drawBitmap(mEngine, mMatrixEngine, mTextPaint);

		canvas.drawText(mOffsetString, couplingOffset + 40,
				canvas.getHeight() - 64, mTextPaint);
		canvas.drawText(mAngleString, couplingOffset + 40,
				canvas.getHeight() - 12, mTextPaint);

		// Each row's frame starts at couplingOffset and is drawn only while that row's string is
		// non-empty.
		if (!mAngleString.isEmpty() && mAngleWithinThreshold) {

			canvas.drawRect(couplingOffset, canvas.getHeight()
					- 110, canvas.getWidth() - 1,
					canvas.getHeight() - 55, mRectPaint);

			mMarkPaint.setColor(mOKColor);
			canvas.drawText(mOKMark, canvas.getWidth() - 50,
					canvas.getHeight() - 12, mMarkPaint);
		} else if (!mAngleString.isEmpty()) {

			canvas.drawRect(couplingOffset, canvas.getHeight()
					- 110, canvas.getWidth() - 1,
					canvas.getHeight() - 55, mRectPaint);

			mMarkPaint.setColor(mNOKColor);
			canvas.drawText(mNOKMark, canvas.getWidth() - 50,
					canvas.getHeight() - 12, mMarkPaint);
		}

		if (!mOffsetString.isEmpty()) {
			canvas.drawRect(couplingOffset, canvas.getHeight() - 55,
					canvas.getWidth() - 1, canvas.getHeight() - 1, mRectPaint);

			// The full outer frame is drawn only together with the offset readout.
			canvas.drawRect(1, 0, canvas.getWidth() - 1, canvas.getHeight() - 1,
					mRectPaint);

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

		// Vertical offset that centers the text on its baseline
		float yPos = -(mCouplingNamePaint.descent() + mCouplingNamePaint
				.ascent()) / 2;

		// This last frame spans the whole band from x=0, so it also encloses the name column.
		canvas.drawRect(0, canvas.getHeight() - 110,
				canvas.getWidth() - 1, canvas.getHeight() - 1, mRectPaint);
		canvas.drawText(mCouplingName, 30, (canvas.getHeight() - 55) + yPos,
				mCouplingNamePaint);

	}

	public void setCouplingName(String couplingName) {

		mCouplingName = couplingName;
	}

	public int getCurrentEngine() {
		return mCurrentEngine;
	}

	public void setCurrentEngine(int currentEngine) {
		this.mCurrentEngine = currentEngine;
	}

	public int getCurrentCoupling() {
		return mCurrentCoupling;
	}

	public void setCurrentCoupling(int currentCoupling) {
		this.mCurrentCoupling = currentCoupling;
	}

	public void setTypeface(Typeface typeface) {
		this.mTypeface = typeface;
		// init replaces the paint, so the typeface is applied to the new one afterwards.
		if (mCouplingNamePaint != null) {
			init();
		}
		mCouplingNamePaint.setTypeface(mTypeface);
	}

	@Override
	public void setOffset(double angle, double offset,
			float viewOffsetX, float viewOffsetY) {
		Log.v(TAG, "setOffset() angle: " + angle + " offset: "
				+ offset + " viewOffsetX: " + viewOffsetX
				+ " viewOffsetY: " + viewOffsetY);
		// Assigned before super.setOffset so the horizontal computation sees it; this method never
		// resets it, so once the indices differ it keeps the last width.
		if (mCurrentCoupling == mCurrentEngine) {
			extraPivotX = mEngine.getWidth();
		}
		super.setOffset(angle, offset, viewOffsetX, viewOffsetY);

	}
}
