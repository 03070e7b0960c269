/*
 * Draws a horizontal scale with a thick centre line and six ticks on each side. A filled bar grows
 * from the centre to the left or right to show an angle difference, and a rounded warning panel
 * fills that side once the difference reaches the threshold. initView reads colours and line
 * widths from attributes and builds the paints. onSizeChanged divides the inner width into 12
 * units and the height into 6, then builds both warning paths. onDraw draws from the state that
 * setAngularDifference keeps, and that method redraws only when the value or direction actually
 * changes.
 */
package com.soltador.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.soltador.common.R;

public class RotationAngleDifferenceView extends SkfCommonView
{
    private int lineColor;
    private int thinLineThickness;
    private int thickLineThickness;
    private int sensorColor;
    private int sensorWarningColor;

    private Paint thinLinePaint;
    private Paint thickLinePaint;
    private Paint sensorPaint;
    private RectF sensorRect;
    /**
     * Built once in createWarningPaths for each size and reused on every draw.
     */
    private Path leftWarning, rightWarning;
    private Paint warningPaint;

    public static enum Direction
    {
        RIGHT,
        LEFT;
    }

    /** Distance between two adjacent tick lines in pixels */
    private int mUnitWidth;
    /**
     * One sixth of the inner height; ticks and the bar are inset from top and bottom by whole
     * multiples of it.
     */
    private int mLineHeightUnit;
    private Direction mPreviousDirection;
    /**
     * Stays null until the first non-NaN setAngularDifference call; until then the bar keeps its
     * minimum width and no warning is drawn.
     */
    private Direction mCurrentDirection;

    /**
     * Uses the same units as the difference. At the default of 2 the bar edge reaches 4 units out,
     * which is the thick fourth tick.
     */
    private double mWarningThresshold = 2;

    private float mPreviousDifference = 0;
    private float mCurrentDifference = 0;

    /**
     * Pixels, from 2 dp; the horizontal padding below comes from 3 dp.
     */
    private float VERTICAL_PADDING;

    private float HORIZONTAL_PADDING;

    /**
     * Replaced by getBgRadius() in createWarningPaths, so this 10 only holds before the first size
     * change.
     */
    private int WARNING_RADIUS = 10;
    /**
     * Half-width of the bar in pixels at zero difference, so the bar spans the centre ±3 px.
     */
    private static final int MINIMUM_SENSOR_WIDTH_FRACTION = 3;

    public RotationAngleDifferenceView(Context context)
    {
        super(context);
        initView(context, null, 0);
    }

    public RotationAngleDifferenceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public RotationAngleDifferenceView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    /**
     * The try/finally recycles the TypedArray even if reading an attribute throws.
     */
    private void initView(Context context, AttributeSet attrs, int defStyle)
    {

        VERTICAL_PADDING = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                context.getResources().getDisplayMetrics());
        HORIZONTAL_PADDING = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                context.getResources().getDisplayMetrics());

        TypedArray arr = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.RotationAngleDifferenceView, defStyle, 0);
        try
        {
            lineColor = arr.getColor(R.styleable.RotationAngleDifferenceView_lineColor, Color.BLACK);
            // When the attributes are absent, the thin and thick lines default to 1 px and 2 px.
            thinLineThickness = arr.getDimensionPixelSize(R.styleable.RotationAngleDifferenceView_thinLine, 1);
            thickLineThickness = arr.getDimensionPixelSize(R.styleable.RotationAngleDifferenceView_thickLine, 2);

            sensorColor = arr.getColor(R.styleable.RotationAngleDifferenceView_sensorColor, Color.BLUE);
            sensorWarningColor = arr.getColor(R.styleable.RotationAngleDifferenceView_sensorWarningColor,
                    Color.YELLOW);
        }
        finally
        {
            arr.recycle();
        }

        thinLinePaint = new Paint();
        thinLinePaint.setStyle(Style.STROKE);
        thinLinePaint.setColor(lineColor);
        thinLinePaint.setStrokeWidth(thinLineThickness);

        thickLinePaint = new Paint();
        thickLinePaint.setStyle(Style.STROKE);
        thickLinePaint.setColor(lineColor);
        thickLinePaint.setStrokeWidth(thickLineThickness);

        sensorPaint = new Paint();
        sensorPaint.setStyle(Style.FILL);
        sensorPaint.setColor(sensorColor);

        warningPaint = new Paint();
        warningPaint.setStyle(Style.FILL);
        warningPaint.setColor(sensorWarningColor);

    }

    /**
     * Unlike the round gauge, width and height are resolved separately, each from its padding plus
     * the suggested minimum.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int minw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        int w = resolveSizeAndState(minw, widthMeasureSpec, 0);

        int miny = getPaddingTop() + getPaddingBottom() + getSuggestedMinimumHeight();
        int h = resolveSizeAndState(miny, heightMeasureSpec, 0);

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // Example with density 2: horizontal padding is 6 px, so a width of 400 gives (400 - 12) /
        // 12 = 32.33, truncated to 32. Vertical padding is 4 px, so a height of 120 gives (120 -
        // 8) / 6 = 18. Because the values are truncated, the 12 units may fall a little short of
        // the width.
        mUnitWidth =
                (int) ((((float) getWidth() - (getPaddingLeft() + getPaddingRight()) - 2 * HORIZONTAL_PADDING) / 12f));

        mLineHeightUnit =
                (int) ((((float) getHeight() - (getPaddingTop() + getPaddingBottom()) - 2 * VERTICAL_PADDING) / 6f));

        createWarningPaths();
    }

    /**
     * Each panel runs from the thick fourth tick out to the view edge. It goes down the tick line,
     * along the bottom, round the corner with a cubic whose two control points sit on the corner,
     * up the edge, round the top corner and closes. The right panel mirrors the left one.
     */
    private void createWarningPaths()
    {
        WARNING_RADIUS = getBgRadius();

        leftWarning = new Path();
        // With width 400 and unit 32, the left panel's inner edge is at x = 200 - 128 = 72.
        leftWarning.moveTo(getWidth() / 2 - mUnitWidth * 4, VERTICAL_PADDING);
        leftWarning.lineTo(getWidth() / 2 - mUnitWidth * 4, getHeight() - VERTICAL_PADDING);
        leftWarning.lineTo(HORIZONTAL_PADDING / 2 + WARNING_RADIUS, getHeight()
                - VERTICAL_PADDING);

        leftWarning.cubicTo(HORIZONTAL_PADDING / 2, getHeight() - VERTICAL_PADDING, HORIZONTAL_PADDING / 2, getHeight()
                - VERTICAL_PADDING, HORIZONTAL_PADDING / 2, getHeight()
                - VERTICAL_PADDING - WARNING_RADIUS);

        leftWarning.lineTo(HORIZONTAL_PADDING / 2, VERTICAL_PADDING + WARNING_RADIUS);

        leftWarning.cubicTo(HORIZONTAL_PADDING / 2, VERTICAL_PADDING, HORIZONTAL_PADDING / 2, VERTICAL_PADDING, HORIZONTAL_PADDING / 2 + WARNING_RADIUS,
                VERTICAL_PADDING);

        leftWarning.close();

        rightWarning = new Path();
        rightWarning.moveTo(getWidth() / 2 + mUnitWidth * 4, VERTICAL_PADDING);
        rightWarning.lineTo(getWidth() / 2 + mUnitWidth * 4, getHeight() - VERTICAL_PADDING);

        rightWarning.lineTo(getWidth() - HORIZONTAL_PADDING / 2 - WARNING_RADIUS,
                getHeight() - VERTICAL_PADDING);

        rightWarning.cubicTo(getWidth() - HORIZONTAL_PADDING / 2, getHeight() - VERTICAL_PADDING, getWidth()
                - HORIZONTAL_PADDING / 2, getHeight() - VERTICAL_PADDING, getWidth()
                - HORIZONTAL_PADDING / 2, getHeight() - VERTICAL_PADDING - WARNING_RADIUS);

        rightWarning.lineTo(getWidth() - HORIZONTAL_PADDING / 2, VERTICAL_PADDING + WARNING_RADIUS);

        rightWarning.cubicTo(getWidth() - HORIZONTAL_PADDING / 2, VERTICAL_PADDING, getWidth() - HORIZONTAL_PADDING / 2, VERTICAL_PADDING, getWidth() - HORIZONTAL_PADDING / 2
                - WARNING_RADIUS, VERTICAL_PADDING);

        rightWarning.close();

    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Draw horizontal line
        canvas.drawLine(HORIZONTAL_PADDING / 2, getHeight() / 2, getWidth() - HORIZONTAL_PADDING / 2, getHeight() / 2,
                thinLinePaint);

        // Draw vertical lines
        for (int i = 1; i <= 6; i++)
        {
            float x1 = getWidth() / 2 - mUnitWidth * i;
            // Odd ticks are inset two height units at top and bottom and even ticks one, so even
            // ticks are longer. With height 120, padding 4 and unit 18, odd ticks run from y 40 to
            // 80 and even ticks from 22 to 98. Tick 4 uses the thick paint.
            float y1 = VERTICAL_PADDING + ((i % 2) != 0 ? mLineHeightUnit * 2 : mLineHeightUnit);
            float x2 = x1;
            float y2 = getHeight() - VERTICAL_PADDING
                    - ((i % 2) == 0 ? mLineHeightUnit : mLineHeightUnit * 2);
            canvas.drawLine(x1, y1, x2, y2, i == 4 ? thickLinePaint : thinLinePaint);
        }
        canvas.drawLine(getWidth() / 2, VERTICAL_PADDING, getWidth() / 2,
                getHeight() - VERTICAL_PADDING, thickLinePaint);
        for (int i = 1; i <= 6; i++)
        {
            float x1 = getWidth() / 2 + mUnitWidth * i;
            float y1 = VERTICAL_PADDING + ((i % 2) != 0 ? mLineHeightUnit * 2 : mLineHeightUnit);
            float x2 = x1;
            float y2 = getHeight() - VERTICAL_PADDING
                    - ((i % 2) == 0 ? mLineHeightUnit : mLineHeightUnit * 2);
            canvas.drawLine(x1, y1, x2, y2, i == 4 ? thickLinePaint : thinLinePaint);
        }

        // HORIZONTAL_PADDING + (W - 2·HORIZONTAL_PADDING) / 2 is W / 2, so for W = 400 the bar
        // starts at 197 and ends at 203 before any difference is added.
        int sensorLeft = (int) ((HORIZONTAL_PADDING + ((getWidth() - HORIZONTAL_PADDING - HORIZONTAL_PADDING) / 2)) - (MINIMUM_SENSOR_WIDTH_FRACTION));

        // Only the side named by the direction is extended, and a NaN difference leaves both edges
        // at the centre ±3.
        if (mCurrentDirection == Direction.LEFT && !Float.isNaN(mCurrentDifference))
        {
            sensorLeft = (int) (sensorLeft - getMappedDifference(mCurrentDifference));
        }

        // The bar is inset one height unit at top and bottom, so it matches the length of the even
        // ticks.
        int sensorTop = (int) (VERTICAL_PADDING + mLineHeightUnit);
        int sensorRight =
                (int) ((HORIZONTAL_PADDING + ((getWidth() - HORIZONTAL_PADDING - HORIZONTAL_PADDING) / 2)) + (MINIMUM_SENSOR_WIDTH_FRACTION));

        if (mCurrentDirection == Direction.RIGHT && !Float.isNaN(mCurrentDifference))
        {
            sensorRight = (int) (sensorRight + getMappedDifference(mCurrentDifference));
        }

        int sensorBottom = (int) (getHeight() - VERTICAL_PADDING - mLineHeightUnit);

        // Created on the first draw and updated in place on later draws instead of being allocated
        // each frame.
        if (sensorRect == null)
        {
            sensorRect = new RectF(sensorLeft, sensorTop, sensorRight, sensorBottom);
        }
        else
        {
            sensorRect.set(sensorLeft, sensorTop, sensorRight, sensorBottom);
        }

        // The warning is drawn before the bar so the bar stays on top. A null direction draws no
        // panel even above the threshold.
        if (!Float.isNaN(mCurrentDifference) && (mCurrentDifference >= mWarningThresshold))
        {
            if (mCurrentDirection == Direction.LEFT)
            {
                canvas.drawPath(leftWarning, warningPaint);
            }
            else if (mCurrentDirection == Direction.RIGHT)
            {
                canvas.drawPath(rightWarning, warningPaint);
            }
        }

        // Draw sensor
        canvas.drawRect(sensorRect, sensorPaint);
    }

    /**
     * Maps 0 to 4 linearly onto 0 to 8 units, so each difference unit is two tick spacings. With
     * unit 32, 1.5 gives 96 px, and 3 reaches the sixth tick; larger values extend past the
     * outermost tick.
     */
    private float getMappedDifference(float in)
    {
        float l = 0;
        float h = 8 * mUnitWidth;

        float ll = 0;
        float hh = 4;

        return (in - ll) * (h - l) / (hh - ll) + l;
    }

    /**
     * Both differences being NaN must count as no change; NaN != NaN, so without the first branch
     * every NaN call would redraw. A NaN value leaves the direction as it was. Calling (NaN, LEFT)
     * twice redraws once.
     */
    public void setAngularDifference(float diff, Direction dir)
    {
        boolean changed1 = false;
        boolean changed2 = false;

        if (Float.isNaN(diff))
        {
            if (!Float.isNaN(mCurrentDifference))
            {
                mPreviousDifference = mCurrentDifference;
                mCurrentDifference = diff;
                changed1 = true;
            }
        }
        else if (!Float.isNaN(diff))
        {
            if (mCurrentDifference != diff)
            {
                mPreviousDifference = mCurrentDifference;
                mCurrentDifference = diff;
                changed1 = true;
            }

            if (mCurrentDirection != dir)
            {
                mPreviousDirection = mCurrentDirection;
                mCurrentDirection = dir;
                changed2 = true;
            }
        }
        if (changed1 || changed2)
        {
            invalidate();
        }

    }

    public double getWarningThresshold()
    {
        return mWarningThresshold;
    }

    /**
     * Does not call invalidate, so a new threshold shows on the next redraw.
     */
    public void setWarningThresshold(double mWarningThresshold)
    {
        this.mWarningThresshold = mWarningThresshold;
    }

}
