/*
 * Lets the user pick one of two imperial display units, thou or mils, each shown as a row with a
 * checkbox and a label. Tapping a row calls setImperialType, which updates the checkboxes and
 * colours, and then reports the choice to the listener. A caller can also call setImperialType
 * directly to show a unit chosen elsewhere; that path does not notify the listener. mImperialUnit
 * holds the unit on screen and lets a repeated call for the same unit skip the view updates. The
 * views are looked up in onViewCreated, so setImperialType needs that to have run first.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;
import com.soltador.utilities.ValueFormatter.DisplayUnit;

public class ImperialUnitCard extends FontHandlingFragment implements View.OnClickListener {
    public static final String TAG = ImperialUnitCard.class.getSimpleName();

    private OnImperialUnitCardChangedListener mListener;

    /**
     * Null until the first setImperialType, so the first valid call always updates both rows.
     */
    private ValueFormatter.DisplayUnit mImperialUnit;

    private CheckBox mThouCheckbox;
    private TextView mThouText;

    private CheckBox mMilsCheckbox;
    private TextView mMilsText;

    public static ImperialUnitCard newInstance() {
        Bundle args = new Bundle();
        ImperialUnitCard fragment = new ImperialUnitCard();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.imperial_unit_card, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);

        // setFont returns the view it styled, which is cast back to TextView here.
        mThouText = (TextView) setFont(view.findViewById(R.id.thou_text), FontHelper.FontStyle.BOLD);
        mThouCheckbox = view.findViewById(R.id.thou_check);
        // The whole row, not only its checkbox, sends clicks to this fragment. Both rows share
        // onClick, which tells them apart by id.
        view.findViewById(R.id.thou_row).setOnClickListener(this);

        mMilsText = (TextView) setFont(view.findViewById(R.id.mils_text), FontHelper.FontStyle.BOLD);
        mMilsCheckbox = view.findViewById(R.id.mils_check);
        view.findViewById(R.id.mils_row).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Log.v(TAG, "onClick(()");

        // Stays null for any other view id, and then the click does nothing.
        DisplayUnit type = null;
        if (v.getId() == R.id.thou_row)
            type = DisplayUnit.IMPERIAL_THOU;
        else if (v.getId() == R.id.mils_row)
            type = DisplayUnit.IMPERIAL_MILS;

        if (type != null) {
            // The rows are updated before the listener hears of the change. The listener is told
            // even when the tapped row was already selected, because the skip inside
            // setImperialType does not affect this call.
            setImperialType(type);

            if (mListener != null)
                mListener.onChangedImperialType(type);
        }
    }

    public void setListener(OnImperialUnitCardChangedListener listener) {
        Log.v(TAG, "setListener(()");
        mListener = listener;
    }

    public void setImperialType(DisplayUnit type) {
        // A null type throws NullPointerException here, before the sanity check runs.
        Log.v(TAG, "setImperialType() " + type.toString());

        // Sanity check
        if (type != DisplayUnit.IMPERIAL_THOU && type != DisplayUnit.IMPERIAL_MILS)
            throw new IllegalStateException("Can only set IMPERIAL_THOU or IMPERIAL_MILS in ImperialUnitCard");

        // Only the two allowed units reach this point, so one boolean drives both rows. With thou,
        // thou is checked and blue while mils is unchecked and black; with mils it is the reverse.
        if (type != mImperialUnit) {
            boolean thouSelected = (type == DisplayUnit.IMPERIAL_THOU);
            mThouCheckbox.setChecked(thouSelected);
            mMilsCheckbox.setChecked(!thouSelected);

            if (thouSelected) {
                // getActivity() supplies the context for the colours, so this path needs the
                // fragment to be attached.
                mThouText.setTextColor(ContextCompat.getColor(getActivity(), R.color.skf_blue));
                mMilsText.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            } else {
                mThouText.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                mMilsText.setTextColor(ContextCompat.getColor(getActivity(), R.color.skf_blue));
            }

            mImperialUnit = type;
        }
    }


    /**
     * Receiver of the card's events. onChangedImperialType fires only from a row tap, never from a
     * direct setImperialType call.
     */
    public interface OnImperialUnitCardChangedListener {
        void onChangedImperialType(ValueFormatter.DisplayUnit type);
        void onCardClicked(ImperialUnitCard card);
    }
}
