/*
 * Shows the machine train setup card with a title, a row for the number of machine elements and a
 * row for names, each value ending in a chevron. Taps on the two rows reach the listener as
 * onElementsRowClicked and onNamesRowClicked. setMachineElements updates the element count text.
 * setMeasurementStarted locks or unlocks the elements row and leaves the names row active. Both
 * setters touch views found in onViewCreated, so they must run after the view exists.
 */
package com.soltador.train.views.cards;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.view.cards.VerticalAdjustmentCard;
import com.soltador.train.R;
import com.soltador.utilities.Log;

public class MachineTrainSetupCard extends FontHandlingFragment
{
    public static final String TAG = MachineTrainSetupCard.class.getSimpleName();

    private static final int DRAWABLE_END = 2;
    private static final String DONE_BUTTON_CLICKED = "isDoneButtonClicked";
    /**
     * Starts false, so calling setMeasurementStarted(false) before any true call changes nothing
     * and keeps the click listener set in onViewCreated.
     */
    private boolean mMeasurementStarted =false;

    public interface OnMachineTrainSetupCardChangedListener
    {
        void onCardClicked(VerticalAdjustmentCard card);
        void onElementsRowClicked();
        void onNamesRowClicked();
    }

    /**
     * Set only through setListener. When it is null, every row tap is dropped.
     */
    private OnMachineTrainSetupCardChangedListener mOnMachineTrainSetupCardChangedListener;

    private TextView mElementsText;
    private AppCompatTextView mElementsValue;
    /**
     * Starts at 0, so setMachineElements(0) as the first call leaves the text as the layout
     * defines it.
     */
    private int mMachineElements = 0;
    private View mElementsRow;

    public void setListener(OnMachineTrainSetupCardChangedListener listener)
    {
        mOnMachineTrainSetupCardChangedListener = listener;
    }

    public static MachineTrainSetupCard newInstance()
    {
        return new MachineTrainSetupCard();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.machine_train_setup_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        View title = view.findViewById(R.id.title);

        setFont(title, FontHelper.FontStyle.BOLD);

        mElementsText = (TextView) view.findViewById(R.id.elements_text);

        setFont(mElementsText, FontHelper.FontStyle.BOLD);

        mElementsValue = (AppCompatTextView) view.findViewById(R.id.elements_value);

        setFont(mElementsValue, FontHelper.FontStyle.BOLD);

        // The chevron goes in the end slot of the relative compound drawables, which sits on the
        // left in right-to-left layouts. Below API 17, the vector is built with
        // VectorDrawableCompat instead of the AppCompatResources drawable.
        Drawable mElementsChevron = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_chevron_right_lightgrey_24px);
        if (Build.VERSION.SDK_INT >= 17) {
            mElementsValue.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, mElementsChevron, null);
        } else {
            VectorDrawableCompat vectorSmSign = VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ic_chevron_right_lightgrey_24px, null);
            mElementsValue.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, vectorSmSign, null);
        }

        // Kept in a field because setMeasurementStarted later removes and restores its click
        // listener.
        mElementsRow = view.findViewById(R.id.elements_row);
        mElementsRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mOnMachineTrainSetupCardChangedListener != null)
                {
                    mOnMachineTrainSetupCardChangedListener.onElementsRowClicked();
                }
            }
        });

        View namesText = view.findViewById(R.id.names_text);

        setFont(namesText, FontHelper.FontStyle.BOLD);

        AppCompatTextView namesValue = (AppCompatTextView) view.findViewById(R.id.names_value);

        setFont(namesValue, FontHelper.FontStyle.BOLD);

        Drawable mNamesChevron = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_chevron_right_lightgrey_24px);
        if (Build.VERSION.SDK_INT >= 17) {
            namesValue.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, mNamesChevron, null);
        } else {
            VectorDrawableCompat vectorNmSign = VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ic_chevron_right_lightgrey_24px, null);
            namesValue.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, vectorNmSign, null);
        }

        View namesRow = view.findViewById(R.id.names_row);

        namesRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mOnMachineTrainSetupCardChangedListener != null)
                {
                    mOnMachineTrainSetupCardChangedListener.onNamesRowClicked();
                }
            }
        });
    }

    /**
     * Fills the MachineInfoElementsKey format string with the count. An unchanged count skips the
     * text update.
     */
    public void setMachineElements(int elements)
    {
        Log.d(TAG, "setMachineElements(" + elements + ")");

        if (elements != mMachineElements)
        {
            mMachineElements = elements;
            mElementsValue.setText(getString(R.string.MachineInfoElementsKey, Integer.toString(elements)));
        }
    }

    public void setMeasurementStarted(boolean measurementStarted)
    {
        Log.d(TAG, "setMeasurementStarted(" + measurementStarted + ")");

        // Acts only on a real change of state. While a measurement runs, the elements row loses
        // its click listener and both texts turn light grey, so taps there no longer reach the
        // listener. Stopping restores black text and a listener that again calls
        // onElementsRowClicked.
        if (mMeasurementStarted != measurementStarted)
        {
            mMeasurementStarted = measurementStarted;
            if (measurementStarted)
            {
                mElementsRow.setOnClickListener(null);
                mElementsText.setTextColor(ContextCompat.getColor(getActivity(), R.color.light_grey));
                mElementsValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.light_grey));
            }
            else
            {
                mElementsText.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                mElementsValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                mElementsRow.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (mOnMachineTrainSetupCardChangedListener != null)
                        {
                            mOnMachineTrainSetupCardChangedListener.onElementsRowClicked();
                        }
                    }
                });
            }
        }
    }
}
