/*
 * Shows whether two units, S and M, are connected, as Yes or No text with a stop sign beside No,
 * in a tappable row. setConnectionS and setConnectionM work out each flag from the unit type, the
 * service state in mSensorState and, for BLE units, the unit's own state, then redraw that side.
 * setSensorState redraws both sides with the stored flags. The views are found in onViewCreated,
 * so redraws must wait until then.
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

public class ConnectionRow extends FontHandlingFragment {

    public final static String TAG = ConnectionRow.class.getSimpleName();

    private TextView mConnectedViewS;
    private TextView mConnectedViewM;
    private OnConnectionRowChangedListener mOnConnectionRowChangedListener;
    private SensorState mSensorState;
    /**
     * Both flags start false, so the row shows No until a setter decides otherwise.
     */
    private boolean mConnectedS;
    private boolean mConnectedM;

    public interface OnConnectionRowChangedListener {
        void onRowClicked(ConnectionRow connectionRow);
    }

    public void setListener(OnConnectionRowChangedListener listener) {
        mOnConnectionRowChangedListener = listener;
    }

    public static ConnectionRow newInstance() {
        Bundle args = new Bundle();
        ConnectionRow fragment = new ConnectionRow();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.connection_row, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnConnectionRowChangedListener != null) {
                    mOnConnectionRowChangedListener.onRowClicked(ConnectionRow.this);
                }
            }
        });
        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);
        mConnectedViewS = (TextView) setFont(view.findViewById(R.id.connected_unit_s), FontHelper.FontStyle.LIGHT);
        mConnectedViewM = (TextView) setFont(view.findViewById(R.id.connected_unit_m), FontHelper.FontStyle.LIGHT);
    }

    /**
     * Picks YesKey or NoKey, and adds the stop sign at the right end only when the S unit is not
     * connected.
     */
    private void updateS() {
        mConnectedViewS.setText(getString(mConnectedS ? R.string.YesKey : R.string.NoKey));
        if (!mConnectedS) {
            Drawable mDrawableWarningSign = getActivity().getResources().getDrawable(R.drawable.stopsign_mini);
            mConnectedViewS.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    mDrawableWarningSign, null);
        } else {
            mConnectedViewS.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    null, null);
        }
    }

    /**
     * Same as updateS, for the M flag and view.
     */
    private void updateM() {
        mConnectedViewM.setText(getString(mConnectedM ? R.string.YesKey : R.string.NoKey));
        if (!mConnectedM) {
            Drawable mDrawableWarningSign = getActivity().getResources().getDrawable(R.drawable.stopsign_mini);
            mConnectedViewM.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    mDrawableWarningSign, null);
        } else {
            mConnectedViewM.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    null, null);
        }
    }

    /**
     * Does not recompute the flags from any unit. It only redraws them when the state object
     * differs from the stored one.
     */
    public void setSensorState(SensorState sensorState) {
        if (sensorState != mSensorState) {
            mSensorState = sensorState;
            updateS();
            updateM();
        }
    }

    public void setConnectionS(MeasuringUnit measuringUnit) {
        // Demo units count as connected only when the service state is CONNECTED. mSensorState
        // must have been set first, because a null value in the switch throws.
        if (measuringUnit instanceof Demo) {
            switch (mSensorState) {
                case IDLE:
                case DISCONNECTING:
                    mConnectedS = false;
                    break;
                case CONNECTED:
                    mConnectedS = true;
                    break;
                case SCANNING:
                case CONNECTING:
                    mConnectedS = false;
                    break;
            }
        } else {
            // With a null unit the flag keeps its old value, but the side is still redrawn.
            if (measuringUnit != null) {
                BleMeasuringUnit bleUnit = (BleMeasuringUnit) measuringUnit;
                // Service CONNECTED or BLE CONNECTED is enough: for example, service SCANNING with
                // the BLE unit CONNECTED still yields true. Non-Demo units are cast to
                // BleMeasuringUnit.
                if (mSensorState == SensorState.CONNECTED || bleUnit.getState() == BleMeasuringUnit.State.CONNECTED) {
                    mConnectedS = true;
                } else if (bleUnit.getState() == BleMeasuringUnit.State.CONNECTING) {
                    mConnectedS = false;
                } else {
                    mConnectedS = false;
                }
            }
        }
        updateS();
    }

    /**
     * Mirror of setConnectionS for the M side, finishing with updateM.
     */
    public void setConnectionM(MeasuringUnit measuringUnit) {
        if (measuringUnit instanceof Demo) {
            switch (mSensorState) {
                case IDLE:
                case DISCONNECTING:
                    mConnectedM = false;
                    break;
                case CONNECTED:
                    mConnectedM = true;
                    break;
                case SCANNING:
                case CONNECTING:
                    mConnectedM = false;
                    break;
            }
        } else {
            if (measuringUnit != null) {
                BleMeasuringUnit bleUnit = (BleMeasuringUnit) measuringUnit;
                if (mSensorState == SensorState.CONNECTED || bleUnit.getState() == BleMeasuringUnit.State.CONNECTED) {
                    mConnectedM = true;
                } else if (bleUnit.getState() == BleMeasuringUnit.State.CONNECTING) {
                    mConnectedM = false;
                } else {
                    mConnectedM = false;
                }
            }
        }
        updateM();
    }
}
