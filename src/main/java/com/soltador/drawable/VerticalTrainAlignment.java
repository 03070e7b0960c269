/*
 * Draws one engine/coupling position of a train in a vertical view. It paints a single bitmap
 * picked from the current engine and coupling indexes, the offset and angle rows with OK/NOK
 * marks, and a horizontal centre line. A 60-px label box on the left holds the coupling name. The
 * caller sets the indexes, typeface and coupling name through the setters before draw. draw passes
 * mCouplingName straight to drawText, so it must be set first.
 */
package com.soltador.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class VerticalTrainAlignment extends VerticalTrainResult {
	
	private static final String TAG = "VerticalTrainAlignment";
	/**
	 * Width of the left label column; the row frames start at this X so they do not cover the name
	 * box.
	 */
	private static final int couplingOffset = 60;
	private Paint mCouplingNamePaint;
    private Paint mCenterLinePaint;
	private String mCouplingName;
	private int mCurrentEngine;
    private int mCurrentCoupling;
    private Typeface mTypeface;


	public VerticalTrainAlignment(Bitmap coupling, Bitmap engine, boolean offsetCoupling, boolean fillBackground,  float engineCouplingFactor) {
		super(coupling, engine, offsetCoupling, fillBackground, engineCouplingFactor);
		init();
	}


	public VerticalTrainAlignment(Bitmap coupling, Bitmap engine, boolean offsetCoupling, boolean fillBackground) {
		this(coupling, engine, offsetCoupling, fillBackground, 0.45f);
	}

	public VerticalTrainAlignment(Bitmap coupling, Bitmap engine, boolean offsetCoupling) {
		this(coupling, engine, offsetCoupling, false);
	}
    
	
    /**
     * Centre alignment makes drawText's X the horizontal centre of the label box.
     */
    private void init() {
        mCouplingNamePaint = new Paint();
        mCouplingNamePaint.setTextSize(50.0F);
        mCouplingNamePaint.setAntiAlias(true);
        mCouplingNamePaint.setTextAlign(Paint.Align.CENTER);
        mCenterLinePaint = new Paint();
        mCenterLinePaint.setAntiAlias(true);
        mCenterLinePaint.setStrokeWidth(3);
        mCenterLinePaint.setColor(Color.parseColor("#CC3385d6"));
    }


    /**
     * The constructor always runs init, so the null check always passes and every call rebuilds
     * both paints, discarding earlier settings, before the typeface is applied.
     */
    public void setTypeface(Typeface typeface) {
        this.mTypeface = typeface;
        if (this.mCouplingNamePaint != null) init();
        this.mCouplingNamePaint.setTypeface(this.mTypeface);
    }

    public void setCurrentEngine(int engine) {
        mCurrentEngine = engine;
    }

    public void setmCurrentCoupling(int coupling) {
        this.mCurrentCoupling = coupling;
    }

	public void draw(Canvas canvas) {
		if (mFilledBackground) {
			canvas.drawRect(0, 0, canvas.getWidth() -1, 110, mFilledPaint);
		}

		// The chosen bitmap always uses mMatrixEngine, even when it is the coupling bitmap. Unlike
		// the parent, there is no NaN check.
		canvas.drawBitmap(useCorrectEngineBitmap(), mMatrixEngine, mTextPaint);
		
		// Text starts at X 100 to clear the 60-px label column.
		canvas.drawText(mOffsetString, 100, 44, mTextPaint);
		canvas.drawText(mAngleString, 100, 96, mTextPaint);

		
		/* customized coupling square */ 
		if (!mOffsetString.isEmpty() && mOffsetWithinThreshold) {
			canvas.drawRect(couplingOffset, 55, canvas.getWidth() -1, 110, mRectPaint);

			mMarkPaint.setColor(mOKColor);
			canvas.drawText(mOKMark, canvas.getWidth() - 50, 44, mMarkPaint);
		} else if (!mOffsetString.isEmpty()) {
			canvas.drawRect(couplingOffset, 55, canvas.getWidth() -1, 110, mRectPaint);

			mMarkPaint.setColor(mNOKColor);
			canvas.drawText(mNOKMark, canvas.getWidth() - 50, 44, mMarkPaint);
		}

		if (!mAngleString.isEmpty()) {
			canvas.drawRect(couplingOffset, 0, canvas.getWidth() -1, 55, mRectPaint);
			canvas.drawRect(1, 0, canvas.getWidth() -1, canvas.getHeight() -1, mRectPaint);

			if (mAngleWithinThreshold) {
				mMarkPaint.setColor(mOKColor);
				canvas.drawText(mOKMark, canvas.getWidth() - 50, 96, mMarkPaint);
			} else {
				mMarkPaint.setColor(mNOKColor);
				canvas.drawText(mNOKMark, canvas.getWidth() - 50, 96, mMarkPaint);
			}
		}

		// Centres the line in the area below the 110-px header, then raises it 14 px. Example: a
		// canvas height of 510 gives 400*0.5 + 96 = 296.
		float _y = ((float)(canvas.getHeight() - 110 )) *0.5f + 110-14;
        canvas.drawLine(0,_y,canvas.getWidth(),_y,mCenterLinePaint);
		// ascent is negative, so -(descent+ascent)/2 is the shift that puts the glyphs' vertical
		// centre on the baseline Y chosen below; adding it to 55 centres the name in the header.
		float _h = - (mCouplingNamePaint.descent() + mCouplingNamePaint.ascent()) / 2;

		canvas.drawRect(0, 0, couplingOffset, 110, mRectPaint);
		canvas.drawText(mCouplingName, (float)couplingOffset/2, (55+_h), mCouplingNamePaint);
		
	}

	// picks the bitmap to draw for the current engine/coupling position in the train
	private Bitmap useCorrectEngineBitmap() {
		// Mapping (engine, coupling): (0,0) and (1,1) give the coupling bitmap; (1,0), (2,1) and
		// every other pair give the engine bitmap.
		if(mCurrentEngine == 0 && mCurrentCoupling == 0) {
            return mCoupling;
        } else if(mCurrentEngine == 1 && mCurrentCoupling == 0) {
            return mEngine;
        } else if(mCurrentEngine == 1 && mCurrentCoupling == 1) {
            return mCoupling;
        } else if(mCurrentEngine == 2 && mCurrentCoupling == 1) {
            return mEngine;
        }
        return mEngine;
    }

	/**
	 * Must be called before the first draw, which passes this name to drawText.
	 */
	public void setCouplingName(String couplingName) {
		mCouplingName = couplingName;
	}
}
