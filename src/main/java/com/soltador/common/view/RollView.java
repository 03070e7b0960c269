/*
 * Draws a round roll gauge: a filled triangular arrow on the dial edge turned to the current
 * angle, with the angle printed as text in the middle. The constructors call initView to build the
 * arrow and text paints. onSizeChanged works out the arrow length, dial radius, centre and text
 * size from the square the view was given, then builds the arrow path. draw paints the base view,
 * then the arrow, then the text. setRotation stores the angle and redraws only for changes of at
 * least the threshold, and onSizeChanged must run before draw so the path and centre exist.
 */
package com.soltador.common.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

import com.soltador.common.R;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.ValueFormatter;

public class RollView extends SkfCommonView
{
    /**
     * Tag for the Log.d calls in drawRollText; it is built from DetectorDialView's class name, so
     * log entries appear under that name.
     */
    private static final String TAG = DetectorDialView.class.getSimpleName();

    private Path mIndicatorPath;
    private Paint indicatorPaint;
    private Paint rollTextPaint;
    private ValueFormatter mVf;
    /**
     * Angle in degrees that both the arrow and the text show; it starts at 0 and only setRotation
     * changes it.
     */
    private float mCurrentRotation = 0f;
    /**
     * Vertical centre of the sample text's bounds, measured from the baseline, which is negative
     * for text above the baseline. Subtracting it from the centre y moves the baseline down, so
     * the middle of the glyphs sits on the dial centre: bounds from -20 to 0 give -10, so the
     * baseline is drawn at center.y + 10.
     */
    private int verticalTextOffset;
    private int mArrowLength;
    /**
     * Distance in pixels from the centre to the arrow tip, which is also half of mSize.
     */
    private int mDialRadius;

    public RollView(Context context)
    {
        super(context);
        initView(context, null, 0);
    }

    public RollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public RollView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        mVf = ValueFormatter.getInstance(context);

        Resources resources = context.getResources();
        setupConstants(resources);

        mType = ViewType.CIRCULAR;
        TypedArray a =
                context.getTheme()
                        .obtainStyledAttributes(attrs, R.styleable.DetectorDialView, defStyleAttr, 0);
        a.recycle();
        indicatorPaint = new Paint();
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setDither(true);
        indicatorPaint.setStyle(Paint.Style.FILL);
        indicatorPaint.setStrokeJoin(Paint.Join.ROUND);
        indicatorPaint.setStrokeCap(Paint.Cap.ROUND);
        // The corner radius is ARROW_TIP_RADIUS dp converted to pixels, so the triangle's corners,
        // including the tip, are drawn rounded.
        indicatorPaint.setPathEffect(new CornerPathEffect(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            Setting.ARROW_TIP_RADIUS, getResources().getDisplayMetrics())));
        indicatorPaint.setAntiAlias(true);
        // In the layout editor the colour resource and font loader are not used, and plain blue is
        // used instead.
        if (!isInEditMode())
        {
            indicatorPaint.setColor(resources.getColor(R.color.skf_blue));
        }
        else
        {
            indicatorPaint.setColor(Color.BLUE);
        }
        indicatorPaint.setStrokeWidth(Setting.ARROW_TIP_RADIUS);

        rollTextPaint = new Paint();
        rollTextPaint.setAntiAlias(true);
        if (!isInEditMode())
        {
            rollTextPaint.setColor(resources.getColor(R.color.skf_blue));
            rollTextPaint.setTypeface(Typeface.create(FontLoader.getTypeface(context, 2),
                    Typeface.NORMAL));
        }
        else
        {
            rollTextPaint.setColor(Color.BLUE);
        }
        // This 18 sp size only holds until onSizeChanged replaces it with the fitted size from
        // findMaximumTextSize.
        float fontSizeDp = Setting.ROTATION_TEXT_SIZE;
        float fontSizePixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSizeDp, resources.getDisplayMetrics());
        rollTextPaint.setTextSize(fontSizePixel);
        rollTextPaint.setTextAlign(Paint.Align.CENTER);

    }

    /**
     * Forces a square by taking the smaller of the resolved width and height. If that is 0, the
     * larger is used instead, so w = 400 and h = 0 gives a 400 by 400 view.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int minx = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        int miny = getPaddingTop() + getPaddingBottom() + getSuggestedMinimumHeight();

        int w = resolveSizeAndState(minx, widthMeasureSpec, 0);
        int h = resolveSizeAndState(miny, heightMeasureSpec, 0);

        int size = Math.min(w, h);
        if (size == 0)
        {
            size = Math.max(w, h);
        }
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        int hpadding = getPaddingStart() + getPaddingEnd();
        int vpadding = getPaddingTop() + getPaddingBottom();

        int vSize = h - vpadding;
        int hSize = w - hpadding;

        int size = Math.min(vSize, hSize);

        if (size == 0)
        {
            size = Math.max(vSize, hSize);
        }

        // For size 300: arrow length = 300 * 0.5 * 0.3 = 45, dial radius = 0.5 * (300 - 90) = 105,
        // mSize = 210 by 210 and offset = 45. The centre therefore falls 150 in from the padded
        // corner, and the arrow fits in the 45-pixel band between the dial and the edge.
        mArrowLength = (int) (size * 0.5f * (Setting.RELATIVE_ARROW_LENGTH / 100.0));
        mDialRadius = (int) (0.5f * (size - 2 * mArrowLength));
        mSize.set(size - 2 * mArrowLength, size - 2 * mArrowLength);
        int offset = (int) (0.5f * (size - mSize.x));

        mCenter.set(getPaddingStart() + offset + mSize.x / 2.0f, getPaddingTop() + offset + (mSize.y / 2.0f));

        // Formatted only so its bounds give the vertical offset; the text drawn later comes from
        // the current rotation.
        String sampleText = mVf.fromRollValue(180.0d, true);
        Rect bounds = new Rect();

        // The fitted size must be set before getTextBounds, or the offset would be measured at the
        // old size.
        rollTextPaint.setTextSize(findMaximumTextSize());

        rollTextPaint.getTextBounds(sampleText, 0, sampleText.length(), bounds);
        verticalTextOffset = bounds.centerY();

        createIndicatorPath();
    }

    /**
     * Starts at 500 px and goes down one pixel at a time until the text formatted for -360 fits
     * within the dial width minus horizontal padding, then returns that size. Because it is a
     * linear search, it can call measureText up to about 500 times on each size change.
     */
    private int findMaximumTextSize()
    {
        int minFontSizeSP = 500;
        String sampleText = mVf.fromRollValue(-360.0d, true);
        Paint testPaint = new Paint(rollTextPaint);
        testPaint.setTextSize(minFontSizeSP);
        float textWidth = testPaint.measureText(sampleText);

        while (textWidth > (mSize.x - getPaddingStart() - getPaddingEnd()))
        {
            --minFontSizeSP;

            testPaint.setTextSize(minFontSizeSP);
            textWidth = testPaint.measureText(sampleText);
        }
        return minFontSizeSP;

    }

    private void createIndicatorPath()
    {
        float triangleHeight = mArrowLength;
        // 2h/√3 is the side of an equilateral triangle with height h, so for h = 45 the base is
        // about 51.96 px wide.
        float triangleWidth = (float) (2.0d * triangleHeight * (Math.sqrt(3.0d) / 3.0d));
        mIndicatorPath = new Path();
        // The apex is at the origin and the base lies h pixels above it. drawRollIndicator places
        // the origin on the dial edge, so the tip points at the centre and the base points
        // outward.
        mIndicatorPath.moveTo(0, 0);
        mIndicatorPath.lineTo(-0.5f * triangleWidth, -triangleHeight);
        mIndicatorPath.lineTo(0.5f * triangleWidth, -triangleHeight);
        mIndicatorPath.close();
    }

    /**
     * The save/restore pair keeps these transforms from affecting the text drawn next. The angle
     * is negated because canvas.rotate turns clockwise for positive degrees, so a positive roll
     * moves the arrow counter-clockwise from the top.
     */
    private void drawRollIndicator(Canvas canvas)
    {
        canvas.save();
        canvas.translate(mCenter.x, mCenter.y);
        canvas.rotate(-mCurrentRotation);
        canvas.translate(0, -mDialRadius);
        canvas.drawPath(mIndicatorPath, indicatorPaint);
        canvas.restore();
    }

    private void drawRollText(Canvas canvas)
    {
        Log.d(TAG, "drawRollText: ");
        canvas.save();
        // The text is formatted again on every draw from the current rotation; Align.CENTER
        // centres it horizontally on the translated origin.
        String text = mVf.fromRollValue(mCurrentRotation, true);
        Log.d(TAG, "drawRollText: text " + text);
        Configuration configuration = getContext().getResources().getConfiguration();
        if (getResources().getBoolean(R.bool.isMobile))
        {
            Log.d(TAG, "drawRollText: isMObile");
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                // The text is placed on the dial centre at the size fitted in onSizeChanged.
                canvas.translate(mCenter.x, mCenter.y - verticalTextOffset);
                canvas.drawText(text, 0, 0, rollTextPaint);
            }
            else
            {
                Log.d(TAG, "drawRollText: ismobile portrait");
                canvas.translate(mCenter.x, mCenter.y - verticalTextOffset);
                canvas.drawText(text, 0, 0, rollTextPaint);
            }
        }
        else {
            Log.d(TAG, "drawRollText: is tablet");
            canvas.translate(mCenter.x, mCenter.y - verticalTextOffset);
            canvas.drawText(text, 0, 0, rollTextPaint);
        }

        canvas.restore();
    }

    /**
     * super.draw runs first so the base view is underneath, and the text is drawn last so it lies
     * on top of the arrow.
     */
    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        drawRollIndicator(canvas);
        drawRollText(canvas);
    }

    /**
     * Overrides View.setRotation, so the view itself is not turned; the value only moves the arrow
     * and changes the text. Each new value is compared with the stored one: going from 10.000 to
     * 10.005 is ignored, but a later 10.015 differs by 0.015 and is stored and redrawn.
     */
    @Override
    public void setRotation(float rot)
    {
        if (rot == mCurrentRotation)
        {
            return;
        }
        // Only redraw if the change is significant
        if (Math.abs(rot - mCurrentRotation) < Setting.MINIMUM_ROTATION_INVALIDATION)
        {
            return;
        }

        mCurrentRotation = rot;
        invalidate();
    }

    private static class Setting
    {
        /**
         * Text size in sp used before the first size change.
         */
        final static int ROTATION_TEXT_SIZE = 18;

        /** Length of the pillar indicating the roll angle. This is specified as a percentage of the radius of the dial */
        final static int RELATIVE_ARROW_LENGTH = 30;

        /** Rounding the tip of the roll arrow */
        final static int ARROW_TIP_RADIUS = 3;

        /**
         * The threshold (in degrees) for which a change of the rotation value requires to invalidate the image. This serves to reduce the amount of
         * invalidations, since small changes of the angle are not visibly noticeable
         */
        final static float MINIMUM_ROTATION_INVALIDATION = .01f;
    }

    private void setupConstants(Resources res)
    {

    }

}
