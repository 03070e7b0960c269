/*
 * Draws the parts of a machine schematic onto a Canvas: coupling shells, the motor body, a dotted
 * center line and two styles of feet. Most shapes are built from an edge or center point plus
 * offset vectors taken from the axis angle and a size unit. Locked feet are filled with the locked
 * paint and then outlined with the line paint. The paints are shared as passed in, so a color
 * change made by one call affects later drawing.
 */
package com.soltador.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Build;

import com.soltador.train.R;

public class DrawMachineHelper {
    private Context mContext;
    private Paint mLinePaint;
    private Paint mLockedPaint;
    private Paint mDottedPaint;
    private Bitmap mFoot;
    private Bitmap mFootFilled;
    private Bitmap mFootInv;
    private Bitmap mFootInvFilled;

    /**
     * The paints are stored as given rather than copied. All four foot bitmaps are decoded here,
     * although only the pre-Lollipop branch of drawHorizontalFoot draws them.
     */
    public DrawMachineHelper(Context context, Paint linePaint, Paint lockedPaint, Paint dottedPaint) {
        mContext = context;
        mLinePaint = linePaint;
        mLockedPaint = lockedPaint;
        mDottedPaint = dottedPaint;

        mFoot = BitmapFactory.decodeResource(context.getResources(), R.drawable.result_motor_foot);
        mFootFilled = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.result_motor_foot_filled);
        mFootInv = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.result_motor_foot_inv);
        mFootInvFilled = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.result_motor_foot_inv_filled);

    }

    protected void drawCoupling(Canvas canvas, PointF edge, PointF center, double angle, PointF shellOfs, float size) {

        PointF vSize = new PointF((int) (Math.cos(angle)*size*4), (int) (Math.sin(angle)*size*4));
        Path shell = new Path();
        shell.moveTo(edge.x - vSize.x, edge.y + vSize.y);
        shell.lineTo(edge.x + vSize.x, edge.y - vSize.y);
        shell.lineTo(edge.x + vSize.x + shellOfs.x, edge.y - vSize.y + shellOfs.y);
        shell.lineTo(edge.x - vSize.x + shellOfs.x, edge.y + vSize.y + shellOfs.y);
        shell.close();

        canvas.drawPath(shell, mLinePaint);

        vSize = new PointF((float) (Math.cos(angle)*size*3), (float) (Math.sin(angle)*size*3));
        shell = new Path();
        shell.moveTo(edge.x + vSize.x + shellOfs.x, edge.y - vSize.y + shellOfs.y);
        shell.lineTo(edge.x + vSize.x + shellOfs.x * 2, edge.y - vSize.y + shellOfs.y * 2);
        shell.lineTo(edge.x - vSize.x + shellOfs.x*2, edge.y + vSize.y + shellOfs.y*2);
        shell.lineTo(edge.x - vSize.x + shellOfs.x, edge.y + vSize.y + shellOfs.y);
        shell.close();
        canvas.drawPath(shell, mLinePaint);

        // lines to motor
        vSize = new PointF((float) (Math.cos(angle)*size*1), (float) (Math.sin(angle)*size*1));
        Path pathLines = new Path();
        pathLines.moveTo(edge.x + vSize.x + shellOfs.x*2, edge.y - vSize.y + shellOfs.y*2);
        // The lines end at center − shellOfs, the point where drawMotor starts its body, so the
        // shaft meets the motor. This holds on the right side too, because that side passes the
        // negated offset.
        pathLines.lineTo(center.x + vSize.x-shellOfs.x, center.y - vSize.y-shellOfs.y);
        pathLines.moveTo(edge.x - vSize.x + shellOfs.x*2, edge.y + vSize.y + shellOfs.y*2);
        pathLines.lineTo(center.x - vSize.x-shellOfs.x, center.y + vSize.y-shellOfs.y);
        pathLines.close();

        canvas.drawPath(pathLines, mLinePaint);
    }

    /**
     * Draws one straight segment in mDottedPaint, independent of size and angle.
     */
    protected void drawMotorCenterLines(Canvas canvas ,PointF leftCenter, PointF rightCenter) {
        Path pathCenter = new Path();
        pathCenter.moveTo(leftCenter.x, leftCenter.y);
        pathCenter.lineTo(rightCenter.x, rightCenter.y);
        pathCenter.close();
        canvas.drawPath(pathCenter, mDottedPaint);
    }

    /**
     * The body runs from leftEdge − shellOfs to rightEdge + shellOfs with a half-width of 8×size,
     * overlapping each end by one shell offset. Circles of radius size/2 mark the two edge points.
     */
    protected void drawMotor(Canvas canvas, PointF leftEdge, PointF rightEdge, double angle, PointF shellOfs, float size) {
        PointF vSize = new PointF((int) (Math.cos(angle)*size*8), (int) (Math.sin(angle)*size*8));
        Path shell = new Path();
        shell.moveTo(leftEdge.x + vSize.x -shellOfs.x, leftEdge.y - vSize.y-shellOfs.y);
        shell.lineTo(rightEdge.x + vSize.x+shellOfs.x, rightEdge.y - vSize.y+shellOfs.y);
        shell.lineTo(rightEdge.x - vSize.x+shellOfs.x, rightEdge.y + vSize.y+shellOfs.y);
        shell.lineTo(leftEdge.x - vSize.x-shellOfs.x, leftEdge.y + vSize.y-shellOfs.y);
        shell.close();

        canvas.drawPath(shell, mLinePaint);

        canvas.drawCircle(leftEdge.x, leftEdge.y, size/2.0f, mLinePaint);
        canvas.drawCircle(rightEdge.x, rightEdge.y, size/2.0f, mLinePaint);
    }

    /**
     * Builds the shape at nextTo − vSize, with footOffset along the axis and its perpendicular
     * (−y, x) as depth. Example: a footOffset of (16, 0) gives a 32×16 rectangle running 16 down
     * in Y from that base.
     */
    protected void drawVerticalFoot(Canvas canvas, PointF nextTo, PointF footOffset, PointF vSize, boolean locked) {
        Path foot = new Path();
        foot.moveTo(nextTo.x - vSize.x - footOffset.x, nextTo.y + vSize.y - footOffset.y);
        foot.lineTo(nextTo.x - vSize.x - footOffset.x - footOffset.y, nextTo.y + vSize.y - footOffset.y + footOffset.x);
        foot.lineTo(nextTo.x - vSize.x + footOffset.x - footOffset.y, nextTo.y + vSize.y + footOffset.y + footOffset.x);
        foot.lineTo(nextTo.x - vSize.x + footOffset.x, nextTo.y + vSize.y + footOffset.y);
        foot.close();

        // The fill is drawn first, so the outline drawn after it stays on top.
        if (locked) {
            canvas.drawPath(foot, mLockedPaint);
        }
        canvas.drawPath(foot, mLinePaint);
    }


    /**
     * API 21+ draws a pie wedge of radius 1.6 × size. Older versions draw prerendered bitmaps. A
     * startAngle of −180 selects the inverted foot, and any other value the upright one. angle is
     * in radians with −π/2 for a horizontal axis, so the wedge starts at its degrees plus 90.
     */
    protected void drawHorizontalFoot(Canvas canvas, float nextToX, float nextToY, double angle, float size, int startAngle, boolean locked) {
        // startAngle is passed as the arc's sweep, and the start is angle in degrees plus 90. For
        // angle −π/2 the arc starts at 0°, so 180 sweeps the lower half-disc and −180 the upper
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (locked) {
                canvas.drawArc(nextToX-size*1.6f, nextToY-size*1.6f, nextToX+size*1.6f, nextToY+size*1.6f, (float) (Math.toDegrees(angle) + 90), startAngle, true, mLockedPaint);
            }
            canvas.drawArc(nextToX-size*1.6f, nextToY-size*1.6f, nextToX+size*1.6f, nextToY+size*1.6f, (float) (Math.toDegrees(angle) + 90), startAngle, true, mLinePaint);
        } else {
            Matrix matrix = new Matrix();
            // Inverted feet use the opposite rotation and an extra upward shift of 1.9×size. Both
            // kinds move left by 2×size.
            if (startAngle == -180) {
                matrix.postRotate((float) (-angle));
                // offset for inverted feet
                matrix.postTranslate(nextToX - 2.0f * size, nextToY - 1.9f * size);
            } else {
                matrix.postRotate((float) (angle));
                matrix.postTranslate(nextToX - 2.0f * size, nextToY);
            }
            // Pre-applied, so the bitmap is scaled before rotation and translation; size 13 draws
            // it at half its pixel size.
            matrix.preScale(size / 26.0f, size / 26.0f);
            if (locked) {
                if (startAngle == -180) {
                    canvas.drawBitmap(mFootInvFilled, matrix, mLinePaint);
                } else {
                    canvas.drawBitmap(mFootFilled, matrix, mLinePaint);
                }
            } else {
                if (startAngle == -180) {
                    canvas.drawBitmap(mFootInv, matrix, mLinePaint);
                } else {
                    canvas.drawBitmap(mFoot, matrix, mLinePaint);
                }
            }
        }
    }

    /**
     * Sets the shared line paint to a resource color for this path and then to black. Afterwards
     * mLinePaint is black, whatever color it had before.
     */
    public void drawCenterLines(Canvas canvas, Path pathCenter) {
        mLinePaint.setColor(mContext.getResources().getColor(R.color.skf_blue));
        canvas.drawPath(pathCenter, mLinePaint);
        mLinePaint.setColor(mContext.getResources().getColor(R.color.black));
    }

}
