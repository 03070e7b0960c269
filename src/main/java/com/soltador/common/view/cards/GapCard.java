/*
 * Shows one editable diameter field in distance units, under a title made of a string resource
 * plus the current distance unit text. Edits in the field and calls to setDiameter both go through
 * mCurrentGapDiameter, which filters out repeats. The listener gets onDiameterChanged only when
 * the field reports a value different from the stored one, and setDiameter writes to the field
 * only when the value differs. A click anywhere on the card is passed to the listener as
 * onCardClicked.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.helper.UnitTextHelper;
import com.soltador.common.view.SKFEditText;
import com.soltador.utilities.Log;

public class GapCard extends FontHandlingFragment {
    public static final String TAG = GapCard.class.getSimpleName();

    private OnGapCardChangedListener mListener;

    /**
     * Last known diameter, shared by field edits and setDiameter. It starts at 0.0, so an early
     * setDiameter(0) stores nothing and leaves the field untouched.
     */
    private double mCurrentGapDiameter;
    private SKFEditText mGapDiameterValue;

    public static GapCard newInstance() {
        Log.v(TAG, "newInstance()");
        Bundle args = new Bundle();
        GapCard fragment = new GapCard();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gap_card, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onCardClicked(GapCard.this);
            }
        });

        TextView title = view.findViewById(R.id.gap_id_title);
        setFont(title, FontHelper.FontStyle.MEDIUM);
        title.setText(getResources().getString(R.string.MachineInfoCouplingDiameterKey) + " (" + UnitTextHelper.getDistanceUnitText(getActivity()) + ")");

        mGapDiameterValue = view.findViewById(R.id.gap_id_text);

        mGapDiameterValue.registerListener(new SKFEditText.ISKFEditText() {
            @Override
            public void onValueChanged(SKFEditText view, String valueString, double valueMM) {
                // Exact double comparison. If setValue makes the field report back the value
                // setDiameter just stored, the values already match and the listener is not called
                // again.
                if (mCurrentGapDiameter != valueMM) {
                    mCurrentGapDiameter = valueMM;

                    if (mListener != null) {
                        mListener.onDiameterChanged(mCurrentGapDiameter);
                    }
                }
            }

            @Override
            public void onFocusChanged(SKFEditText view, boolean inFocus) {

            }
        });
    }

    public void setDiameter(double diameter) {
        Log.v(TAG, "setDiameter() " + diameter);

        // The value is stored before the field is updated, so any change the field reports back is
        // treated as a repeat.
        if (mCurrentGapDiameter != diameter) {
            mCurrentGapDiameter = diameter;
            // mGapDiameterValue is assigned in onViewCreated; calling setDiameter with a new value
            // before then throws NullPointerException.
            mGapDiameterValue.setValue(diameter);
        }
    }

    public void setListener(OnGapCardChangedListener listener) {
        Log.v(TAG, "setListener()");
        mListener = listener;
    }

    /**
     * Receiver of card events; it may be null, and every call site checks for that.
     */
    public interface OnGapCardChangedListener {
        void onDiameterChanged(double mm);
        void onCardClicked(GapCard card);
    }
}
