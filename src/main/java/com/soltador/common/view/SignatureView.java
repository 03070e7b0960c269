/*
 * Finger touches build one Path that holds every stroke. onDraw paints that path on screen, and
 * getBitmap paints the same path with the same Paint onto a white bitmap. Each ACTION_DOWN starts
 * a new stroke in the path without removing the earlier ones, and sets the flag that hasUserSigned
 * reports.
 */
package com.soltador.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pad to sign on: draws the strokes of the finger in black and gives them back as a bitmap on a
 * white ground.
 */
public class SignatureView extends View {

    /**
     * Stroke paint shared by onDraw and getBitmap, so the saved bitmap matches what was shown on
     * screen.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private boolean mSigned;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // 3 dp converted to pixels so the line looks equally thick on any screen density; at
        // density 2.0 this gives 6 px.
        mPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the gesture, so a vertical stroke
                // draws instead of scrolling the screen.
                getParent().requestDisallowInterceptTouchEvent(true);
                mPath.moveTo(x, y);
                // A tap alone leaves a dot.
                mPath.lineTo(x + 0.1f, y);
                mSigned = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // One MOVE event can batch several points; adding the historical ones first keeps
                // fast strokes from turning into straight chords.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    mPath.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                mPath.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                mPath.lineTo(x, y);
                break;
            default:
                // Other actions, such as CANCEL or extra pointers, are not handled, so no redraw
                // is requested.
                return false;
        }
        invalidate();
        return true;
    }

    /** Whether anything was drawn since the view was made. */
    public boolean hasUserSigned() {
        return mSigned;
    }

    /** The strokes, black on white, at the view's size. */
    public Bitmap getBitmap() {
        // Math.max(1, ...) because createBitmap rejects a zero size, which a view has before it is
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(mPath, mPaint);
        return bitmap;
    }
}
