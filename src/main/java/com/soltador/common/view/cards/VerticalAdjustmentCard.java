/*
 * Lets the user choose shims or chocks for vertical adjustment, using two rows whose checkboxes
 * exclude each other. A tap on a row updates the display through setAdjustmentMethod, saves
 * "selected_adjustment_chocks" to the default shared preferences (true for chocks), and then calls
 * the listener's onAdjustmentMethodChanged. currentMethod records the method last applied, so
 * selecting the same one again does nothing.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.utilities.Log;

public class VerticalAdjustmentCard extends FontHandlingFragment {

    public static final String TAG = "VerticalAdjustmentCard";
    private OnVerticalAdjustmentCardChangedListener mOnVerticalAdjustmentCardChangedListener;

    private CheckBox mShimsCheckbox;
    private CheckBox mChocksCheckbox;
    private TextView mShimsText;
    private TextView mChocksText;
    /**
     * Null until the first setAdjustmentMethod call, so that first call always updates the
     * display, whichever method it gets.
     */
    private AdjustmentMethod currentMethod;

    public enum AdjustmentMethod {
        SHIMS,
        CHOCKS
    }

    public interface OnVerticalAdjustmentCardChangedListener {

        public void onCardClicked(VerticalAdjustmentCard verticalAdjCard);
        public  void onAdjustmentMethodChanged(AdjustmentMethod method);
    }

    public VerticalAdjustmentCard() { }

    public void setListener(OnVerticalAdjustmentCardChangedListener onOffsetCardChangedListener) {
        this.mOnVerticalAdjustmentCardChangedListener = onOffsetCardChangedListener;
    }

    public static VerticalAdjustmentCard newInstance() {
        Bundle args = new Bundle();

        VerticalAdjustmentCard fragment = new VerticalAdjustmentCard();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vertical_adjustment_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);

        mShimsText = (TextView) setFont(view.findViewById(R.id.shims_text), FontHelper.FontStyle.BOLD);
        mShimsCheckbox = (CheckBox) view.findViewById(R.id.shims_check);
        // The order is: update the display, save the choice, then notify the listener, so the
        // preference is already stored when the listener runs.
        view.findViewById(R.id.shims_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAdjustmentMethod(AdjustmentMethod.SHIMS);
                // commit() writes synchronously; false means shims and the chocks row writes true.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("selected_adjustment_chocks", false).commit();
                if (mOnVerticalAdjustmentCardChangedListener != null) {
                    mOnVerticalAdjustmentCardChangedListener.onAdjustmentMethodChanged(AdjustmentMethod.SHIMS);
                }
            }
        });

        mChocksText = (TextView) setFont(view.findViewById(R.id.chocks_text), FontHelper.FontStyle.BOLD);
        mChocksCheckbox = (CheckBox) view.findViewById(R.id.chocks_check);
        view.findViewById(R.id.chocks_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAdjustmentMethod(AdjustmentMethod.CHOCKS);
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("selected_adjustment_chocks", true).commit();
                if (mOnVerticalAdjustmentCardChangedListener != null) {
                    mOnVerticalAdjustmentCardChangedListener.onAdjustmentMethodChanged(AdjustmentMethod.CHOCKS);
                }
            }
        });
    }

    public void setAdjustmentMethod(AdjustmentMethod adjustmentMethod) {

        // A null argument also gets through when a method is set. For example, with SHIMS current,
        // null checks shims and unchecks chocks, matches neither colour branch, and resets
        // currentMethod to null.
        if (adjustmentMethod != currentMethod) {
            boolean usesChocks = adjustmentMethod == AdjustmentMethod.CHOCKS;
            Log.d("LOG_ADJUSTMENT","USES CHOCKS ="+ usesChocks);

            // The two checkboxes are always set to opposite values.
            mChocksCheckbox.setChecked(usesChocks);
            mShimsCheckbox.setChecked(!usesChocks);

            // The selected row's label gets the highlight colour and the other row's label turns
            // black.
            if (adjustmentMethod == AdjustmentMethod.SHIMS) {
                mShimsText.setTextColor(getResources().getColor(R.color.skf_blue));
                mChocksText.setTextColor(getResources().getColor(R.color.black));
            } else if (adjustmentMethod == AdjustmentMethod.CHOCKS) {
                mShimsText.setTextColor(getResources().getColor(R.color.black));
                mChocksText.setTextColor(getResources().getColor(R.color.skf_blue));
            }
            // Recorded only after the views change, which is what makes a repeated call with the
            // same method do nothing.
            currentMethod = adjustmentMethod;
        }
    }
}
