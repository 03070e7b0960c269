/*
 * Draws the train alignment view with one machine bitmap placed by mMatrixEngine, using the
 * coupling bitmap when the current engine and coupling indices match. The offset and angle
 * readouts and their frames start 60 pixels in. That leaves a left column where the coupling name
 * is centered on the line between the two rows. A center line is drawn across the picture area
 * above the band. This class's paints come from init, which setTypeface runs again before applying
 * the typeface.
 */
package com.soltador.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class HorizontalTrainAlignment extends HorizontalTrainResult {

	/**
	 * Width of the left column kept for the coupling name; the readout text and row frames start
	 * from it.
	 */
	private static final int couplingOffset = 60;
	private String mCouplingName;

	private Paint mCouplingNamePaint;
	private Typeface mTypeface;
	private Paint mCenterLinePaint;

	public HorizontalTrainAlignment(Bitmap coupling, Bitmap engine,
			boolean offsetCoupling) {
		// The four-argument constructor already runs init, so this path builds the paints twice.
		this(coupling, engine, offsetCoupling, false);
		init();
	}

	public HorizontalTrainAlignment(Bitmap coupling, Bitmap engine,
			boolean offsetCoupling, boolean fillBackground) {
		super(coupling, engine, offsetCoupling, fillBackground);
		init();
	}

	/**
	 * Creates the paints used only by this class's draw; calling it again replaces them, dropping
	 * any typeface set on the old paint.
	 */
	private void init() {
		mCouplingNamePaint = new Paint();

		mCouplingNamePaint.setTextSize(50);
		mCouplingNamePaint.setAntiAlias(true);
		mCouplingNamePaint.setTextAlign(Paint.Align.CENTER);

		mCenterLinePaint = new Paint();
		mCenterLinePaint.setAntiAlias(true);
		mCenterLinePaint.setStrokeWidth(3);

		mCenterLinePaint.setColor(Color.parseColor("#CC3385d6"));

	}

	@Override
	public void setTypeface(Typeface typeface) {
		this.mTypeface = typeface;
		// init replaces the paint, so the typeface is set on the new one afterwards.
		if (mCouplingNamePaint != null) {
			init();
		}
		mCouplingNamePaint.setTypeface(mTypeface);
	}

	@Override
	public void draw(Canvas canvas) {
		if (mFilledBackground) {
			canvas.drawRect(0, canvas.getHeight() - 110,
					canvas.getWidth() - 1, canvas.getHeight(), mFilledPaint);
		}

		canvas.drawBitmap(useCorrectEngineBitmap(), mMatrixEngine, mTextPaint);

		canvas.drawText(mOffsetString, couplingOffset + 40,
				canvas.getHeight() - 64, mTextPaint);
		canvas.drawText(mAngleString, couplingOffset + 40,
				canvas.getHeight() - 12, mTextPaint);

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

		// The center line sits halfway down the area above the band: for a 455-pixel canvas, y =
		// (455-55)/2 = 200.
		canvas.drawLine(0, ((canvas.getHeight() - 55) * .5f), canvas.getWidth(),
				((canvas.getHeight() - 55) * .5f), mCenterLinePaint);

		// Vertical offset that centers the text on its baseline
		float yPos = -(mCouplingNamePaint.descent() + mCouplingNamePaint
				.ascent()) / 2;

		canvas.drawRect(0, canvas.getHeight() - 110,
				canvas.getWidth() - 1, canvas.getHeight() - 1, mRectPaint);
		// ascent is negative, so e.g. ascent -40 and descent 10 give yPos 15. CENTER alignment
		// places the name's middle at x=30, inside the 60-pixel column.
		canvas.drawText(mCouplingName, 30, (canvas.getHeight() - 55) + yPos,
				mCouplingNamePaint);
	}

	/**
	 * When the engine and coupling indices are the same, the coupling bitmap is shown in the
	 * engine's position.
	 */
	private Bitmap useCorrectEngineBitmap() {
		if (getCurrentEngine() == getCurrentCoupling()) {
			return mCoupling;
		}
		return mEngine;
	}

	@Override
	public void setCouplingName(String couplingName) {

		// This overrides the parent's setter, so only this class's mCouplingName is set, and it is
		// the one this draw uses.
		mCouplingName = couplingName;
	}

}
