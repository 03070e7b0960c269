/*
 * Tracks whether a soft foot check was performed, shown as a checkbox and a label. Tapping the
 * label flips the state through setSoftFootCheckPerformed and then notifies the listener.
 * mIsPerformed holds the state; the checkbox and the label colour follow it. The setter touches
 * views bound in onViewCreated, so it must run after the view is created.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;

public class SoftFootCheckCard extends FontHandlingFragment {

    public static final String TAG = "SoftFootCheckCard";

    private OnSoftFootCardCardChangedListener mOnSoftFootCardCardChangedListener;

    private CheckBox mCheck;
    private boolean mIsPerformed;
    private TextView mText;

    public SoftFootCheckCard() {
    }

    public void setListener(OnSoftFootCardCardChangedListener onSoftFootCardCardChangedListener) {
        this.mOnSoftFootCardCardChangedListener = onSoftFootCardCardChangedListener;
    }

    public static SoftFootCheckCard newInstance() {
        Bundle args = new Bundle();

        SoftFootCheckCard fragment = new SoftFootCheckCard();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.soft_foot_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the label gets a click listener here.
        mText = (TextView) setFont(view.findViewById(R.id.softfoot_text), FontHelper.FontStyle.BOLD);
        mCheck = (CheckBox) view.findViewById(R.id.softfoot_check);

        if (mText != null) {
            mText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state is flipped before the listener is called, so a listener reading
                    // isChecked sees the new value.
                    setSoftFootCheckPerformed(!mIsPerformed);
                    if (mOnSoftFootCardCardChangedListener != null) {
                        mOnSoftFootCardCardChangedListener.onCardClicked(SoftFootCheckCard.this);
                    }
                }
            });
        }
    }

    public boolean isChecked() {
        return mIsPerformed;
    }

    public void setSoftFootCheckPerformed(boolean isPerformed) {
        // Nothing happens when the value is unchanged. Because mIsPerformed starts as false,
        // calling this with false on a new card leaves the checkbox and colour as the layout
        // defines them.
        if (isPerformed != mIsPerformed) {

            mCheck.setChecked(isPerformed);
            if(isPerformed) {
                mText.setTextColor(getResources().getColor(R.color.skf_blue));
            } else {
                mText.setTextColor(getResources().getColor(R.color.black));
            }
            // The field changes only after the views are updated, so the checkbox, the colour and
            // the stored state stay in step.
            this.mIsPerformed = isPerformed;

        }
    }

    public interface OnSoftFootCardCardChangedListener {
        public void onCardClicked(SoftFootCheckCard vibrationCard);
    }

}
