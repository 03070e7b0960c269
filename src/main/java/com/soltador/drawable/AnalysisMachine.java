/*
 * Draws a schematic machine from four points: optional couplings at either end, a dotted center
 * line, the motor body, and front and rear feet as horizontal half-discs or vertical blocks. The
 * constructor derives the axis angle from the first and last points, and a shell offset vector
 * along that axis. draw hands these and the points to DrawMachineHelper, which builds every shape.
 * The feet-locked flags can change after construction and apply on the next draw.
 */
package com.soltador.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

public class AnalysisMachine extends Drawable {

    private DrawMachineHelper mDrawMachineHelper;
    private PointF         mShellOfsNeg;
    private PointF         mShellOfs;
    private double         mAngle;
    private PointF[] mPoints;
    private boolean mHorizontal;
    private boolean mCouplingLeft;
    private boolean mCouplingRight;
    private float mSize;
    private boolean mFrontFeetLocked;
    private boolean mRearFeetLocked;
    private static final String TAG = "AnalysisMachine";




    /**
     * points needs at least four entries: [0] and [3] are the outer coupling edges, and [1] and
     * [2] are the motor ends. The array is kept by reference, but the angle and offsets are
     * computed only here.
     */
    public AnalysisMachine(DrawMachineHelper drawMachineHelper,
                           PointF[] points,
                           float size,
                           boolean couplingLeft,
                           boolean couplingRight,
                           boolean horizontal,
                           boolean frontFeetLocked,
                           boolean rearFeetLocked) {
        this.mDrawMachineHelper = drawMachineHelper;
        mPoints = points;
        // atan2 receives dx before dy, so the angle is measured from the Y axis. A left-to-right
        // horizontal axis gives π/2, which makes mShellOfs (2×size, 0), pointing along the axis.
        mAngle = Math.atan2(points[3].x - points[0].x, points[3].y - points[0].y);
        mShellOfs = new PointF((float) (Math.sin(mAngle)*size*2.0), (float) (Math.cos(mAngle)*size*2.0));

        mShellOfsNeg = new PointF();
        mShellOfsNeg.set(mShellOfs);
        // The right coupling gets the negated offset, so its shell extends toward the motor from
        // the other side.
        mShellOfsNeg.negate();

        mCouplingLeft = couplingLeft;
        mCouplingRight = couplingRight;
        mHorizontal = horizontal;
        mSize = size;
        mFrontFeetLocked = frontFeetLocked;
        mRearFeetLocked = rearFeetLocked;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mCouplingLeft) {
            mDrawMachineHelper.drawCoupling(canvas, mPoints[0], mPoints[1], mAngle, mShellOfs, mSize);
        }
        if (mCouplingRight) {
            mDrawMachineHelper.drawCoupling(canvas, mPoints[3], mPoints[2], mAngle, mShellOfsNeg, mSize);
        }

        // The line starts at a coupling's outer edge where that coupling is drawn, and otherwise
        // at the motor end.
        mDrawMachineHelper.drawMotorCenterLines(canvas, mCouplingLeft? mPoints[0] :mPoints[1], mCouplingRight? mPoints[3] :mPoints[2]);

        // Half-width of 8×size across the axis, truncated to whole units; for a horizontal axis it
        // is (0, 8×size).
        PointF vSize = new PointF((int) (Math.cos(mAngle)*mSize*8), (int) (Math.sin(mAngle)*mSize*8));

        mDrawMachineHelper.drawMotor(canvas, mPoints[1], mPoints[2], mAngle, mShellOfs, mSize);

        // Horizontal feet sit on both sides of each motor end, 8×size off the axis, and the ±180
        // values choose opposite half-discs. Vertical feet are drawn on one side only, sized from
        // 0.8 of the shell offset.
        if (mHorizontal) {
            mDrawMachineHelper.drawHorizontalFoot(canvas, mPoints[1].x + vSize.x, mPoints[1].y - vSize.y, -mAngle, mSize, -180, mFrontFeetLocked);
            mDrawMachineHelper.drawHorizontalFoot(canvas, mPoints[2].x + vSize.x, mPoints[2].y - vSize.y, -mAngle, mSize, -180, mRearFeetLocked);
            mDrawMachineHelper.drawHorizontalFoot(canvas, mPoints[1].x - vSize.x, mPoints[1].y + vSize.y, -mAngle, mSize, 180, mFrontFeetLocked);
            mDrawMachineHelper.drawHorizontalFoot(canvas, mPoints[2].x - vSize.x, mPoints[2].y + vSize.y, -mAngle, mSize, 180, mRearFeetLocked);
        } else {
            mDrawMachineHelper.drawVerticalFoot(canvas,
                    mPoints[1],
                    new PointF(mShellOfs.x * 0.8f, mShellOfs.y * 0.8f),
                    vSize, mFrontFeetLocked);
            mDrawMachineHelper.drawVerticalFoot(canvas,
                    mPoints[2],
                    new PointF(mShellOfs.x * 0.8f, mShellOfs.y * 0.8f),
                    vSize,
                    mRearFeetLocked);
        }
    }

    public void setRearFeetLocked(boolean lockedRear) {
        mRearFeetLocked = lockedRear;
    }

    public void setFrontFeetLocked(boolean lockedFront) {
        mFrontFeetLocked = lockedFront;
    }
}
