/*
 * Shows a card with one on/off row that decides whether sensor values are shown. The mSensorValues
 * flag holds the state: a tap on the row flips it and reports the new value, while
 * showSensorValues sets it from outside without reporting. Both paths keep the switch and the
 * label colour (blue when on, black when off) matching the flag.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;

public class SensorValuesCard extends FontHandlingFragment {

    public static final String TAG = "SensorValuesCard";

    /**
     * Starts false until a row tap or showSensorValues changes it.
     */
    private boolean mSensorValues;

    private TextView mSensorValuesText;
    private Switch mSensorValuesSwitch;

    private SensorValuesCard.OnSensorValuesCardCardChangedListener mOnSensorValuesCardCardChangedListener;

    public void setListener(SensorValuesCard.OnSensorValuesCardCardChangedListener listener) {
        mOnSensorValuesCardCardChangedListener = listener;
    }

    public static SensorValuesCard newInstance() {
        Bundle args = new Bundle();

        SensorValuesCard fragment = new SensorValuesCard();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sensor_values_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);
        mSensorValuesText = (TextView) setFont(view.findViewById(R.id.sensor_values_text),
                FontHelper.FontStyle.BOLD);

        mSensorValuesSwitch = (Switch)view.findViewById(R.id.sensor_values_switch);

        // The whole row is the click target. The switch is only ever set from code here and gets
        // no listener of its own.
        view.findViewById(R.id.sensor_values_row).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                toggleSensorValues();
            }
        });
    }

    /**
     * The flag flips first, then the colour and the switch follow it, and only then is the
     * listener told. For example, a tap while off turns the label blue, checks the switch and
     * reports true.
     */
    private void toggleSensorValues() {
        mSensorValues = !mSensorValues;

        if (mSensorValues) {
            mSensorValuesText.setTextColor(getResources().getColor(R.color.skf_blue));
        } else {
            mSensorValuesText.setTextColor(getResources().getColor(R.color.black));
        }

        mSensorValuesSwitch.setChecked(mSensorValues);

        if (mOnSensorValuesCardCardChangedListener != null) {
            mOnSensorValuesCardCardChangedListener.onChangedShowSensorValues(mSensorValues);
        }
    }

    /**
     * Does nothing when the value already matches, so repeated calls leave the views alone. It
     * never notifies the listener, and it needs the views bound in onViewCreated.
     */
    public void showSensorValues(boolean hasSensor) {
        if (hasSensor != mSensorValues) {
            mSensorValues = hasSensor;

            if (hasSensor) {
                mSensorValuesText.setTextColor(getResources().getColor(R.color.skf_blue));
            } else {
                mSensorValuesText.setTextColor(getResources().getColor(R.color.black));
            }

            mSensorValuesSwitch.setChecked(hasSensor);
        }
    }

    public interface OnSensorValuesCardCardChangedListener {
        void onChangedShowSensorValues(boolean show);
        void onCardClicked(SensorValuesCard card);
    }
}
