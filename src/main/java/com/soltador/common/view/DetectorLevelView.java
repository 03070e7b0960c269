/*
 * Draws a vertical measuring gauge: two tick scales at the left and right edges, a line that moves
 * up or down with the detector value, warning areas past a threshold, and an optional band around
 * the centre. Values passed to the setters become pixels as value times the unit multiplication
 * factor times the tick spacing, and the spacing is divided by 100 when the display unit is not
 * metric. The tick spacing is known only after onSizeChanged, which recomputes the pixel offsets
 * and rebuilds the warning paths; the setters for threshold, factor and device type rebuild the
 * paths as well. onDraw paints in layers, so the band and detector line cover what was drawn
 * before them. The device type flips which end carries the plus sign and which warning area each
 * sign of the detector selects.
 */
package com.soltador.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.soltador.common.R;
import com.soltador.common.service.DeviceType;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.ValueFormatter;

/**
 * Vertical scale with a detector line, threshold warning areas and an optional tolerance band.
 */
public class DetectorLevelView extends SkfCommonView {

    private static final String MINUS_SIGN = "-";
    private static final String PLUS_SIGN = "+";
    private static final String TAG = "DetectorLevelView";
    /**
     * Defaults to STATIONARY; the device type decides which end shows the plus sign, how the
     * detector's sign is read for warnings, and which end each warning path covers.
     */
    private DeviceType mDeviceType = DeviceType.STATIONARY;
    /**
     * Last accepted detector value; NaN means no line is drawn. Changes rejected by
     * setDetectorValue leave this at the previous value, so a slow drift is measured from the last
     * accepted value and is eventually accepted.
     */
    private double mDetector = 0.0;
    private double mLastUpdatedDistance = 0.0;

    private Paint signTextPaint;
    /**
     * Sign text size in pixels, read from the signSize attribute with 20 as the default.
     */
    private float signTextSize;

    /**
     * The number of scale lines drawn on each side of the center line.
     */
    private int mLines;

    /**
     * The distance in pixels between two neighbouring scale lines.
     */
    private float mUnitDistance;
    /**
     * Insets in pixels between the view padding and the scales, converted from dp in
     * setupConstants.
     */
    private float horizontalPadding, verticalPadding;
    /**
     * Formatter whose resolved display unit decides both the line count and whether pixel offsets
     * are divided by 100.
     */
    private ValueFormatter mVf;

    /**
     * This is valid for lines & offset alike.
     */
    private double mUnitMultiplicationFactor;

    /**
     * Number that indicates after what distance between a written and previously saved measure value it will trigger a live value redraw.
     * This can be used to optimize the amount of redraws.
     */
    private float mPrecision;

    private float lineWidthLong, lineWidthMid, lineWidthShort;

    private Paint thickLinePaint, thinLinePaint, redLinePaint, warningPaint, tolerancePaint;

    /**
     * The vertical offset in pixels of the detector line.
     */
    private float mLineOffsetPixels;

    /**
     * The offset from the center point of the scale.
     */
    private double mOffsetDetector;
    /**
     * Pixel shift of the right scale and the tolerance band, derived from mOffsetDetector the same
     * way mLineOffsetPixels is derived from mDetector.
     */
    private float mScaleOffsetPixels;

    private double mLastOffsetDetector;

    /**
     * Detector value beyond which a warning area is drawn.
     */
    private double mThreshhold;
    /**
     * Closed areas from the threshold line to one end of the scale with rounded corners; rebuilt
     * when size, threshold, factor or device type change, never per frame.
     */
    private Path negativeWarningPath, positiveWarningPath;
    /**
     * Scratch rectangle for text measuring, allocated on the first draw and reused afterwards so
     * onDraw does not allocate on every frame.
     */
    private Rect measureBounds;
    private boolean mUseTolerance = false;
    /**
     * Half the band height in detector units, before the unit multiplication factor is applied.
     */
    private double mTolerance;
    /**
     * Hides only the detector line; setDetectorValue keeps storing values and pixel offsets while
     * it is set.
     */
    private boolean hiddenDetector = false;

    public DetectorLevelView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public DetectorLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public DetectorLevelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    /**
     * NUMBER_OF_LINES is static and not final, so every new view overwrites it for all instances;
     * a view copies it into mLines only on its first size change.
     */
    private static class Setting {
        static int NUMBER_OF_LINES = 20;
        static final float HORIZONTAL_PADDING = 2.0f;
        static final float VERTICAL_PADDING   = 2.0f;
        static final float LINE_WIDTH_LONG    = 12.0f;
        static final float LINE_WIDTH_MID     = 9.0f;
        static final float LINE_WIDTH_SHORT   = 6.0f;
    }

    /**
     * Picks the direction ticks grow from their border and whether the right scale's offset is
     * counted when clipping ticks at the ends.
     */
    private enum Side {LEFT, RIGHT}

    private void initView(Context context, AttributeSet attrs, int defStyle) {
        // mVf must be set before setupConstants, which reads the display unit through it.
        mVf = ValueFormatter.getInstance(context);
        final Resources res = context.getResources();
        setupConstants(res);

        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DetectorLevelView, defStyle, 0);

        try {
            // The finally block returns the TypedArray to the system even if reading the dimension
            // throws.
            signTextSize = a.getDimensionPixelSize(R.styleable.DetectorLevelView_signSize, 20);
        } finally {
            a.recycle();
        }

        // Set up text paints.
        signTextPaint = new Paint();
        signTextPaint.setAntiAlias(true);
        signTextPaint.setColor(Color.BLACK);
        signTextPaint.setTextSize(signTextSize);
        // In the layout editor the custom font is not loaded, so the paint keeps its default
        // typeface.
        if (!isInEditMode()) {
            signTextPaint.setTypeface(Typeface.create(FontLoader.getTypeface(context, 0),
                    Typeface.BOLD));
        }
        signTextPaint.setTextAlign(Paint.Align.CENTER);

        // Set up line paints.
        thickLinePaint = new Paint();
        thickLinePaint.setAntiAlias(true);
        // Given in dp so the centre tick keeps the same physical thickness on every density,
        // whereas the thin paint below is a fixed 1 px.
        thickLinePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f,
                res.getDisplayMetrics()));
        thickLinePaint.setColor(Color.BLACK);

        thinLinePaint = new Paint();
        thinLinePaint.setAntiAlias(true);
        thinLinePaint.setStrokeWidth(1f);
        thinLinePaint.setColor(Color.BLACK);

        redLinePaint = new Paint();
        redLinePaint.setAntiAlias(true);
        // Round caps extend the detector line slightly past both of its ends.
        redLinePaint.setStrokeCap(Paint.Cap.ROUND);
        redLinePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f,
                res.getDisplayMetrics()));
        // Colours come from resources at runtime; the editor preview uses plain colours instead.
        if (!isInEditMode()) {
            redLinePaint.setColor(res.getColor(R.color.red_transparent));
        } else {
            redLinePaint.setColor(Color.RED);
        }

        warningPaint = new Paint();
        warningPaint.setAntiAlias(true);
        if (!isInEditMode()) {
            warningPaint.setColor(res.getColor(R.color.orange_transparent));
        } else {
            warningPaint.setColor(Color.YELLOW);
        }

        tolerancePaint = new Paint();
        tolerancePaint.setAntiAlias(true);
        // A stroke width of 0 means a hairline; the band itself is drawn with the default fill
        // style.
        tolerancePaint.setStrokeWidth(0f);
        if (!isInEditMode()) {
            tolerancePaint.setColor(res.getColor(R.color.green_transparent));
        } else {
            tolerancePaint.setColor(Color.GREEN);
        }
    }

    private void setupConstants(Resources res) {
        // A non-metric display gives 8 lines, a metric one 20.
        if (ValueFormatter.DisplayUnit.METRIC != mVf.resolveSystemDefaultUnit(mVf.getDisplayUnit())) {
            Setting.NUMBER_OF_LINES = 8;
        } else {
            Setting.NUMBER_OF_LINES = 20;
        }
        // Paddings and tick lengths are set in dp and converted to pixels here, so they scale with
        // density; at density 2, 2 dp becomes 4 px.
        horizontalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f,
                res.getDisplayMetrics());
        verticalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f,
                res.getDisplayMetrics());
        lineWidthLong = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f,
                res.getDisplayMetrics());
        lineWidthMid = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9f,
                res.getDisplayMetrics());
        lineWidthShort = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f,
                res.getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each size is the padding plus the suggested minimum, reconciled with the spec, so
        // wrap_content yields the minimum and an exact size is taken as given.
        super.setMeasuredDimension(
                // Desired size including padding, reconciled with the specified MeasureSpec
                resolveSizeAndState(
                        getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(),
                        widthMeasureSpec,
                        0),
                resolveSizeAndState(
                        getPaddingTop()  + getPaddingBottom() + getSuggestedMinimumHeight(),
                        heightMeasureSpec,
                        0)
        );
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // mLines is fixed at the first size change and kept on later ones, even if the display
        // unit changes afterwards.
        if (mLines == 0) {
            mLines = Setting.NUMBER_OF_LINES;
        }
        // Half the usable height divided by half the line count. Example: h = 400, no padding,
        // verticalPadding 4 px, 20 lines gives (200 - 4) / 10 = 19.6 px per tick, so only about
        // half of mLines ticks fit on each side before the boundary test in drawScale stops the
        // loops.
        mUnitDistance = ((h - getPaddingBottom() - getPaddingTop()) * 0.5f -verticalPadding) / (mLines * 0.5f);
        // Offsets set before layout were computed with a zero spacing, so they are recomputed from
        // the stored values now that the spacing is known; the paths likewise depend on the new
        // size.
        updateOffsetPixels();
        buildPositiveWarningPaths();
        buildNegativeWarningPaths();
    }

    private void updateOffsetPixels() {
        // Offset is value times factor times spacing. Example: metric, spacing 19.6 px, factor 1,
        // detector 0.5 gives 9.8 px downward; non-metric divides the spacing by 100, so a detector
        // of 50 gives the same 9.8 px.
        float linesNCentimetersOfMovement = mUnitDistance;
        if (ValueFormatter.DisplayUnit.METRIC != mVf.resolveSystemDefaultUnit(mVf.getDisplayUnit())) {
            linesNCentimetersOfMovement /= 100f;
        }
        // A NaN value leaves the previous pixel offset in place rather than storing NaN pixels.
        if (!Double.isNaN(mDetector)) {
            mLineOffsetPixels = linesNCentimetersOfMovement * (float) (mDetector * mUnitMultiplicationFactor);
        }
        if (!Double.isNaN(mOffsetDetector)) {
            mScaleOffsetPixels = linesNCentimetersOfMovement * (float) (mOffsetDetector * mUnitMultiplicationFactor);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (null == measureBounds) {
            measureBounds = new Rect();
        }

        // Order matters: each layer paints over the ones before it, so the band and the detector
        // line stay visible above a warning area.
        drawBackground(canvas);

        drawScaleLines(canvas);

        drawThresholdWarning(canvas);

        if (mUseTolerance) {
            drawTolerances(canvas);
        }

        // A NaN detector also draws no warning area, because every comparison with NaN in
        // drawThresholdWarning is false.
        if (!Double.isNaN(mDetector) && !hiddenDetector) {
            drawCurrentDetectorLine(canvas);
        }
    }

    public DeviceType getDeviceType() {
        return mDeviceType;
    }

    /**
     * Which end each warning path covers depends on the device type, so both are rebuilt before
     * the redraw.
     */
    public void setDeviceType(DeviceType deviceType) {
        if (deviceType != mDeviceType) {
            mDeviceType = deviceType;
            buildPositiveWarningPaths();
            buildNegativeWarningPaths();
            invalidate();
        }
    }

    public float getPrecision() {
        return mPrecision;
    }

    /**
     * Only filters later values in the setters; it neither redraws nor re-checks the current
     * value.
     */
    public void setPrecision(final float precision) {
        mPrecision = precision;
    }

    private void drawBackground(Canvas canvas) {
        final String plus = "+";
        final String minus = "-";

        signTextPaint.getTextBounds(plus, 0, plus.length(), measureBounds);
        // The int height is halved with integer division before widening, so odd heights round
        // down.
        float textPlusHeight = measureBounds.height() / 2;

        signTextPaint.getTextBounds(minus, 0, minus.length(), measureBounds);
        float textMinusHeight = measureBounds.height() / 2;

        // Each sign is vertically centred on a point mCenter.x from the top or bottom edge, using
        // -(descent + ascent) / 2 to place the baseline, then moved outward by half a sign height.
        // STATIONARY puts plus at the top; MOVABLE swaps the two signs.
        if (mDeviceType == DeviceType.STATIONARY) {
            canvas.drawText(plus,
                            mCenter.x,
                            mCenter.x - (signTextPaint.descent() + signTextPaint.ascent()) / 2 - textMinusHeight,
                            signTextPaint);

            canvas.drawText(minus,
                            mCenter.x,
                    getHeight() - mCenter.x - (signTextPaint.descent() + signTextPaint.ascent()) / 2 + textPlusHeight,
                            signTextPaint);
        } else if (mDeviceType == DeviceType.MOVABLE) {
            canvas.drawText(minus,
                            mCenter.x,
                            mCenter.x - (signTextPaint.descent() + signTextPaint.ascent()) / 2 - textPlusHeight,
                            signTextPaint);

            canvas.drawText(plus,
                            mCenter.x,
                    getHeight() - mCenter.x - (signTextPaint.descent() + signTextPaint.ascent()) / 2 + textMinusHeight,
                            signTextPaint);
        }
    }

    /**
     * The left scale stays fixed; only the right one follows mScaleOffsetPixels.
     */
    private void drawScaleLines(Canvas canvas){
        // Left-angle lines.
        drawScale(Side.LEFT, getPaddingLeft() + horizontalPadding, canvas);

        // Right-angle lines.
        canvas.save();
        // The save and restore around this translation keep it from shifting the layers drawn
        // after the scales.
        canvas.translate(0, mScaleOffsetPixels);
        drawScale(Side.RIGHT, getWidth() - getPaddingRight() - horizontalPadding, canvas);
        canvas.restore();
    }

    /**
     * Draws a long thick centre tick, then ticks outward from the centre in both directions;
     * borderCoordinate is the x of the edge the ticks start from.
     */
    private void drawScale(Side side, float borderCoordinate, Canvas canvas) {
        final float highBoundary = getPaddingTop() + 0 + verticalPadding;
        final float lowBoundary = getHeight() - getPaddingBottom() - verticalPadding;

        // Draw, from the center out relative to the particular line length we desire
        canvas.drawLine(borderCoordinate,
                mCenter.y,
                borderCoordinate + (side == Side.LEFT ? lineWidthLong : -lineWidthLong),
                mCenter.y,
                thickLinePaint);

        // Despite its name, centerX is a vertical coordinate: the scale centre, which already
        // includes the top padding.
        final float centerX = mCenter.y;

        // Ticks above the centre. The right scale is drawn on a translated canvas, so its offset
        // is added to test the on-screen position; the first tick past the boundary ends the loop,
        // since later ticks lie farther out.
        for (int i=1; i <= mLines; i++) {
            final float singleY = centerX - i * mUnitDistance;
            // 'Clamping' at the top end so the lines will never draw at the top border (only lines within the real canvas).
            if (singleY + (side == Side.RIGHT ? mScaleOffsetPixels : 0) > highBoundary + 1) {
                float lineWidth;
                // Example: i = 5, 10 and 15 get lineWidthMid, while i = 1 to 4 get lineWidthShort.
                if (i % 5 == 0) {
                    lineWidth = lineWidthMid;
                } else {
                    lineWidth = lineWidthShort;
                }
                // Negating for the left side makes borderCoordinate - lineWidth lie to the right,
                // so left ticks point inward from the left edge and right ticks inward from the
                // right edge.
                lineWidth = side == Side.LEFT ? -lineWidth : lineWidth;
                canvas.drawLine(borderCoordinate, singleY, borderCoordinate - lineWidth, singleY, thinLinePaint);
            } else {
                break;
            }
        }

        // Same as above for ticks below the centre, clipped at the bottom boundary.
        for (int i=1; i <= mLines; i++) {
            final float singleX = centerX + i * mUnitDistance;
            // 'Clamping' at the bottom end so the lines will never draw at the bottom border (only lines within the real canvas)
            if (singleX + (side == Side.RIGHT ? mScaleOffsetPixels : 0) < lowBoundary - 1) {
                float lineWidth;
                if (i % 5 == 0) {
                    lineWidth = lineWidthMid;
                } else {
                    lineWidth = lineWidthShort;
                }
                lineWidth = side == Side.LEFT ? -lineWidth : lineWidth;
                canvas.drawLine(borderCoordinate, singleX, borderCoordinate - lineWidth, singleX, thinLinePaint);
            } else {
                break;
            }
        }
    }

    private void drawThresholdWarning(Canvas canvas) {
        // STATIONARY reads the detector with its sign inverted. Example with threshold 2: a
        // STATIONARY value of -2.5 becomes 2.5 and selects the positive path, a MOVABLE value of
        // 2.5 selects it directly, and -3 on MOVABLE selects the negative path. A value equal to
        // the threshold counts as beyond it.
        if (mDeviceType == DeviceType.STATIONARY) {
            // With a threshold of 0, a detector of exactly 0 already draws the positive area,
            // because this test uses >=.
            if (-mDetector >= mThreshhold) {
                canvas.drawPath(positiveWarningPath, warningPaint);
            } else if (-mDetector <= -mThreshhold) {
                canvas.drawPath(negativeWarningPath, warningPaint);
            }
        } else if (mDeviceType == DeviceType.MOVABLE) {
            if (mDetector >= mThreshhold) {
                canvas.drawPath(positiveWarningPath, warningPaint);
            } else if (mDetector <= -mThreshhold) {
                canvas.drawPath(negativeWarningPath, warningPaint);
            }
        }
    }

    private void drawCurrentDetectorLine(Canvas canvas) {
        // Move the line by the current detector offset
        canvas.save();
        // The line spans the full width between the paddings at mCenter.y, shifted by the
        // detector's pixel offset.
        canvas.translate(0f, mLineOffsetPixels);
        canvas.drawLine(getPaddingLeft(),
                mCenter.y,
                getWidth() - getPaddingRight(),
                mCenter.y,
                redLinePaint);
        canvas.restore();
    }

    private void drawTolerances(Canvas canvas) {
        final float centerY = mCenter.y;
        // Band half-height in tick spacings. Example: tolerance 1, factor 1, metric, spacing 19.6
        // px gives a band from 19.6 px above to 19.6 px below the centre; translating by
        // mScaleOffsetPixels keeps it aligned with the right scale.
        float usingTolerance = (float) (mTolerance * mUnitMultiplicationFactor);
        if (mVf.resolveSystemDefaultUnit() != ValueFormatter.DisplayUnit.METRIC) {
            usingTolerance /= 100f;
        }
        float toleranceUnitDistance = mUnitDistance;
        canvas.save();
        canvas.translate(0f, mScaleOffsetPixels);
        canvas.drawRect(getPaddingLeft() + horizontalPadding,
                centerY - usingTolerance*toleranceUnitDistance,
                getWidth() - getPaddingRight() - horizontalPadding,
                centerY + usingTolerance*toleranceUnitDistance,
                tolerancePaint);
        canvas.restore();
    }

    /**
     * Sets the line offset (detector value) to the specified amount.
     * @param detector A new detector value. Passing a NaN value to this will remove the line from the scale.
     */
    public void setDetectorValue(double detector) {
        // Moving to NaN always redraws so the line disappears; the pixel offset keeps its old
        // value and is unused while mDetector is NaN.
        if (Double.isNaN(detector) && !Double.isNaN(mDetector)) {
            // If the detector value needs removing, we want to redraw.
            mDetector = detector;
            invalidate();
            return;
        } else if (detector == mDetector){
            return;
        } else if (Math.abs(detector - mDetector) * mUnitMultiplicationFactor < mPrecision * mUnitMultiplicationFactor * 0.1f) {
            // only invalidate when there is a significant enough difference
            return;
        }

        mDetector = detector;

        // Set the distance using mUnitDistance; non-metric units are scaled down by 100
        float linesNCentimetersOfMovement = mUnitDistance;
        if (ValueFormatter.DisplayUnit.METRIC != mVf.resolveSystemDefaultUnit(mVf.getDisplayUnit())) {
            linesNCentimetersOfMovement /= 100f;
        }

        float offsetPixels = linesNCentimetersOfMovement * (float) (detector * mUnitMultiplicationFactor);
        // Redraws only if the pixel position actually changes; a value set before layout gives 0
        // px here and is converted later by updateOffsetPixels. An offset equal to Float.MIN_VALUE
        // is not applied.
        if (offsetPixels != Float.MIN_VALUE && offsetPixels != mLineOffsetPixels) {
            mLineOffsetPixels = offsetPixels;
            invalidate();
        }
    }

    /**
     * Sets the scale offset (detector value) to the specified amount.
     * @param offsetDetector A new detector value.
     */
    public void setOffsetDetector(double offsetDetector) {
        // Same filtering as setDetectorValue, driving the right scale and the band. Moving to NaN
        // redraws, but mScaleOffsetPixels keeps its last value, so the scale stays where it was.
        if (Double.isNaN(offsetDetector) && !Double.isNaN(mOffsetDetector)) {
            mOffsetDetector = offsetDetector;
            invalidate();
            return;
        } else if (offsetDetector == mOffsetDetector){
            return;
        } else if (Math.abs(offsetDetector - mOffsetDetector) * mUnitMultiplicationFactor < mPrecision * mUnitMultiplicationFactor * 0.1f) {
            // only invalidate when there is a significant enough difference
            return;
        }

        mOffsetDetector = offsetDetector;

        // Set the distance using mUnitDistance; non-metric units are scaled down by 100
        float linesNCentimetersOfMovement = mUnitDistance;
        if (ValueFormatter.DisplayUnit.METRIC != mVf.resolveSystemDefaultUnit(mVf.getDisplayUnit())) {
            linesNCentimetersOfMovement /= 100f;
        }

        float offsetPixels = linesNCentimetersOfMovement * (float) (offsetDetector * mUnitMultiplicationFactor);
        if (offsetPixels != Float.MIN_VALUE && offsetPixels != mScaleOffsetPixels) {
            mScaleOffsetPixels = offsetPixels;
            invalidate();
        }
    }

    public void setUnitMultiplicationFactor(double unitMultiplicationFactor) {
        // Pixel offsets already computed keep the old factor until they are computed again. The
        // warning paths are rebuilt here, and the tolerance band picks it up on the next draw.
        if (mUnitMultiplicationFactor != unitMultiplicationFactor) {
            mUnitMultiplicationFactor = unitMultiplicationFactor;
            buildPositiveWarningPaths();
            buildNegativeWarningPaths();
            invalidate();
        }
    }

    /**
     * The paths store the threshold position in pixels, so they are rebuilt right away.
     */
    public void setThreshhold(double threshhold) {
        if (mThreshhold != threshhold) {
            mThreshhold = threshhold;
            buildPositiveWarningPaths();
            buildNegativeWarningPaths();
            invalidate();
        }
    }

    private void buildPositiveWarningPaths() {
        if (mDeviceType == DeviceType.STATIONARY) {
            float usingThreshhold = (float) -(mThreshhold * mUnitMultiplicationFactor);
            if (mVf.resolveSystemDefaultUnit() != ValueFormatter.DisplayUnit.METRIC) {
                usingThreshhold /= 100f;
            }
            final float threshHoldOffset = usingThreshhold * mUnitDistance;
            positiveWarningPath = new Path();
            // The outline runs along the threshold line, along the right edge, rounds both top
            // corners with radius getBgRadius() through quadratic curves, and closes back down the
            // left edge.
            positiveWarningPath.moveTo(getPaddingLeft() + horizontalPadding, (float) (getPaddingTop() + mSize.y * 0.5 + threshHoldOffset));
            positiveWarningPath.lineTo(getWidth() - getPaddingRight() - horizontalPadding, (float) (getPaddingTop() + mSize.y * 0.5 + threshHoldOffset));
            positiveWarningPath.lineTo(getWidth() - getPaddingRight() - horizontalPadding, getPaddingTop() + verticalPadding + getBgRadius());
            positiveWarningPath.quadTo(getWidth() - getPaddingRight() - horizontalPadding, getPaddingTop() + verticalPadding, getWidth() - getPaddingRight() - horizontalPadding - getBgRadius(), getPaddingTop() + verticalPadding);
            positiveWarningPath.lineTo(getPaddingLeft() + horizontalPadding + getBgRadius(), getPaddingTop() + verticalPadding);
            positiveWarningPath.quadTo(getPaddingLeft() + horizontalPadding, getPaddingTop() + verticalPadding, getPaddingLeft() + horizontalPadding, getPaddingTop() + verticalPadding + getBgRadius());
            positiveWarningPath.close();
        } else {
            float usingThreshhold = (float) (mThreshhold * mUnitMultiplicationFactor);
            if (mVf.resolveSystemDefaultUnit() != ValueFormatter.DisplayUnit.METRIC) {
                usingThreshhold /= 100f;
            }
            final float threshHoldOffset = usingThreshhold * mUnitDistance;
            positiveWarningPath = new Path();
            positiveWarningPath.moveTo(getPaddingLeft() + horizontalPadding, (float) (getPaddingTop() + mSize.y * 0.5 + threshHoldOffset));
            positiveWarningPath.lineTo(getWidth() - getPaddingRight() - horizontalPadding, (float) (getPaddingTop() + mSize.y * 0.5 + threshHoldOffset));
            // Mirror of the STATIONARY outline, with the rounded corners at the bottom boundary.
            positiveWarningPath.lineTo(getWidth() - getPaddingRight() - horizontalPadding, getHeight() - getPaddingBottom() - verticalPadding - getBgRadius());
            positiveWarningPath.quadTo(getWidth() - getPaddingRight() - horizontalPadding, getHeight() - getPaddingBottom() - verticalPadding, getWidth() - getPaddingRight() - horizontalPadding - getBgRadius(), getHeight() - getPaddingBottom() - verticalPadding);
            positiveWarningPath.lineTo(getPaddingLeft() + horizontalPadding + getBgRadius(), getHeight() - getPaddingBottom() - verticalPadding);
            positiveWarningPath.quadTo(getPaddingLeft() + horizontalPadding, getHeight() - getPaddingBottom() - verticalPadding, getPaddingLeft() + horizontalPadding, getHeight() - getPaddingBottom() - verticalPadding - getBgRadius());
            positiveWarningPath.close();
        }
    }

    /**
     * Mirrors buildPositiveWarningPaths with the device types swapped: MOVABLE puts the negative
     * area above the middle and every other type below it, so in each mode the two paths cover
     * opposite ends.
     */
    private void buildNegativeWarningPaths() {
        if (mDeviceType == DeviceType.MOVABLE) {
            float usingThreshhold = (float) -(mThreshhold * mUnitMultiplicationFactor);
            if (mVf.resolveSystemDefaultUnit() != ValueFormatter.DisplayUnit.METRIC) {
                usingThreshhold /= 100f;
            }
            final float threshHoldOffset = usingThreshhold * mUnitDistance;
            negativeWarningPath = new Path();
            negativeWarningPath.moveTo(getPaddingLeft() + horizontalPadding, (float) (getPaddingTop() + mSize.y * 0.5 + threshHoldOffset));
            negativeWarningPath.lineTo(getWidth() - getPaddingRight() - horizontalPadding, (float) (getPaddingTop() + mSize.y * 0.5 + threshHoldOffset));
            negativeWarningPath.lineTo(getWidth() - getPaddingRight() - horizontalPadding, getPaddingTop() + verticalPadding + getBgRadius());
            negativeWarningPath.quadTo(getWidth() - getPaddingRight() - horizontalPadding, getPaddingTop() + verticalPadding, getWidth() - getPaddingRight() - horizontalPadding - getBgRadius(), getPaddingTop() + verticalPadding);
            negativeWarningPath.lineTo(getPaddingLeft() + horizontalPadding + getBgRadius(), getPaddingTop() + verticalPadding);
            negativeWarningPath.quadTo(getPaddingLeft() + horizontalPadding, getPaddingTop() + verticalPadding, getPaddingLeft() + horizontalPadding, getPaddingTop() + verticalPadding + getBgRadius());
            negativeWarningPath.close();
        } else {
            float usingThreshhold = (float) (mThreshhold * mUnitMultiplicationFactor);
            if (mVf.resolveSystemDefaultUnit() != ValueFormatter.DisplayUnit.METRIC) {
                usingThreshhold /= 100f;
            }
            final float threshHoldOffset = usingThreshhold * mUnitDistance;
            negativeWarningPath = new Path();
            negativeWarningPath.moveTo(getPaddingLeft() + horizontalPadding, (float) (getPaddingTop() + mSize.y * 0.5 + threshHoldOffset));
            negativeWarningPath.lineTo(getWidth() - getPaddingRight() - horizontalPadding, (float) (getPaddingTop() + mSize.y * 0.5 + threshHoldOffset));
            negativeWarningPath.lineTo(getWidth() - getPaddingRight() - horizontalPadding, getHeight() - getPaddingBottom() - verticalPadding - getBgRadius());
            negativeWarningPath.quadTo(getWidth() - getPaddingRight() - horizontalPadding, getHeight() - getPaddingBottom() - verticalPadding, getWidth() - getPaddingRight() - horizontalPadding - getBgRadius(), getHeight() - getPaddingBottom() - verticalPadding);
            negativeWarningPath.lineTo(getPaddingLeft() + horizontalPadding + getBgRadius(), getHeight() - getPaddingBottom() - verticalPadding);
            negativeWarningPath.quadTo(getPaddingLeft() + horizontalPadding, getHeight() - getPaddingBottom() - verticalPadding, getPaddingLeft() + horizontalPadding, getHeight() - getPaddingBottom() - verticalPadding - getBgRadius());
            negativeWarningPath.close();
        }
    }

    /**
     * This setter and the two below redraw only when the value actually changes.
     */
    public void useTolerance(boolean useTolerance) {
        if (useTolerance != mUseTolerance) {
            mUseTolerance = useTolerance;
            invalidate();
        }
    }

    public void setTolerance(double tolerance) {
        if (mTolerance != tolerance) {
            mTolerance = tolerance;
            invalidate();
        }
    }

    public void setHiddenDetector(boolean hiddenDetector) {
        if (this.hiddenDetector != hiddenDetector) {
            this.hiddenDetector = hiddenDetector;
            invalidate();
        }
    }
}
