/*
 * Shows the speed, angular error and offset tolerances in a card, using ValueFormatter for units
 * and number formatting. onViewCreated binds the views, puts the current units into the titles and
 * forwards card clicks to the listener. setTolerance keeps the raw values and writes the formatted
 * text, so it must run after the view is created. getRpm returns the last rpm string that was set.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

public class ToleranceCard extends FontHandlingFragment {

    private static final String TAG = "ToleranceCard";

    private TextView             mToleranceRpm;
    private TextView             mAngularError;
    private TextView             mOffset;
    private CardView             mCardView;
    private OnToleranceCardChangedListener mListener;
    /**
     * Kept exactly as passed to setTolerance, without formatting.
     */
    private String               mRpm;
    /**
     * The raw tolerance values are kept in the units the caller used; only the displayed text goes
     * through the formatter.
     */
    private double               mAcceptableAngleTolerance;
    private double               mAcceptableOffsetTolerance;

    public interface OnToleranceCardChangedListener {
        public void onCardClicked(ToleranceCard toleranceCard);
    }

    public ToleranceCard() {
    }

    public static ToleranceCard newInstance() {
        Bundle args = new Bundle();

        ToleranceCard fragment = new ToleranceCard();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tolerances_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ValueFormatter formatter = ValueFormatter.getInstance(getActivity());

        // The cast requires the root of the layout to be a CardView.
        mCardView = (CardView) view;
        mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onCardClicked(ToleranceCard.this);
                }
            }
        });

        setFont(view.findViewById(R.id.tolerances_title), FontHelper.FontStyle.MEDIUM);
        setFont(view.findViewById(R.id.speed_title), FontHelper.FontStyle.BOLD);
        TextView angularErrorTitle = (TextView) setFont(view.findViewById(R.id.angular_error_title), FontHelper.FontStyle.BOLD);
        // The unit is substituted into the string resource once, at view creation, so the title
        // shows the unit setting in effect at that moment.
        angularErrorTitle.setText(getString(R.string.ToleranceAngularErrorKey, formatter.getAngleUnit()));
        TextView offsetTitle = (TextView) setFont(view.findViewById(R.id.offset_title), FontHelper.FontStyle.BOLD);
        offsetTitle.setText(getString(R.string.ToleranceOffsetKey, formatter.getOffsetUnit()));
        mToleranceRpm = (TextView) setFont(view.findViewById(R.id.speed), FontHelper.FontStyle.BOLD);
        mAngularError = (TextView) setFont(view.findViewById(R.id.angular_error), FontHelper.FontStyle.BOLD);
        mOffset = (TextView) setFont(view.findViewById(R.id.offset), FontHelper.FontStyle.BOLD);
    }

    public void setTolerance(String rpm, double acceptableAngleTolerance, double acceptableOffsetTolerance) {
        Log.d(TAG, "setTolerance(" + rpm + ", " + acceptableAngleTolerance + ", " + acceptableOffsetTolerance + ")");
        ValueFormatter formatter = ValueFormatter.getInstance(getActivity());

        mRpm = rpm;
        mAcceptableAngleTolerance = acceptableAngleTolerance;
        mAcceptableOffsetTolerance = acceptableOffsetTolerance;
        // Rpm is shown as given, while the two tolerances below are formatted in the user's angle
        // and offset units.
        mToleranceRpm.setText(rpm);
        mAngularError.setText(formatter.fromAngleValue(acceptableAngleTolerance, false));
        mOffset.setText(formatter.fromOffsetValue(acceptableOffsetTolerance, false));
    }

    public String getRpm() {
        return mRpm;
    }

    /**
     * Returns null before onViewCreated has run.
     */
    public CardView getCardView() {
        return mCardView;
    }
    public void setListener(OnToleranceCardChangedListener onToleranceCardChangedListener) {
        this.mListener = onToleranceCardChangedListener;
    }
}
