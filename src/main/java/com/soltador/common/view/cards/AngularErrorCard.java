/*
 * A two-row choice card where the user picks an angle mode (RAD) or a gap mode (GAP), shown by a
 * pair of checkboxes and by blue versus black label colours. A row tap first applies the choice
 * through setAngularErrorType and then tells the registered listener. setAngularErrorType can also
 * be called from outside to show a stored choice, and that path notifies no one. mCurrentType
 * holds the last applied mode so that repeating the same value does nothing, and it is cleared
 * each time the view is built.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.utilities.ValueFormatter;

/**
 * Card to let user choose between angular error and parallel gap
 */
public class AngularErrorCard extends FontHandlingFragment {
    public final static String TAG = AngularErrorCard.class.getSimpleName();

    public enum AngularErrorType {
        RAD,
        GAP
    }

    /**
     * Null until the first type is applied; setAngularErrorType compares against it to skip
     * repainting when the mode is unchanged.
     */
    private AngularErrorType mCurrentType;

    private OnAngularErrorCardCardChangedListener mListener;

    private TextView mRadText;
    private CheckBox mRadCheckbox;
    private TextView mGapText;
    private CheckBox mGapCheckbox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.angular_error_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cleared so that the first setAngularErrorType after the view is created or recreated
        // always repaints the new widgets, even when the type matches the one shown before.
        mCurrentType = null;

        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);

        mRadText = (TextView) setFont(view.findViewById(R.id.rad_text), FontHelper.FontStyle.BOLD);
        mRadCheckbox = (CheckBox) view.findViewById(R.id.rad_check);
        view.findViewById(R.id.rad_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAngularErrorType(AngularErrorType.RAD);
                // The listener is notified on every row tap, even when the tapped mode was already
                // selected.
                if (mListener != null) {
                    mListener.onAngularErrorTypeChanged(AngularErrorType.RAD);
                }
            }
        });

        mGapText = (TextView) setFont(view.findViewById(R.id.gap_text), FontHelper.FontStyle.BOLD);
        mGapCheckbox = (CheckBox) view.findViewById(R.id.gap_check);
        view.findViewById(R.id.gap_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAngularErrorType(AngularErrorType.GAP);
                if (mListener != null) {
                    mListener.onAngularErrorTypeChanged(AngularErrorType.GAP);
                }
            }
        });
    }

    /**
     * Needs onViewCreated to have run, since it writes to the row widgets. Any type other than
     * GAP, including null, checks the RAD box, but colours change only for the two named modes.
     * For example, GAP checks the gap box, turns the gap label blue and turns the angle label
     * black.
     */
    public void setAngularErrorType(AngularErrorType type) {
        if (type != mCurrentType) {
            boolean rad, gap;
            if (type == AngularErrorType.GAP) {
                rad = false;
                gap = true;
            } else {
                rad = true;
                gap = false;
            }

            // The angle row's label is refreshed from the current angle unit whenever the mode
            // actually changes.
            updatemRadText();

            mRadCheckbox.setChecked(rad);
            mGapCheckbox.setChecked(gap);

            if (type == AngularErrorType.RAD) {
                mRadText.setTextColor(ContextCompat.getColor(getActivity(), R.color.skf_blue));
                mGapText.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            } else if (type == AngularErrorType.GAP) {
                mRadText.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                mGapText.setTextColor(ContextCompat.getColor(getActivity(), R.color.skf_blue));
            }

            mCurrentType = type;
        }
    }

    public void updatemRadText() {
        ValueFormatter vf = ValueFormatter.getInstance(getContext());
        mRadText.setText(vf.getAngleUnit());
    }

    public void setListener(OnAngularErrorCardCardChangedListener onAngularErrorCardCardChangedListener) {
        mListener = onAngularErrorCardCardChangedListener;
    }

    public static AngularErrorCard newInstance() {
        Bundle args = new Bundle();

        AngularErrorCard fragment = new AngularErrorCard();
        fragment.setArguments(args);
        return fragment;
    }

    public interface OnAngularErrorCardCardChangedListener {
        void onAngularErrorTypeChanged(AngularErrorType type);

        void onCardClicked(AngularErrorCard view);
    }


}
