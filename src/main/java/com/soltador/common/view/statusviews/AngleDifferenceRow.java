/*
 * Shows the roll difference between two units, S and M, as text and on a meter, and lets a
 * listener react to taps on the row. Each roll setter stores the raw radian value, converts it to
 * degrees and redraws through updateTextDifference, which derives the magnitude, the direction and
 * a warning icon. The views are looked up in onViewCreated, so the setters must not run before
 * then. The formatter is created in onCreate.
 */
package com.soltador.common.view.statusviews;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.service.SensorState;
import com.soltador.common.view.RotationAngleDifferenceView;
import com.soltador.utilities.ValueFormatter;

public class AngleDifferenceRow extends FontHandlingFragment {

    public final static String TAG = AngleDifferenceRow.class.getSimpleName();
    /**
     * In degrees, compared against the absolute difference of the converted angles.
     */
    private static final float ROTATION_DIFF_TRESHOLD = 2.0f;
    private TextView mDiffTextView;

    private RotationAngleDifferenceView mRotationDifferenceMeter;

    /**
     * Raw radian inputs, kept only so a repeated value skips the redraw.
     */
    private float mRollS;
    private float mRollM;
    /**
     * Degree versions of the rolls, which the displayed difference is computed from.
     */
    private float mDisplayAngleS;
    private float mDisplayAngleM;
    private OnAngleDifferenceRowChangedListener mOnAngleDifferenceRowChangedListener;
    private ValueFormatter mValueFormatter;
    private SensorState mSensorState;

    public interface OnAngleDifferenceRowChangedListener {
        void onRowClicked(AngleDifferenceRow angleDifferenceRow);
    }

    public void setListener(OnAngleDifferenceRowChangedListener listener) {
        mOnAngleDifferenceRowChangedListener = listener;
    }

    public static AngleDifferenceRow newInstance() {
        Bundle args = new Bundle();
        AngleDifferenceRow fragment = new AngleDifferenceRow();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mValueFormatter = ValueFormatter.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.angle_difference_row, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnAngleDifferenceRowChangedListener != null) {
                    mOnAngleDifferenceRowChangedListener.onRowClicked(AngleDifferenceRow.this);
                }
            }
        });
        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);
        mDiffTextView = (TextView) setFont(view.findViewById(R.id.angle_difference), FontHelper.FontStyle.LIGHT);
        mRotationDifferenceMeter = (RotationAngleDifferenceView) view.findViewById(R.id.angle_difference_meter);
    }

    private void updateTextDifference() {
        // Example: an S roll of 0.1 rad gives 5.73°, and an M roll of 0.05 rad gives 2.86°. The
        // angle is then 2.86 and the direction is RIGHT, and because 2.86 exceeds 2.0 the warning
        // sign is shown.
        float angle = Math.abs(mDisplayAngleS - mDisplayAngleM);
        RotationAngleDifferenceView.Direction direction;
        if (mDisplayAngleS > mDisplayAngleM) {
            direction = RotationAngleDifferenceView.Direction.RIGHT;
        } else {
            direction = RotationAngleDifferenceView.Direction.LEFT;
        }
        mDiffTextView.setText(mValueFormatter.fromRollValue(angle, true));
        mRotationDifferenceMeter.setAngularDifference(angle, direction);

        if (Math.abs(angle) > ROTATION_DIFF_TRESHOLD) {
            Drawable mDrawableWarningSign = getActivity().getResources().getDrawable(R.drawable.warningsign_mini);
            mDiffTextView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    mDrawableWarningSign, null);

        } else {
            mDiffTextView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    null, null);
        }
    }

    /**
     * The state is not used in the calculation. A changed state only forces a redraw with the
     * current angles.
     */
    public void setSensorState(SensorState sensorState) {
        if (sensorState != mSensorState) {
            mSensorState = sensorState;
            updateTextDifference();
        }
    }

    public void setRollS(float roll) {
        if (roll != mRollS) {
            mRollS = roll;
            mDisplayAngleS = (float) Math.toDegrees(roll);
            updateTextDifference();
        }
    }

    public void setRollM(float roll) {
        if (roll != mRollM) {
            mRollM = roll;

            mDisplayAngleM = (float) Math.toDegrees(roll);
            updateTextDifference();
        }
    }

}
