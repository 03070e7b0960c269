/*
 * Draws a filled background, either a rounded rectangle or a circle, inside the view's padded box,
 * and keeps the geometry that subclasses read. initView reads bgColor (default white) and bgRadius
 * (default 0 px) from the SkfCommonView styleable attributes into one fill Paint. onSizeChanged
 * derives mSize, mCenter and bgRect for the current mType, and onDraw paints from those values.
 * Subclasses choose the shape through mType, which needs to be set before a size change because
 * the geometry is only recomputed there.
 */
package com.soltador.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.soltador.common.R;

public class SkfCommonView extends View {
    /**
     * mSize and mCenter give the content-box size and its center in view pixels, refreshed on
     * every size change.
     */
    protected PointF mSize;
    protected PointF mCenter;
    private android.graphics.Paint bgPaint;
    private int bgColor;
    private int bgRadius = 0;
    protected RectF bgRect;

    protected enum ViewType {
        RECTANGULAR,
        CIRCULAR
    }
    protected ViewType mType = ViewType.RECTANGULAR;

    public SkfCommonView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public SkfCommonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public SkfCommonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    private void initView(Context context, AttributeSet attrs, int defStyle){
        mSize = new PointF();
        mCenter = new PointF();
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SkfCommonView,
                defStyle, 0);
        try {
            bgColor = a.getColor(R.styleable.SkfCommonView_bgColor, Color.WHITE);
            bgRadius = a.getDimensionPixelSize(R.styleable.SkfCommonView_bgRadius, 0);
        } finally {
            // Recycling in finally returns the TypedArray even if reading a colour or dimension
            // throws.
            a.recycle();
        }

        bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(bgColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The desired size is padding plus the suggested minimum, resolved against the parent's
        // spec with no child state; e.g. left and right padding of 8 with minimum width 100 want
        // 116, which becomes 80 under AT_MOST 80 and 200 under EXACTLY 200.
        setMeasuredDimension(
                this.resolveSizeAndState(
                        getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(),
                        widthMeasureSpec,
                        MeasureSpec.UNSPECIFIED),
                this.resolveSizeAndState(
                        getPaddingTop() + getPaddingBottom() + getSuggestedMinimumHeight(),
                        heightMeasureSpec,
                        MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        switch (mType) {
            case RECTANGULAR:
                {
                    // Example: w=200, h=100 and padding 10 on every side give mSize (180, 80) and
                    // mCenter (100, 50).
                    mSize.set(
                            ((float)(w - getPaddingLeft() - getPaddingRight())),
                            ((float)(h - getPaddingTop() - getPaddingBottom())));
                    mCenter.set(
                            (mSize.x / 2.f) + getPaddingLeft(),
                            (mSize.y / 2.f) + getPaddingTop());

                    bgRect = new RectF(
                            getPaddingLeft(),
                            getPaddingTop(),
                            getWidth() - getPaddingRight(),
                            getHeight() - getPaddingBottom());
                }
                break;
            case CIRCULAR:
                {
                    // fall back to the larger side when one dimension is zero
                    int widthHeight = Math.min(w, h);
                    if(widthHeight == 0)
                        widthHeight = Math.max(w, h);
                    // Example: w=300, h=120 and no padding give side 120, mSize (120, 120) and
                    // mCenter (60, 60), so the circle sits against the left edge rather than
                    // centred across the width; bgRect still spans the full padded box.
                    mSize.set(
                            ((float)(widthHeight - getPaddingLeft() - getPaddingRight())),
                            ((float)(widthHeight - getPaddingTop() - getPaddingBottom())));
                    mCenter.set(
                            (mSize.x / 2.f) + getPaddingLeft(),
                            (mSize.y / 2.f) + getPaddingTop());

                    bgRect = new RectF(
                        getPaddingLeft(),
                        getPaddingTop(),
                        getWidth() - getPaddingRight(),
                        getHeight() - getPaddingBottom());
                }
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (mType)
        {
            case RECTANGULAR:
                {
                    // bgRadius rounds only the rectangle's corners; the circle's radius is always
                    // half of mSize.x.
                    canvas.drawRoundRect(bgRect, bgRadius, bgRadius, bgPaint);
                }
                break;
            case CIRCULAR:
                canvas.drawCircle(mCenter.x, mCenter.y, mSize.x / 2.0f, bgPaint);
                break;
        }
    }

    /**
     * Returns the paint object used for drawing, so changes made to it show on the next redraw.
     */
    public Paint getBgPaint() {
        return bgPaint;
    }

    /**
     * Replacing the paint leaves bgColor unchanged; a later setBgColor writes its colour into the
     * new paint.
     */
    public void setBgPaint(Paint bgPaint) {
        this.bgPaint = bgPaint;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
        bgPaint.setColor(bgColor);
        invalidate();
    }

    public int getBgRadius() {
        return bgRadius;
    }

    /**
     * Only stores the radius; unlike setBgColor it does not call invalidate, so the new corners
     * appear on the next draw.
     */
    public void setBgRadius(int bgRadius) {
        this.bgRadius = bgRadius;
    }

    public RectF getBgRect() {
        return bgRect;
    }

    public void setBgRect(RectF bgRect) {
        // A rect set here is replaced at the next size change.
        this.bgRect = bgRect;
    }
}
