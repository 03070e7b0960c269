/*
 * Shows whether target values are on, as On/Off text with a chevron, and passes card taps to a
 * listener. setUsersTargetValues writes the flag to the default shared preferences under
 * TARGET_VALUES_IS_ON, updates the text and colour, and stores the boolean as the selector's tag.
 * usesTargetValues reads that tag back, so setUsersTargetValues must run on the current view
 * first.
 */
package com.soltador.common.view.cards;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.utilities.Log;

public class TargetValuesCard extends FontHandlingFragment {

    public static final String   TAG                 = "TargetValuesCard";
    private static final String  ARG_COUPLINGS       = "ARG_COUPLINGS";
    /**
     * Public so that other code can read the same preference key.
     */
    public static final String   TARGET_VALUES_IS_ON = "is_target_values_ON";

    private OnTargetValuesCardChangedListener mOnTargetValuesCardChangedListener;

    private AppCompatTextView mSelector;

    public interface OnTargetValuesCardChangedListener {

        public void onCardClicked(TargetValuesCard tagetValuesCard);

        void onNew_Target_Horizontal_Offset(double newVal);
    }

    public TargetValuesCard() { }

    public void setListener(OnTargetValuesCardChangedListener onVibrationCardChangedListener) {
        this.mOnTargetValuesCardChangedListener = onVibrationCardChangedListener;
    }

    public static TargetValuesCard newInstance(int couplings) {
        Bundle args = new Bundle();
        args.putInt(ARG_COUPLINGS, couplings);

        TargetValuesCard fragment = new TargetValuesCard();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.target_values_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnTargetValuesCardChangedListener != null) {
                    mOnTargetValuesCardChangedListener.onCardClicked(TargetValuesCard.this);
                }
            }
        });

        setFont(view.findViewById(R.id.target_values_title), FontHelper.FontStyle.BOLD);
        mSelector = (AppCompatTextView) setFont(view.findViewById(R.id.target_values_select), FontHelper.FontStyle.BOLD);

        // AppCompatResources can load vector drawables on every supported API level.
        Drawable overflow = AppCompatResources.getDrawable(getContext(), R.drawable.ic_chevron_right_lightgrey_24px);

        // From API 17 on, the chevron is placed at the end side, which is the right in
        // left-to-right layouts and the left in right-to-left layouts. Older versions build the
        // icon with VectorDrawableCompat and always put it on the right.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mSelector.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, overflow, null);
        } else {
            VectorDrawableCompat icon = VectorDrawableCompat.create(getContext().getResources(), R.drawable.ic_chevron_right_lightgrey_24px, null);
            mSelector.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
        }
    }

    public void setUsersTargetValues(boolean usesTargetValues) {



        Log.d("MachineCoupling","@setUsersTargetValues " +usesTargetValues);

        // The preference write uses apply(), which saves to disk asynchronously; this needs an
        // attached context.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (usesTargetValues) {
            settings.edit().putBoolean(TARGET_VALUES_IS_ON, true).apply();

            mSelector.setText(getResources().getText(R.string.OnKey));
            mSelector.setTextColor(getResources().getColor(R.color.skf_blue));
            // The tag stores a boxed Boolean, which is the only state usesTargetValues reads.
            mSelector.setTag(usesTargetValues);
        } else {
            settings.edit().putBoolean(TARGET_VALUES_IS_ON, false).apply();

            mSelector.setText(getResources().getText(R.string.OffKey));
            mSelector.setTextColor(getResources().getColor(R.color.black));
            mSelector.setTag(usesTargetValues);
        }
    }

    public boolean usesTargetValues() {
        // The cast unboxes the tag, so if setUsersTargetValues has never run, the null tag throws
        // a NullPointerException.
        return ((boolean) mSelector.getTag());
    }
}
