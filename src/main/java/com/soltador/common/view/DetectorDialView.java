/*
 * Draws a round detector dial with a ring of tick marks, a large device-type letter, a pair of
 * arrows spanning one scale division, an optional precision caption and a rotating needle.
 * Construction reads the maxSize attribute and builds the paints. onMeasure forces a square, and
 * onSizeChanged derives the dial radius from that size, which the needle path, arrows and text
 * sizes all depend on. setDetectorValue turns a reading into a needle angle, scaled by the
 * multiplication factor and by a step chosen from the precision text, so that text must be set
 * first. The fade methods run one background thread at a time that steps the needle's alpha
 * between 255 and 55.
 */
package com.soltador.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.soltador.common.R;
import com.soltador.common.service.DeviceType;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.ValueFormatter;

public class DetectorDialView
        extends SkfCommonView {
    private static final String TAG = DetectorDialView.class.getSimpleName();
    private int mMaximumSize;
    /**
     * Degrees per scale division: with 100 divisions each tick is 3.6° apart, and the needle angle
     * is counted in these divisions.
     */
    private float mUnitDegrees = (360f / Setting.NUMBER_OF_SCALE_LINES);
    private DeviceType mDeviceType = DeviceType.STATIONARY;
    private double mDetector;
    private double mPrecision = 0.01d;
    private String mPrecisionText;
    /**
     * Starts at 0, so every reading maps to 0° and the needle stays at the top until a factor is
     * set.
     */
    private double mUnitMultiplicationFactor;
    private ValueFormatter mVf;
    /**
     * Needle angle in degrees, applied with canvas.rotate; at 0 the needle points straight up
     * toward the top of the dial.
     */
    private float mRotation;
    // Needle indicator
    private float mIndicatorRadius;
    private Path mIndicatorPath;
    // Needle indicator - Rotation
    private int alpha = 255;
    private float dialRadius;
    /**
     * Float.MIN_VALUE marks the padding as not yet converted from dp, so it is converted only
     * once.
     */
    private float dialPadding = Float.MIN_VALUE;
    private float indicatorLengthBase;
    private float indicatorWidthBase;
    private float indicatorWidthPoint;
    private Path arrowLeft;
    private Path arrowRight;
    private Paint indicatorPaint;
    private Paint precisionTextPaint;
    private Paint thinLinePaint;
    private Paint thickLinePaint;
    private Paint deviceTypePaint;
    /**
     * The single fade thread; a new fade first interrupts and joins it so two threads never step
     * alpha at once.
     */
    private Thread fadeThread;
    private float longDialLineLength;
    private float shortDialLineLength;
    private float arrowLength;
    private float arrowWidth;

    public DetectorDialView(final Context context) {
        super(context);

        initView(context, null, 0);
    }

    public DetectorDialView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        initView(context, attrs, 0);
    }

    public DetectorDialView(final Context context,
                            final AttributeSet attrs,
                            final int defStyle) {
        super(context, attrs, defStyle);

        initView(context, attrs, defStyle);
    }

    private void initView(final Context context,
                          final AttributeSet attrs,
                          final int defStyle) {
        mVf = ValueFormatter.getInstance(context);
        final Resources res = context.getResources();
        setupConstants(res);
        mType = SkfCommonView.ViewType.CIRCULAR;
        // Reads only maxSize; the TypedArray is recycled in finally so it is released even if the
        // read throws.
        final TypedArray a =
                context.getTheme().obtainStyledAttributes(attrs, R.styleable.DetectorDialView, defStyle, 0);
        try {
            mMaximumSize = a.getDimensionPixelSize(R.styleable.DetectorDialView_maxSize, 0);
        } finally {
            a.recycle();
        }
        mIndicatorRadius = TypedValue.applyDimension(TypedValue
                        .COMPLEX_UNIT_DIP, Setting.INDICATOR_DOT_RADIUS,
                res.getDisplayMetrics());
        thinLinePaint = new Paint();
        thinLinePaint.setAntiAlias(true);
        thinLinePaint.setStrokeWidth(1);
        thinLinePaint.setColor(Color.BLACK);
        thickLinePaint = new Paint();
        thickLinePaint.setAntiAlias(true);
        thickLinePaint.setStrokeWidth(3);
        thickLinePaint.setColor(Color.BLACK);
        deviceTypePaint = new Paint();
        deviceTypePaint.setAntiAlias(true);
        // Starting text size only; setTextSizes replaces it with a size derived from the view
        // height once the size is known.
        float unitFontPixelSize = TypedValue.applyDimension(TypedValue
                        .COMPLEX_UNIT_SP, Setting.UNIT_TYPE_TEXT_SIZE,
                res.getDisplayMetrics());
        deviceTypePaint.setTextSize(unitFontPixelSize);
        deviceTypePaint.setTextAlign(Paint.Align.CENTER);
        // The font loader and colour resources are skipped in edit mode, where the layout preview
        // falls back to the default typeface and a literal blue.
        if (!isInEditMode()) {
            Typeface fontRobotoCondensed = FontLoader.getTypeface(context, 2);
            deviceTypePaint.setTypeface(Typeface.create(fontRobotoCondensed, Typeface.NORMAL));
        }
        indicatorPaint = new Paint();
        indicatorPaint.setAntiAlias(true);
        if (!isInEditMode()) {
            indicatorPaint.setColor(res.getColor(R.color.skf_blue));
        } else {
            indicatorPaint.setColor(0xFF0000FF);
        }
        indicatorPaint.setStrokeWidth(3);
        precisionTextPaint = new Paint();
        precisionTextPaint.setAntiAlias(true);
        precisionTextPaint.setColor(Color.BLACK);
        if (!isInEditMode()) {
            Typeface fontRobotoCondensed = FontLoader.getTypeface(context, 2);
            precisionTextPaint.setTypeface(Typeface.create(fontRobotoCondensed, Typeface.NORMAL));
        }
        float unitTextPixelSize = TypedValue.applyDimension(TypedValue
                        .COMPLEX_UNIT_SP, Setting.PRECISION_TEXT_SIZE,
                res.getDisplayMetrics());
        precisionTextPaint.setTextSize(unitTextPixelSize);
        precisionTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Builds the needle as a tapered quadrilateral around the dial centre: 4 dp wide at a base 10
     * dp below the centre and 1 dp wide at a tip one padding inside the rim. It reads dialRadius,
     * so it must run after onSizeChanged has set the radius.
     */
    private void createIndicatorPath() {
        if (dialPadding == Float.MIN_VALUE) {
            dialPadding = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, Setting.PADDING, this.getResources().getDisplayMetrics());
        }
        indicatorWidthBase = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, Setting.INDICATOR_WIDTH_BASE, this.getResources().getDisplayMetrics());
        indicatorWidthPoint = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, Setting.INDICATOR_WIDTH_POINT, this.getResources().getDisplayMetrics());
        indicatorLengthBase = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, Setting.INDICATOR_LENGTH_BASE, this.getResources().getDisplayMetrics());

        mIndicatorPath = new Path();
        mIndicatorPath.moveTo(-0.5f * indicatorWidthBase, indicatorLengthBase);
        mIndicatorPath.lineTo(-0.5f * indicatorWidthPoint, -dialRadius + dialPadding);
        mIndicatorPath.lineTo(0.5f * indicatorWidthPoint, -dialRadius + dialPadding);
        mIndicatorPath.lineTo(0.5f * indicatorWidthBase, indicatorLengthBase);
        mIndicatorPath.close();
    }

    /**
     * Converts the tick and arrow sizes from dp to pixels once, before any measuring or drawing.
     */
    private void setupConstants(Resources res) {
        if (dialPadding == Float.MIN_VALUE) {
            dialPadding = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, Setting.PADDING, this.getResources().getDisplayMetrics());
        }
        longDialLineLength = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, Setting.LONG_LINE, res.getDisplayMetrics());
        shortDialLineLength = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, Setting.SHORT_LINE, res.getDisplayMetrics());
        arrowLength = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, Setting.ARROW_LENGTH, res.getDisplayMetrics());
        arrowWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, Setting.ARROW_WIDTH, res.getDisplayMetrics());
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec) {

        int widthMeasure;
        int heightMeasure;

        // Try for a width based on our minimum
        int minw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        // With wrap_content and an AT_MOST spec, resolveSizeAndState returns the suggested
        // minimum, which is 0 when no minimum or background is set.
        widthMeasure = resolveSizeAndState(minw, widthMeasureSpec, 0);

        // Try for a height based on our minimum
        int minh = getPaddingTop() + getPaddingBottom() + getSuggestedMinimumHeight();
        heightMeasure = resolveSizeAndState(
                minh,
                heightMeasureSpec,
                0);

        // Final size will be square.
        int finalSize = Math.min(widthMeasure, heightMeasure);
        // Example: width exactly 400 and height wrap_content give 400 and 0; the minimum is 0, so
        // the larger side, 400, is used and the view becomes 400×400.
        if (finalSize == 0) {
            finalSize = Math.max(widthMeasure, heightMeasure);
        }
        // Respect maximumSize, if set.
        if (mMaximumSize > 0 && finalSize > mMaximumSize) {
            finalSize = mMaximumSize;
        }
        setMeasuredDimension(finalSize, finalSize);
    }

    @Override
    protected void onLayout(final boolean changed,
                            final int left,
                            final int top,
                            final int right,
                            final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(final int w,
                                 final int h,
                                 final int oldw,
                                 final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int chartHeight = Math.min(w, h);
        if (chartHeight == 0) { // fall back to the other dimension when one is zero
            chartHeight = Math.max(w, h);
        }
        // Example: a 300×400 view gives a radius of 150 px, so the dial fills the shorter side.
        dialRadius = 0.5f * (chartHeight);
        createIndicatorPath();
        // The arrow paths also depend on dialRadius, so they are rebuilt on the next draw.
        arrowLeft = null;
        arrowRight = null;
        // Sizes come from the height alone: a height of 400 px gives a 100 px device letter and a
        // 20 px precision caption.
        setTextSizes(h);
    }

    private void setTextSizes(final int h) {
        final float pxVertHeight = (float) h;
        int unitTypeTextSizePixels;
        int precisionTextSizePixels;
        unitTypeTextSizePixels = (int) (0.25f * pxVertHeight);
        precisionTextSizePixels = (int) (0.05f * pxVertHeight);
        deviceTypePaint.setTextSize(unitTypeTextSizePixels);
        precisionTextPaint.setTextSize(precisionTextSizePixels);
    }

    /**
     * Divides by the density scale (densityDpi / 160); example: 90 px at 480 dpi gives 90 / 3 = 30
     * dp.
     */
    private static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // The layers are drawn in this order so the needle, drawn last, lies on top of the scale,
        // letter, arrows and caption.
        super.onDraw(canvas);
        drawScale(canvas);
        drawTypeLetter(canvas);
        drawPrecisionLines(canvas);
        drawPrecisionText(canvas);
        drawIndicator(canvas);
    }

    private void drawScale(final Canvas canvas) {
        canvas.save();
        // Every drawing step translates to mCenter and works in coordinates centred on the dial,
        // with save/restore keeping each step's transform from leaking into the next.
        canvas.translate(mCenter.x, mCenter.y);
        float scaleStartY = -dialRadius + dialPadding;
        float scaleStopY;
        for (int i = 0; i < Setting.NUMBER_OF_SCALE_LINES; i++) {
            canvas.save();
            canvas.rotate(i * mUnitDegrees);
            // Every 5th tick is long and every 10th is also thick; example: i = 10 is drawn at 36°
            // as a long, thick line, while i = 7 at 25.2° is short and thin.
            scaleStopY = scaleStartY + (i % 5 == 0 ? longDialLineLength : shortDialLineLength);
            canvas.drawLine(0, scaleStartY, 0, scaleStopY, (i % 10 == 0) ? thickLinePaint
                    : (thinLinePaint));
            canvas.restore();
        }
        canvas.restore();
    }

    private void drawTypeLetter(final Canvas canvas) {
        canvas.save();
        canvas.translate(mCenter.x, mCenter.y);
        // Places the letter half a radius above the centre; ascent is negative, so subtracting
        // half of (ascent + descent) moves the baseline down until the glyph's middle sits on that
        // point.
        float textCenter = -dialRadius * 0.5f - (deviceTypePaint.ascent() + deviceTypePaint.descent()) * 0.5f;
        String letterS = "S";
        String letterM = "M";
        if(!isInEditMode()) {
            letterS = getResources().getString(R.string.SKey);
            letterM = getResources().getString(R.string.MKey);
        }
        // Any device type other than STATIONARY shows the second letter.
        String displayType = mDeviceType != DeviceType.STATIONARY ? letterM : letterS;
        canvas.drawText(displayType, 0, textCenter, deviceTypePaint);
        canvas.restore();
    }

    private void drawIndicator(final Canvas canvas) {
        canvas.save();
        canvas.translate(mCenter.x, mCenter.y);
        // The centre dot is always drawn opaque; only the needle path takes the current fade
        // alpha.
        indicatorPaint.setAlpha(255);
        canvas.drawCircle(0, 0, mIndicatorRadius, indicatorPaint);
        canvas.rotate(mRotation);
        indicatorPaint.setAlpha(alpha);
        canvas.drawPath(mIndicatorPath, indicatorPaint);
        canvas.restore();
    }

    private void drawPrecisionLines(final Canvas canvas) {
        canvas.save();
        // The arrows sit a quarter radius below the centre.
        canvas.translate(mCenter.x, mCenter.y + dialRadius / 4);

        // Arc length of one division at the rim: radius × degrees × π/180, halved so each arrow
        // tip sits half a division from the centre. Example: r = 150 gives 150 × 3.6 × π/180 ≈
        // 9.42 px, so the tips sit at ±4.71 px.
        final double arcLengthLeft = dialRadius * mUnitDegrees;
        final float arcLength = (float) (arcLengthLeft * Math.PI / 180) * 0.5f;

        // make left arrow
        if (arrowLeft == null) {
            arrowLeft = new Path();
            arrowLeft.moveTo(-arcLength, 0);
            arrowLeft.lineTo(-arcLength - arrowLength, -arrowWidth * 0.5f);
            arrowLeft.quadTo(-arcLength - 0.75f * arrowLength, 0, -arcLength - arrowLength, arrowWidth * 0.5f);
            arrowLeft.close();
        }

        // draw left arrow
        canvas.drawLine(-arcLength, -shortDialLineLength, -arcLength, shortDialLineLength, thinLinePaint);
        canvas.drawPath(arrowLeft, thinLinePaint);
        // draw left line
        canvas.drawLine(-arcLength, 0, -arcLength - 3 * arrowLength, 0, thinLinePaint);

        // make right arrow
        if (arrowRight == null) {
            arrowRight = new Path();
            arrowRight.moveTo(arcLength, 0);
            arrowRight.lineTo(arcLength + arrowLength, -arrowWidth * 0.5f);
            arrowRight.quadTo(arcLength + 0.75f * arrowLength, 0, arcLength + arrowLength, arrowWidth * 0.5f);
            arrowRight.close();
        }

        // draw right arrow
        canvas.drawLine(arcLength, -shortDialLineLength, arcLength, shortDialLineLength, thinLinePaint);
        canvas.drawPath(arrowRight, thinLinePaint);
        // draw right line
        canvas.drawLine(arcLength, 0, arcLength + 3 * arrowLength, 0, thinLinePaint);

        canvas.restore();
    }

    private void drawPrecisionText(final Canvas canvas) {
        // A null or empty caption draws nothing.
        if (mPrecisionText != null && mPrecisionText.length() > 0) {
            canvas.save();
            // Translate the canvas for drawing the precision text
            canvas.translate(mCenter.x, mCenter.y + dialRadius * 0.5f);
            canvas.drawText(mPrecisionText, 0, 0, precisionTextPaint);
            canvas.restore();
        }
    }

    public DeviceType getDeviceType() {
        return mDeviceType;
    }

    public void setDeviceType(final DeviceType deviceType) {
        if (mDeviceType != deviceType) {
            mDeviceType = deviceType;
            invalidate();
        }
    }

    /**
     * Stores the value without requesting a redraw.
     */
    public void setPrecision(final double precision) {
        if (mPrecision == precision) {
            return;
        }
        mPrecision = precision;
    }

    /**
     * A null caption is first replaced with an empty string so equals can be called. A changed
     * caption is redrawn, but the needle angle is recomputed only on the next setDetectorValue or
     * setUnitMultiplicationFactor.
     */
    public void setPrecisionText(String precisionText) {
        if (mPrecisionText == null)
            mPrecisionText = new String();
        if (!mPrecisionText.equals(precisionText)) {
            mPrecisionText = precisionText;
            invalidate();
        }
    }

    /**
     * Converts a reading into divisions, then into degrees. Example: reading 0.25, factor 1,
     * metric units and caption "0.01 mm" give 0.25 × 100 = 25 divisions × 3.6 = 90°. The caption
     * is dereferenced, so it must be non-null here.
     */
    public void setDetectorValue(final double detectorValue) {
        // NaN never equals itself, so storing NaN in mDetector lets the next call through even for
        // the same reading.
        if (detectorValue == mDetector) {
            return;
        }
        mDetector = detectorValue;
        double rotationValue = mDetector * mUnitMultiplicationFactor;
        ValueFormatter.DisplayUnit displayUnit = mVf.getDisplayUnit();
        boolean isMetricDisplayUnit = ValueFormatter.DisplayUnit.METRIC == mVf.resolveSystemDefaultUnit(displayUnit);
        if (!isMetricDisplayUnit) {
            // The trailing space keeps the match to a whole number before the unit; both '.' and
            // ',' decimal separators are accepted. A caption matching none of the patterns leaves
            // the value unscaled.
            if (mPrecisionText.contains(("10 ")))
                rotationValue /= 10;
            else if (mPrecisionText.contains(("0.1 "))
                    || mPrecisionText.contains(("0,1 ")))
                rotationValue *= 10;
        } else {
            if (mPrecisionText.contains(("0.1 "))
                    || mPrecisionText.contains(("0,1 ")))
                rotationValue *= 10;
            else if (mPrecisionText.contains(("0.01 "))
                    || mPrecisionText.contains(("0,01 ")))
                rotationValue *= 100;
            else if (mPrecisionText.contains(("0.001 "))
                    || mPrecisionText.contains(("0,001 ")))
                rotationValue *= 1000;
        }

        float deg = (float) (rotationValue * mUnitDegrees);
        // An unchanged angle skips the redraw.
        if (deg == mRotation) {
            return;
        }
        mRotation = deg;
        invalidate();
    }

    /**
     * Clears mDetector to NaN so the equal-value guard in setDetectorValue does not stop the angle
     * from being recomputed. This happens only when a caption exists, because setDetectorValue
     * reads it.
     */
    public void setUnitMultiplicationFactor(double value) {
        if (mUnitMultiplicationFactor != value) {
            mUnitMultiplicationFactor = value;
            if (mPrecisionText != null) {
                final double detector = mDetector;
                mDetector = Double.NaN;
                setDetectorValue(detector);
            }
            invalidate();
        }
    }

    public void fadeOutNeedle() {
        // Starts only when the needle is above its faded level, so calls after a fade-out do nothing.
        if (alpha <= 55) {
            return;
        }
        if (fadeThread != null && fadeThread.isAlive()) {
            fadeThread.interrupt();
        }
        try {
            if (fadeThread != null) {
                // join blocks the calling thread until the interrupted fade exits, which happens
                // promptly because the fade's sleep throws on interrupt.
                fadeThread.join();
            }
            fadeThread = new Thread(mFadeOutRunnable);
            fadeThread.start();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void fadeInNeedle() {
        // An opaque needle needs no fade-in.
        if (alpha == 255) {
            return;
        }
        if (fadeThread != null && fadeThread.isAlive()) {
            fadeThread.interrupt();
        }
        try {
            if (fadeThread != null) {
                fadeThread.join();
            }
            fadeThread = new Thread(mFadeInRunnable);
            fadeThread.start();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Raises alpha by 1 every 5 ms; from 55 the 200 steps take about one second. invalidate is
     * posted so the redraw runs on the UI thread. Self-interrupting at 255 makes the following
     * sleep throw at once, so the thread ends without a final wait.
     */
    private Runnable mFadeInRunnable = new Runnable() {
        public void run() {
            try {
                while (alpha < 255) {
                    alpha++;
                    if (alpha == 255) {
                        Thread.currentThread().interrupt();
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            invalidate();
                        }
                    });
                    Thread.sleep(5);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    };

    /**
     * Mirror of the fade-in: lowers alpha by 1 every 5 ms down to 55, so a full fade from 255 also
     * takes about one second.
     */
    private Runnable mFadeOutRunnable = new Runnable() {
        public void run() {
            try {
                while (alpha > 55) {
                    alpha--;
                    if (alpha == 55) {
                        Thread.currentThread().interrupt();
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            invalidate();
                        }
                    });
                    Thread.sleep(5);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    };

    /**
     * Consts.
     */
    private static class Setting {
        // Padding
        static final float PADDING = 3f; // dp
        // Dial
        static final int NUMBER_OF_SCALE_LINES = 100;
        /**
         * Length of every 5th tick; the rest use SHORT_LINE.
         */
        static final float LONG_LINE = 10; // dp
        static final float SHORT_LINE = 5; // dp
        // Indicator
        static final int INDICATOR_DOT_RADIUS = 4;
        static final int INDICATOR_LENGTH_BASE = 10;
        static final int INDICATOR_WIDTH_BASE = 4;
        static final int INDICATOR_WIDTH_POINT = 1;
        static final int ARROW_LENGTH = 7;
        static final int ARROW_WIDTH = 4;
        /**
         * Initial sp sizes, replaced by height-based sizes whenever the view size changes.
         */
        static final int UNIT_TYPE_TEXT_SIZE = 60;
        static final int PRECISION_TEXT_SIZE = 10;
    }
}
