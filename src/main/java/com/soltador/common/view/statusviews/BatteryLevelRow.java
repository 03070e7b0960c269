/*
 * Shows the battery level and charging status of two units, S and M, in a tappable row. setUnitS
 * and setUnitM work out the level and charging flag from the unit type, the service state held in
 * mSensorState and, for BLE units, the unit's own connection state; each then redraws one side.
 * setSensorState redraws both sides. A level of -1 marks the value as unknown. The text views
 * exist only after onViewCreated, so no setter may redraw before then.
 */
package com.soltador.common.view.statusviews;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.Demo;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.SensorState;

public class BatteryLevelRow extends FontHandlingFragment {

    public final static String TAG = BatteryLevelRow.class.getSimpleName();

    private TextView mBatteryViewS;
    private TextView mBatteryViewM;
    private OnBatteryLevelRowChangedListener mOnBatteryLevelRowChangedListener;

    private SensorState mSensorState;
    /**
     * Percent shown through BatteryLevelKey, or -1 when no reading applies. Every place that sets
     * -1 also sets the matching charging flag to false.
     */
    private int mBatteryLevelS;
    private int mBatteryLevelM;
    private boolean mChargingS;
    private boolean mChargingM;

    public interface OnBatteryLevelRowChangedListener {
        void onRowClicked(BatteryLevelRow batteryLevelRow);
    }

    public void setListener(OnBatteryLevelRowChangedListener listener) {
        mOnBatteryLevelRowChangedListener = listener;
    }

    public static BatteryLevelRow newInstance() {
        Bundle args = new Bundle();
        BatteryLevelRow fragment = new BatteryLevelRow();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.battery_level_row, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnBatteryLevelRowChangedListener != null) {
                    mOnBatteryLevelRowChangedListener.onRowClicked(BatteryLevelRow.this);
                }
            }
        });
        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);
        mBatteryViewS = (TextView) setFont(view.findViewById(R.id.battery_level_unit_s), FontHelper.FontStyle.LIGHT);
        mBatteryViewM = (TextView) setFont(view.findViewById(R.id.battery_level_unit_m), FontHelper.FontStyle.LIGHT);
    }

    /**
     * Draws side S. A level of -1 gives the KeyNotSet text. Any other value is formatted into
     * BatteryLevelKey, with the charging icon at the right end when mChargingS is set.
     */
    private void updateS() {
        // The charging icon is cleared when no level is known.
        if (mBatteryLevelS == -1) {
            mBatteryViewS.setText(getString(R.string.KeyNotSet));
            mBatteryViewS.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    null, null);
        } else {
            mBatteryViewS.setText(getString(R.string.BatteryLevelKey, Integer.toString(mBatteryLevelS)));
            if (mChargingS) {
                Drawable mDrawableWarningSign = getActivity().getResources().getDrawable(R.drawable.ic_charging);
                mBatteryViewS.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        mDrawableWarningSign, null);
            } else {
                mBatteryViewS.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        null, null);
            }
        }
    }

    /**
     * Same rules as updateS, applied to the M side fields and view.
     */
    private void updateM() {
        if (mBatteryLevelM == -1) {
            mBatteryViewM.setText(getString(R.string.KeyNotSet));
            mBatteryViewM.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    null, null);
        } else {
            mBatteryViewM.setText(getString(R.string.BatteryLevelKey, Integer.toString(mBatteryLevelM)));
            if (mChargingM) {
                Drawable mDrawableWarningSign = getActivity().getResources().getDrawable(R.drawable.ic_charging);
                mBatteryViewM.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        mDrawableWarningSign, null);
            } else {
                mBatteryViewM.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        null, null);
            }
        }
    }

    /**
     * Redraws only when the state actually changes. The stored levels are not re-read from any
     * unit here, so they stay as the last setUnitS or setUnitM left them.
     */
    public void setSensorState(SensorState sensorState) {
        if (sensorState != mSensorState) {
            mSensorState = sensorState;
            updateS();
            updateM();
        }
    }

    public void setUnitS(MeasuringUnit measuringUnit) {
        // Demo units follow only the service state: a reading is taken in CONNECTED, and every
        // other listed state clears it. mSensorState must already be set, because switching on a
        // null enum throws.
        if (measuringUnit instanceof Demo) {
            switch (mSensorState) {
                case IDLE:
                case DISCONNECTING:
                    mBatteryLevelS = -1;
                    mChargingS = false;
                    break;
                case CONNECTED:
                    mBatteryLevelS = measuringUnit.getBatteryLevel();
                    mChargingS = measuringUnit.isCharging();
                    break;
                case SCANNING:
                case CONNECTING:
                    mBatteryLevelS = -1;
                    mChargingS = false;
                    break;
            }
        } else {
            // A null unit leaves the previous level and charging flag unchanged, but the S side is
            // still redrawn below.
            if (measuringUnit != null) {
                // Every non-Demo unit is expected to be a BleMeasuringUnit, and any other type
                // fails this cast.
                BleMeasuringUnit bleUnit = (BleMeasuringUnit) measuringUnit;
                // Either source reporting connected is enough to read the unit. For example, a BLE
                // unit that is already CONNECTED while the service is still CONNECTING gets its
                // level shown.
                if (mSensorState == SensorState.CONNECTED || bleUnit.getState() == BleMeasuringUnit.State.CONNECTED) {
                    mBatteryLevelS = measuringUnit.getBatteryLevel();
                    mChargingS = measuringUnit.isCharging();
                } else if (bleUnit.getState() == BleMeasuringUnit.State.CONNECTING) {
                    mBatteryLevelS = -1;
                    mChargingS = false;
                } else {
                    mBatteryLevelS = -1;
                    mChargingS = false;
                }
            }
        }
        updateS();
    }

    /**
     * Mirror of setUnitS for the M side, with the same Demo, BLE and null handling, ending in
     * updateM.
     */
    public void setUnitM(MeasuringUnit measuringUnit) {
        if (measuringUnit instanceof Demo) {
            switch (mSensorState) {
                case IDLE:
                case DISCONNECTING:
                    mBatteryLevelM = -1;
                    mChargingM = false;
                    break;
                case CONNECTED:
                    mBatteryLevelM = measuringUnit.getBatteryLevel();
                    mChargingM = measuringUnit.isCharging();
                    break;
                case SCANNING:
                case CONNECTING:
                    mBatteryLevelM = -1;
                    mChargingM = false;
                    break;
            }
        } else {
            if (measuringUnit != null) {
                BleMeasuringUnit bleUnit = (BleMeasuringUnit) measuringUnit;
                if (mSensorState == SensorState.CONNECTED || bleUnit.getState() == BleMeasuringUnit.State.CONNECTED) {
                    mBatteryLevelM = measuringUnit.getBatteryLevel();
                    mChargingM = measuringUnit.isCharging();
                } else if (bleUnit.getState() == BleMeasuringUnit.State.CONNECTING) {
                    mBatteryLevelM = -1;
                    mChargingM = false;
                } else {
                    mBatteryLevelM = -1;
                    mChargingM = false;
                }
            }
        }
        updateM();
    }
}
