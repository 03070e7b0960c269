/*
 * Provides the base Drawable that lays out a coupling bitmap and an engine bitmap through two
 * Matrix transforms. It turns a measured angle and offset into an exaggerated rotation and shift
 * of the engine, and records whether each reading is within the Machine's tolerances.
 * calculateOffsets derives the layout positions and scale from the engine bitmap's density.
 * setOffset then rebuilds both matrices for each reading from those stored positions, so
 * calculateOffsets must run first and setMachine must be called before setOffset. Drawable.draw is
 * abstract, so subclasses do the drawing with the matrices, paints, strings, colors and flags kept
 * here.
 */
package com.soltador.drawable;

import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.soltador.objects.Machine;

public abstract class AlignmentResult extends Drawable {
    protected Paint mTextPaint;
    protected Paint mRectPaint;
    protected Paint mMarkPaint;
    protected Bitmap mEngine;
    protected Bitmap mCoupling;
    protected Matrix mMatrixCoupling;
    protected Matrix mMatrixEngine;
    protected String mOffsetString;
    protected String mAngleString;
    protected String mOKMark = "✓";
    protected String mNOKMark = "✗";
    /**
     * Updated by setOffset only while a Machine is set.
     */
    protected boolean mAngleWithinThreshold;
    protected boolean mOffsetWithinThreshold;
    protected int mOKColor;
    protected int mNOKColor;
    protected boolean mFilledBackground;
    protected Paint mFilledPaint;
    protected boolean mFlipEngine;
    /**
     * Multiplies the coupling's scaled width. When not flipped, half of the product becomes a
     * rightward X. When flipped, the full product becomes a leftward X.
     */
    protected float mCouplingOffsetXFactor = 0.4f;
    /**
     * Multiplied by the engine bitmap's density, so at density 320 the coupling sits 800 units
     * down before scaling.
     */
    protected float mCouplingOffsetYFactor = 2.5f;
    protected int mCouplingX;
    protected int mCouplingY;
    protected int mEngineX;
    protected int mEngineY;
    /**
     * Computed as 160 / density / 1.8: density 320 gives about 0.278 and density 160 about 0.556.
     */
    protected float mScaleFactor;
    protected boolean mAverageAngle = false;
    /**
     * Subtracted from the engine's Y in calculateOffsets and added back for the pivot in
     * setOffset. So it shifts only the engine bitmap, while the pivot Y stays at the coupling's
     * vertical center.
     */
    protected int mEngineCouplingHeight;
    /**
     * Added to the rotation pivot in setOffset. At zero the pivot sits at the engine's translated
     * X and the coupling's mid-height.
     */
    protected float extraPivotX = 0.0f;
    protected float extraPivotY = 0.0f;

    private Machine mMachine;

    public AlignmentResult(Bitmap coupling, Bitmap engine) {
        engine.getDensity();

        mTextPaint = new Paint();
        mRectPaint = new Paint();
        mMarkPaint = new Paint();
        mEngine = engine;
        mCoupling = coupling;
        mMatrixCoupling = new Matrix();
        mMatrixEngine = new Matrix();

        mTextPaint.setTextSize(35.0f);

        mTextPaint.setAntiAlias(true);
        mRectPaint.setAntiAlias(true);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mMarkPaint.setTextSize(35.0f);
        mMarkPaint.setAntiAlias(true);
    }

    public AlignmentResult(Bitmap coupling, Bitmap engine, boolean filledBackground) {
        this(coupling, engine);
        mFilledBackground = filledBackground;
        if (filledBackground) {
            mFilledPaint = new Paint();
            mFilledPaint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Example with density 320, a coupling 200×100 at that density, factors 0.4/2.5 and no flip:
     * mCouplingY is 800 and mCouplingX is 40 (−80 when flipped). mEngineX is 240, mEngineY is 850
     * − mEngineCouplingHeight and mScaleFactor is about 0.278.
     */
    protected void calculateOffsets(boolean flipCoupling) {
        int density = mEngine.getDensity();
        mCouplingY = (int) (mCouplingOffsetYFactor * density);
        if (flipCoupling) {
            mCouplingX = (int) (-mCoupling.getScaledWidth(density) * mCouplingOffsetXFactor);
        } else {
            mCouplingX = (int) (mCoupling.getScaledWidth(density) * mCouplingOffsetXFactor * 0.5f);
        }

        mEngineX = mCouplingX + mCoupling.getScaledWidth(density);
        mEngineY = (int) (mCouplingY + mCoupling.getScaledHeight(density) * 0.5f) - mEngineCouplingHeight;
        mScaleFactor = 160.0f / density / 1.8f;

        // The matrices are not reset here, so calling this again stacks another mirror and scale
        // on the existing transforms.
        if (mFlipEngine) {
            mMatrixEngine.preScale(-1.0f, 1.0f);
            mMatrixCoupling.preScale(-1.0f, 1.0f);

        }

        mMatrixCoupling.postScale(mScaleFactor, mScaleFactor);
        mMatrixEngine.postScale(mScaleFactor, mScaleFactor);

        // Pre-applied, so these translations act on bitmap coordinates before the mirror and the
        // scale.
        mMatrixCoupling.preTranslate(mCouplingX, mCouplingY);
        mMatrixEngine.preTranslate(mEngineX, mEngineY);
    }

    /**
     * Both matrices restart from identity on each call, so earlier readings leave nothing behind.
     * The visual conversions read the machine's tolerances without a null check, so setMachine
     * must be called first.
     */
    public void setOffset(double angleDegrees, double topOffset, float scrollX, float scrollY) {
        mMatrixEngine.reset();
        mMatrixCoupling.reset();

        // The engine's mirror below is pre-applied and so acts before this translation, which is
        // why its X is negated by hand. The coupling's translation is pre-applied before its
        // mirror and gets negated by it, so both parts land on the same side.
        mMatrixEngine.preTranslate(mFlipEngine? -mEngineX : mEngineX, mEngineY);
        float px1 = (mFlipEngine? -mEngineX : mEngineX ) + extraPivotX;
        // Adding back mEngineCouplingHeight puts the pivot at the coupling's vertical center,
        // because it was subtracted from mEngineY.
        float py1 = mEngineY + mEngineCouplingHeight + extraPivotY;
        // In averaged mode each part turns by the visual value of half the angle, in opposite
        // directions, about the same pivot.
        if (mAverageAngle) {
            mMatrixCoupling.postRotate((float) convertAngleToVisualAngle(-angleDegrees*0.5), px1, py1);
            mMatrixEngine.postRotate((float) convertAngleToVisualAngle(angleDegrees*0.5), px1, py1);
        } else {
            mMatrixEngine.postRotate((float) convertAngleToVisualAngle(angleDegrees), px1, py1);
        }
        // Applied after rotation and before scaling, so the shift reaches at most ±40 unscaled
        // units, twice the ±20 cap of convertOffsetToVisualOffset.
        mMatrixEngine.postTranslate(0.0f, (float) (convertOffsetToVisualOffset(topOffset) * 2.0f));


        if (mFlipEngine) {
            mMatrixEngine.preScale(-1.0f, 1.0f);
            mMatrixCoupling.preScale(-1.0f, 1.0f);

        }

        mMatrixEngine.postScale(mScaleFactor, mScaleFactor);
        mMatrixCoupling.postScale(mScaleFactor, mScaleFactor);

        // The comparisons are strict, so a reading exactly equal to the tolerance counts as
        // outside it.
        if (mMachine != null) {
            setAngleWithinThreshold(Math.abs(angleDegrees) < mMachine.getAcceptableAngleTolerance());
            setOffsetWithinThreshold(Math.abs(topOffset) < mMachine.getAcceptableOffsetTolerance());
        }

        mMatrixCoupling.preTranslate(mCouplingX, mCouplingY);
        // Added after scaling, so scrolling moves both parts in canvas units, unaffected by
        // mScaleFactor.
        mMatrixCoupling.postTranslate(scrollX, scrollY);

        mMatrixEngine.postTranslate(scrollX, scrollY);
    }

    public void setAngleString(String angleString) {
        mAngleString = angleString;
    }

    public void setOffsetString(String offsetString) {
        mOffsetString = offsetString;
    }

    public void setAngleWithinThreshold(boolean angleWithinThreshold) {
        mAngleWithinThreshold = angleWithinThreshold;
    }

    public void setOffsetWithinThreshold(boolean offsetWithinThreshold) {
        mOffsetWithinThreshold = offsetWithinThreshold;
    }

    /**
     * Inputs up to 0.72× the tolerance draw as 0. Beyond that, 1 − (1 − d/(8×tol))³ rises steeply
     * and reaches the ±14° cap at 8.72× the tolerance, with the sign following the input. Example
     * with tol 0.1: input 0.472 gives diff 0.4 and relative 0.5, so 0.875 × 14 = 12.25°.
     */
    protected double convertAngleToVisualAngle(double input) {
        double realValue = mMachine.getAcceptableAngleTolerance() * 8.0;
        double linearDiff = realValue * 0.09;
        double diff = Math.abs(input) - linearDiff;
        if (diff < 0.0)
            diff = 0.0;
        double relative = 1.0 - (diff / realValue);
        // With a zero tolerance any nonzero input saturates at 14, while zero input gives 0/0 =
        // NaN, which this clamp lets through.
        if (relative < 0.0)
            relative = 0.0;
        double invCubedRelative = (1.0 - Math.pow(relative, 3));
        return (input < 0.0? -invCubedRelative : invCubedRelative) * 14.0;

    }

    /**
     * Uses the same curve as the angle conversion, with the offset tolerance and a cap of ±20.
     * Example with tol 0.05: realValue is 0.4 and the dead zone 0.036, so input 0.236 gives
     * relative 0.5 and 0.875 × 20 = 17.5.
     */
    protected double convertOffsetToVisualOffset(double input) {
        double realValue = mMachine.getAcceptableOffsetTolerance() * 8.0;
        double linearDiff = realValue * 0.09;
        double diff = Math.abs(input) - linearDiff;
        if (diff < 0.0)
            diff = 0.0;
        double relative = 1.0 - (diff / realValue);
        if (relative < 0.0)
            relative = 0.0;
        double invCubedRelative = (1.0 - Math.pow(relative, 3));
        return (input < 0.0? -invCubedRelative : invCubedRelative) * 20.0;
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    /**
     * 0 is PixelFormat.UNKNOWN. Alpha and color filters given to the two setters above are
     * ignored.
     */
    @Override
    public int getOpacity() {
        return 0;
    }

    public void setMachine(Machine machine) {
        mMachine = machine;
    }

    public void setColors(int OKColor, int NOKColor) {
        mOKColor = OKColor;
        mNOKColor = NOKColor;
    }

    /**
     * Usable only when the object was built with filledBackground true, since mFilledPaint is
     * created only then.
     */
    public void setFillColor(int color) {
        mFilledPaint.setColor(color);
    }

    /**
     * Read by both calculateOffsets and setOffset, so set it before either runs.
     */
    public void setFlipEngine(boolean flip) {
        mFlipEngine = flip;
    }

    /**
     * Takes effect on the next calculateOffsets call; setOffset reuses the positions already
     * computed.
     */
    public void setCouplingOffsetFactor(float x, float y) {
        mCouplingOffsetXFactor = x;
        mCouplingOffsetYFactor = y;
    }

    /**
     * calculateOffsets reads this bitmap's density, so positions and scale change only when it is
     * called again.
     */
    public void setEngineBitmap(Bitmap bitmap) {
        mEngine = bitmap;
    }

    protected Machine getMachine() {
        return mMachine;
    }

    public abstract boolean hasThermalGrowth();

    public void setAverageAngle(boolean averageAngle) {
        this.mAverageAngle = averageAngle;
    }

    public boolean isFlipEngine() {
        return mFlipEngine;
    }

    /**
     * Copies the nine values of the 3×3 matrix and returns true at the first NaN.
     */
    protected static boolean MatrixContainsNaN(Matrix matrix) {
        float[] values =  new float[9];
        matrix.getValues( values );
        for (int i = 0 ; i < 9 ; ++i) {
            if (Float.isNaN(values[i])) {
                return true;
            }
        }
        return false;
    }
}
