/*
 * Shows a card that offers three ways to calculate target values: thermal growth, values taken
 * from the feet, and a hot alignment check. Each choice is reported to a listener. onViewCreated
 * sets each row's label and font, puts a chevron at the trailing edge of each arrow view, and
 * attaches click handlers. Apart from the listener, the card holds no state. Each row is reached
 * by its container id and then by the inner ids text and next_button_selection, which all three
 * rows share.
 */
package com.soltador.common.view.cards;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;

public class SelectTargetValuesCalculationCard extends FontHandlingFragment {

    public static final String TAG = "SelectTargetValuesCalculationCard";

    /**
     * May be null. Every click handler checks it, so taps made before setListener do nothing.
     */
    private OnSelectTargetValuesCalculationCardChangedListener mOnSelectTargetValuesCalculationCardChangedListener;

    public void setListener(OnSelectTargetValuesCalculationCardChangedListener listener) {
        mOnSelectTargetValuesCalculationCardChangedListener = listener;
    }

    /**
     * The arguments bundle is empty, because the card needs no input values.
     */
    public static SelectTargetValuesCalculationCard newInstance() {
        Bundle args = new Bundle();

        SelectTargetValuesCalculationCard fragment = new SelectTargetValuesCalculationCard();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.select_target_values_calculation_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The arrow is looked up from the card root rather than from a row container.
        AppCompatTextView arrowRight = (AppCompatTextView)view.findViewById(R.id.next_button_selection);
        Drawable arrowRightIcon = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_chevron_right_lightgrey_24px);

        // From API 17 the drawable resolved through AppCompatResources is used. Below that, a
        // VectorDrawableCompat is inflated from the same vector resource. From API 17 the icon goes
        // in the end slot, so it sits on the right in left-to-right layouts and on the left in
        // right-to-left ones. Below that it goes in the right slot.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            arrowRight.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrowRightIcon, null);
        } else {
            Drawable compatRightIcon = VectorDrawableCompat.create(getActivity().getResources(),
                    R.drawable.ic_chevron_right_lightgrey_24px, null);
            arrowRight.setCompoundDrawablesWithIntrinsicBounds(null, null, compatRightIcon, null);
        }

        // A tap on the card outside the three rows reports the card itself.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnSelectTargetValuesCalculationCardChangedListener != null) {
                    mOnSelectTargetValuesCalculationCardChangedListener.onCardClicked(SelectTargetValuesCalculationCard.this);
                }
            }
        });

        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.MEDIUM);

        // The lookup is scoped to the row container, so this row's own label is found even though
        // every row uses the id text.
        TextView myTextView = (TextView) setFont(view.findViewById(R.id.selected_thermal_growth).
                findViewById(R.id.text), FontHelper.FontStyle.MEDIUM);
        myTextView.setText(R.string.ThermalGrowthKey);
        // The whole row container is the click target, so a tap on either the label or the chevron
        // selects thermal growth.
        view.findViewById(R.id.selected_thermal_growth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnSelectTargetValuesCalculationCardChangedListener != null) {
                    mOnSelectTargetValuesCalculationCardChangedListener.onThermalGrowthSelected();
                }
            }
        });

        // The chevron setup is the same as for the header arrow, but the lookup is scoped to the
        // feet row so that its own next_button_selection is found.
        AppCompatTextView arrowFeetRight = (AppCompatTextView)view.findViewById(R.id.selected_feet_values).
                findViewById(R.id.next_button_selection);
        Drawable arrowFeetIcon = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_chevron_right_lightgrey_24px);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            arrowFeetRight.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrowFeetIcon, null);
        } else {
            Drawable compatFeetRightIcon = VectorDrawableCompat.create(getActivity().getResources(),
                    R.drawable.ic_chevron_right_lightgrey_24px, null);
            arrowFeetRight.setCompoundDrawablesWithIntrinsicBounds(null, null, compatFeetRightIcon, null);
        }

        TextView myTextView2 = (TextView) setFont(view.findViewById(R.id.selected_feet_values).
                findViewById(R.id.text), FontHelper.FontStyle.MEDIUM);
        myTextView2.setText(R.string.TargetValuesFromFeetKey);
        // A tap anywhere on the feet row reports onFootValuesSelected.
        view.findViewById(R.id.selected_feet_values).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnSelectTargetValuesCalculationCardChangedListener != null) {
                    mOnSelectTargetValuesCalculationCardChangedListener.onFootValuesSelected();
                }
            }
        });

        // The same chevron setup is used again, scoped to the hot-to-cold row.
        AppCompatTextView arrowHotRight = (AppCompatTextView)view.findViewById(R.id.selected_hot_to_cold).
                findViewById(R.id.next_button_selection);
        Drawable arrowHotIcon = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_chevron_right_lightgrey_24px);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            arrowHotRight.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrowHotIcon, null);
        } else {
            Drawable compatHotRightIcon = VectorDrawableCompat.create(getActivity().getResources(),
                    R.drawable.ic_chevron_right_lightgrey_24px, null);
            arrowHotRight.setCompoundDrawablesWithIntrinsicBounds(null, null, compatHotRightIcon, null);
        }

        TextView myTextView3 = (TextView) setFont(view.findViewById(R.id.selected_hot_to_cold).
                findViewById(R.id.text), FontHelper.FontStyle.MEDIUM);
        myTextView3.setText(R.string.HotAlignmentCheckKey);
        // A tap anywhere on the hot-to-cold row reports onHotAndColdSelected.
        view.findViewById(R.id.selected_hot_to_cold).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnSelectTargetValuesCalculationCardChangedListener != null) {
                    mOnSelectTargetValuesCalculationCardChangedListener.onHotAndColdSelected();
                }
            }
        });
    }

    /**
     * onCardClicked covers taps on the card itself, and each of the other three methods matches
     * one row.
     */
    public interface OnSelectTargetValuesCalculationCardChangedListener {
        void onCardClicked(SelectTargetValuesCalculationCard card);
        void onThermalGrowthSelected();
        void onFootValuesSelected();
        void onHotAndColdSelected();
    }
}
