package com.soltador.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.soltador.calculation.Point3d;
import com.soltador.calculation.TrainCalculation;
import com.soltador.calculation.TrainComponent;
import com.soltador.train.R;
import com.soltador.utilities.Log;

public class AnalysisView extends View {

    private static final String TAG = AnalysisView.class.getSimpleName();

    private static final int NO_DEFAULTS = 0;
    private static final float V_MARGIN = 20;
    private static final float H_MARGIN = 60;
    // Reference motor height used for the drawing scale
    private static final float MOTOR_HEIGHT_0 = 80;
    // Simple stroke width
    public static final int STROKE_WIDTH = 4;

    // The actual calculation, holding most of the interesting data
    private TrainCalculation mTrainCalculation;
    // Helper object doing the major drawing work
    private AnalysisViewHelper mAnalysisViewHelper;
    // Locked state of each foot
    private boolean[] mLockedFeet = null;
    // The points forming the motor corners
    private Point3d mPoints[][] = null;
    // The paint object used to draw the blue line
    private Paint mBlueLinePaint = null;

    /**
     * Constructor
     *
     * @param context the application's context
     */
    public AnalysisView(Context context) {
        this(context, null);
    }

    /**
     * Constructor
     *
     * @param context the application's context
     * @param attrs   the attributes
     */
    public AnalysisView(Context context, AttributeSet attrs) {
        this(context, attrs, NO_DEFAULTS);
    }

    /**
     * Constructor
     *
     * @param context      the application's context
     * @param attrs        the attributes
     * @param defStyleAttr default style attributes
     */
    public AnalysisView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout editor gets preview data so onDraw has a calculation to draw.
        if (isInEditMode()) {
            // Preview data for the layout editor
            setup(TrainCalculation.generateFakeCalculation());
        }
        setupAttributes(context, attrs);
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        // The components including room for the feet
        float motorsWidth = getResources().getDimensionPixelSize(R.dimen.analysis_component_width) * (1 + getNbrOfCouplings());
        // Room for the couplings
        float extraSpace = getContext().getResources().getDimensionPixelSize(R.dimen.analysis_coupling_width) * getNbrOfCouplings();
        return (int) (motorsWidth + extraSpace);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.v(TAG, "onMeasure(" + MeasureSpec.toString(widthMeasureSpec) + ", " + MeasureSpec.toString(heightMeasureSpec) + ")");

        int desiredWidth = getSuggestedMinimumWidth();
        // The height is taken from the spec whatever its mode.
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

        int width = measureWidth(desiredWidth, widthMeasureSpec);
        int height = desiredHeight;

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float avail1 = getWidth() - 2 * H_MARGIN;
        float avail2 = getHeight() - 2 * V_MARGIN;
        // The same as 100 * avail2 / n. Example: 460 px of height and 2 couplings give 23000.
        float scale1 = avail2 / (mTrainCalculation.getNbrOfCouplings() * 1 / 100f);
        // Example: a 720x500 view with 2 couplings gives (600 + 460) / (3 * 80), about 4.42.
        float scale2 = (avail1 + avail2) / ((1 + getNbrOfCouplings()) * MOTOR_HEIGHT_0);

        int orientation = getResources().getConfiguration().orientation;
        // Phones in landscape always use a fixed scale of 8 instead.
        if (getResources().getBoolean(R.bool.isMobile) && orientation == Configuration.ORIENTATION_LANDSCAPE)
            scale2 = (8 / 1f);  // Magic number

        // The horizontal step between components. Example: 600 px available and 2 couplings give 6
        // / 2 = 3 px.
        float scale4 = avail1 * 1 / 100f / getNbrOfCouplings();
        // With 1 + n components, index n is the last one.
        int lastIndex = 1 + getNbrOfCouplings() - 1;
        // Scales z so the last component's foot 2 lands at the right edge, after the n gaps of
        // scale4 have been taken off the width.
        float scale3 = (float) ((avail1 - getNbrOfCouplings() * scale4) / mTrainCalculation.getComponent(lastIndex).getFoot2().getZ());

        // Both lines sit at fixed fractions of the height. Example: 460 px gives y of about 105.2
        // and 394.8.
        float fa = 0.5f * avail2 / 2.7f + V_MARGIN;
        float fb = 2.2f * avail2 / 2.7f + V_MARGIN;

        // The two lines are drawn the same way, so the order of fa and fb here does not change the
        // picture.
        drawZeroOffsetLine(canvas, fb, fa, avail1);

        // Calc. 3d
        float zOffset = H_MARGIN;

        for (int iComp = 0; iComp < getNbrOfCouplings() + 1; ++iComp) {
            TrainComponent comp = mTrainCalculation.getComponent(iComp);

            // X and Y are drawn as offsets from fb and fa, and Z is placed horizontally from
            // zOffset.
            mPoints[iComp][0] = TrainCalculation.Point3dMake(fb - scale1 * comp.getCoupling1().getX(), fa - scale1 * comp.getCoupling1().getY(), zOffset + scale3 * comp.getCoupling1().getZ());
            mPoints[iComp][1] = TrainCalculation.Point3dMake(fb - scale1 * comp.getFoot1().getX(), fa - scale1 * comp.getFoot1().getY(), zOffset + scale3 * comp.getFoot1().getZ());
            mPoints[iComp][2] = TrainCalculation.Point3dMake(fb - scale1 * comp.getFoot2().getX(), fa - scale1 * comp.getFoot2().getY(), zOffset + scale3 * comp.getFoot2().getZ());
            mPoints[iComp][3] = TrainCalculation.Point3dMake(fb - scale1 * comp.getCoupling2().getX(), fa - scale1 * comp.getCoupling2().getY(), zOffset + scale3 * comp.getCoupling2().getZ());

            mAnalysisViewHelper.drawVerticalMachine(canvas, mPoints[iComp], scale2, iComp, mTrainCalculation.getLockedFoot1(), mTrainCalculation.getLockedFoot2());

            // The points are rebuilt so the horizontal drawing starts from the same values as the
            // vertical one, whatever happened in between.
            mPoints[iComp][0] = TrainCalculation.Point3dMake(fb - scale1 * comp.getCoupling1().getX(), fa - scale1 * comp.getCoupling1().getY(), zOffset + scale3 * comp.getCoupling1().getZ());
            mPoints[iComp][1] = TrainCalculation.Point3dMake(fb - scale1 * comp.getFoot1().getX(), fa - scale1 * comp.getFoot1().getY(), zOffset + scale3 * comp.getFoot1().getZ());
            mPoints[iComp][2] = TrainCalculation.Point3dMake(fb - scale1 * comp.getFoot2().getX(), fa - scale1 * comp.getFoot2().getY(), zOffset + scale3 * comp.getFoot2().getZ());
            mPoints[iComp][3] = TrainCalculation.Point3dMake(fb - scale1 * comp.getCoupling2().getX(), fa - scale1 * comp.getCoupling2().getY(), zOffset + scale3 * comp.getCoupling2().getZ());

            mAnalysisViewHelper.drawHorizontalMachine(canvas, mPoints[iComp], scale2, iComp, mTrainCalculation.getLockedFoot1(), mTrainCalculation.getLockedFoot2());

            // Each following component is shifted right by one step.
            zOffset += scale4;
        }
    }

    /**
     * Returns the number of couplings of the calculation.
     *
     * @return the number of couplings, or -1 if no calculation is set up
     */
    private int getNbrOfCouplings() {
        // Without a calculation, -1 makes the usual 1 + n component count come out as zero.
        if (mTrainCalculation != null) {
            return mTrainCalculation.getNbrOfCouplings();
        }
        return -1;
    }

    /**
     * Draws the two horizontal zero offset lines.
     *
     * @param canvas the canvas object onto which to draw
     * @param fa     the y position of the second line
     * @param fb     the y position of the first line
     * @param width  the width of the canvas
     */
    private void drawZeroOffsetLine(Canvas canvas, float fa, float fb, float width) {
        Path path = new Path();
        // Since the width passed in is getWidth() - 120, the lines run from x 30 to 30 px before
        // the right edge.
        path.moveTo(30, fb);
        path.lineTo(width + 90, fb);

        path.moveTo(30, fa);
        path.lineTo(width + 90, fa);

        canvas.drawPath(path, mBlueLinePaint);
    }

    /**
     * @param desiredWidth the desired width
     * @param widthSpec    the width spec.
     * @return the measured width in pixels.
     */
    private int measureWidth(int desiredWidth, int widthSpec) {
        int result;
        int specMode = MeasureSpec.getMode(widthSpec);
        int specSize = MeasureSpec.getSize(widthSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            // We can occupy only up to specSize
            result = Math.min(desiredWidth, specSize);
        } else {
            // Undefined, just use preferred size: desiredWidth
            result = desiredWidth;
        }

        if (result < desiredWidth) {
            Log.e(TAG, "The view is too small, the content might get cut");
        }
        return result;
    }

    /**
     * Read attributes from xml files.
     *
     * @param context the context
     * @param attrs   the attributes
     */
    private void setupAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
            // No attributes when created from code
            return;
        }
        // Only android:background is read. It defaults to transparent.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.background});
        try {
            int color = a.getColor(0, ContextCompat.getColor(getContext(), android.R.color.transparent));
            setBackgroundColor(color);
        } finally {
            // Recycled in finally so the array is returned even if reading the color throws.
            a.recycle();
        }
    }

    /**
     * Setup the analysis view
     *
     * @param trainCalculation the train calculation object
     */
    public void setup(TrainCalculation trainCalculation) {
        Log.d(TAG, "setup(" + ((trainCalculation != null) ? "TrainCalculation" : "null") + ")");
        mTrainCalculation = trainCalculation;
        mAnalysisViewHelper = new AnalysisViewHelper(getContext());
        // One row of four corner points per component.
        mPoints = new Point3d[1 + getNbrOfCouplings()][4];
        // Two feet per component. Example: 2 couplings give 3 components and 6 feet.
        mLockedFeet = new boolean[2 * (1 + getNbrOfCouplings())];
        for (int i = 0; i < mLockedFeet.length; i++)
            mLockedFeet[i] = mTrainCalculation.getLockedFeet()[i];
        mBlueLinePaint = new Paint();
        mBlueLinePaint.setAntiAlias(true);
        mBlueLinePaint.setStrokeWidth(STROKE_WIDTH);
        mBlueLinePaint.setColor(ContextCompat.getColor(getContext(), R.color.skf_blue));
        mBlueLinePaint.setStyle(Paint.Style.STROKE);

        // Issue a new measure and layout pass
        requestLayout();
    }

    /**
     * Sets the state (locked or not).
     *
     * @param locked1 the lock for foot 1
     * @param locked2 the lock for foot 2
     */
    public void setLockedFeet(int locked1, int locked2) {
        Log.d(TAG, "setLockedFeet(" + locked1 + ", " + locked2 + ")");
        // locked1 and locked2 are indices into the flat feet array. At most two feet end up
        // locked, one if the two are equal, and none for an index out of range.
        for (int i = 0; i < mLockedFeet.length; i++)
            mLockedFeet[i] = (i == locked1) || (i == locked2);
        // The size does not change, so a redraw is enough and no layout pass is requested.
        invalidate();
    }

}
