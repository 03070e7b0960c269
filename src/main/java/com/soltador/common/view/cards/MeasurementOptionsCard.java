/*
 * Fragment card showing two measurement options, automatic measurement and fixed positions, each
 * as a label plus a switch inside a tappable row. A row tap flips the stored boolean through a
 * private update method, which recolors the label, sets the switch, disables and greys the other
 * option, and reports the new value to the listener. The public use methods apply the same visual
 * state from outside but never call the listener. While either flag is true, requests to change
 * the other are ignored, so both are never true at once. The fixed-position row is only wired when
 * a boolean resource enables it; otherwise it is hidden.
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

public class MeasurementOptionsCard extends FontHandlingFragment {

    public static final String TAG = MeasurementOptionsCard.class.getSimpleName();
    
    /**
     * Source of truth for the automatic option; a row tap toggles from this value, not from the
     * switch's checked state.
     */
    private boolean mAutomaticMeasurement;
    /**
     * Fixed-position option; while it is true, every change to mAutomaticMeasurement is ignored,
     * and the reverse holds as well.
     */
    private boolean mFixedPositions;
    private Switch mAutomaticMeasurementSwitch;
    /**
     * These fixed-position views are bound in onViewCreated only when the uses_fixed_positions
     * resource is true, so code touching them must run after view creation and under that flag.
     */
    private Switch mFixedPositionsSwitch;
    private TextView mAutomaticMeasurementText;
    private TextView mFixedPositionsText;
    /**
     * Optional; each notification is skipped while it is null.
     */
    private OnMeasurementOptionsCardChangedListener mOnMeasurementOptionsCardChangedListener;

    /**
     * Interface for clicks on this card and changes of the measurement options.
     */
    public interface OnMeasurementOptionsCardChangedListener {

        /**
         * @param measurementOptionsCard the clicked card
         */
        public void onCardClicked( final MeasurementOptionsCard measurementOptionsCard );

        /**
         * @param newValue new value of the <b>fixed positions</b> switch
         */
        public void onFixedPositionsChanged( final boolean newValue );

        /**
         * @param newValue new value of the <b>automatic measurement</b> switch
         */
        public void onAutomaticMeasurementChanged( final boolean newValue );
    }

    /**
     * Replaces any previous listener; passing null stops notifications.
     */
    public void setListener( final OnMeasurementOptionsCardChangedListener listener ) {
        mOnMeasurementOptionsCardChangedListener = listener;
    }
    
    /**
     * Creates the card with an empty argument bundle; nothing in this card reads arguments back.
     */
    public static MeasurementOptionsCard newInstance() {
        final Bundle result = new Bundle();
        
        final MeasurementOptionsCard fragment = new MeasurementOptionsCard();
        fragment.setArguments(result);
        return fragment;
    }
    
    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState ) {
        return inflater.inflate(R.layout.measurement_options_card, container, false);
    }

    @Override
    public void onViewCreated( final View view, final Bundle savedInstanceState ) {
        super.onViewCreated(view, savedInstanceState);
        
        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);

        mAutomaticMeasurementText = (TextView) setFont(view.findViewById(R.id.automatic_measure_text), FontHelper.FontStyle.BOLD);
        mAutomaticMeasurementSwitch = (Switch) view.findViewById(R.id.automatic_measure_switch);
        // The whole row is the touch target and toggles the stored value, e.g. with
        // mFixedPositions true a tap calls updateAutomaticMeasurement(true), which is dropped, so
        // the switch stays off.
        view.findViewById(R.id.automatic_measure_row).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                updateAutomaticMeasurement(!mAutomaticMeasurement);
            }
        });
        
        // The resource flag decides whether the fixed-position option exists at all; the
        // automatic-measurement updates check it again before touching the fixed-position views.
        if ( getResources().getBoolean(R.bool.uses_fixed_positions ) ) {
            mFixedPositionsText = (TextView) setFont(view.findViewById(R.id.fixed_position_text), FontHelper.FontStyle.BOLD);
            mFixedPositionsSwitch = (Switch) view.findViewById(R.id.fixed_position_switch);
            view.findViewById(R.id.fixed_position_row).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    updateFixedPositions(!mFixedPositions);
                }
            });            
        } else {
            
            // Hide Fixed position row
            view.findViewById(R.id.fixed_position_row).setVisibility(View.GONE);
        }
    }
    
    /**
     * Changes the automatic measurement switch and notifies the listener.
     * Does nothing while fixed positions are active.
     * @param automaticMeasurement new value of the automatic measurement switch
     */
    private void updateAutomaticMeasurement( final boolean automaticMeasurement ) {
        // Guard keeps the two options exclusive: while fixed positions are on, the call leaves
        // state, views and listener untouched.
        if ( !mFixedPositions ) {
            mAutomaticMeasurement = automaticMeasurement;
            if ( automaticMeasurement ) {
                // The active option gets the highlight color, and the inactive one goes back to
                // black.
                mAutomaticMeasurementText.setTextColor(getResources().getColor(R.color.skf_blue));
            } else {
                mAutomaticMeasurementText.setTextColor(getResources().getColor(R.color.black));
            }
            mAutomaticMeasurementSwitch.setChecked(automaticMeasurement);

            // fixed positions are disabled while automatic measurement is on
            if ( getResources().getBoolean(R.bool.uses_fixed_positions) ) {
                // Disabling the text and switch keeps the fixed-position row from looking usable;
                // a tap on that row is still rejected by the guard in updateFixedPositions.
                mFixedPositionsText.setEnabled(!mAutomaticMeasurement);
                mFixedPositionsText.setTextColor(automaticMeasurement ? getResources().getColor(R.color.light_grey) : getResources().getColor(R.color.black));
                mFixedPositionsSwitch.setEnabled(!mAutomaticMeasurement);
            }

            // Reports the new value only after the views reflect it; skipped when no listener is
            // set.
            if ( mOnMeasurementOptionsCardChangedListener != null ) {
                mOnMeasurementOptionsCardChangedListener.onAutomaticMeasurementChanged(automaticMeasurement);
            }
        }
    }
    
    /**
     * Changes the fixed positions switch and notifies the listener.
     * Does nothing while automatic measurement is active.
     * @param fixedPositions new value of the fixed positions switch
     */
    private void updateFixedPositions( final boolean fixedPositions ) {
        // Mirror of the automatic guard: while automatic measurement is on, fixed positions cannot
        // change.
        if ( !mAutomaticMeasurement ) {
            mFixedPositions = fixedPositions;
            if ( fixedPositions ) {
                mFixedPositionsText.setTextColor(getResources().getColor(R.color.skf_blue));
            } else {
                mFixedPositionsText.setTextColor(getResources().getColor(R.color.black));
            }
            mFixedPositionsSwitch.setChecked(fixedPositions);
            // No resource check is needed here, because the automatic-measurement views are bound
            // in every configuration.
            mAutomaticMeasurementText.setEnabled(!mFixedPositions);
            mAutomaticMeasurementText.setTextColor(mFixedPositions ? getResources().getColor(R.color.light_grey) : getResources().getColor(R.color.black));
            mAutomaticMeasurementSwitch.setEnabled(!mFixedPositions);
            
            if ( mOnMeasurementOptionsCardChangedListener != null ) {
                mOnMeasurementOptionsCardChangedListener.onFixedPositionsChanged(mFixedPositions);
            }
        }
    }
    

    /**
     * Sets the {@link #mAutomaticMeasurement}
     * @param useAutomaticMeasurement 
     */
    public void useAutomaticMeasurement( final boolean useAutomaticMeasurement ) {
        // Applies the same visual updates as a row tap, but skips an unchanged value and never
        // calls the listener. Ignored while fixed positions are on, e.g.
        // useAutomaticMeasurement(true) with mFixedPositions true changes nothing.
        if ( !mFixedPositions && useAutomaticMeasurement != mAutomaticMeasurement ) {
            mAutomaticMeasurement = useAutomaticMeasurement;
            if ( useAutomaticMeasurement ) {
                mAutomaticMeasurementText.setTextColor(getResources().getColor(R.color.skf_blue));
            } else {
                mAutomaticMeasurementText.setTextColor(getResources().getColor(R.color.black));
            }
            mAutomaticMeasurementSwitch.setChecked(useAutomaticMeasurement);

            // fixed positions are disabled while automatic measurement is on
            if ( getResources().getBoolean(R.bool.uses_fixed_positions) ) {
                mFixedPositionsText.setEnabled(!mAutomaticMeasurement);
                mFixedPositionsText.setTextColor(useAutomaticMeasurement ? getResources().getColor(R.color.light_grey) : getResources().getColor(R.color.black));
                mFixedPositionsSwitch.setEnabled(!mAutomaticMeasurement);
            }
        }
    }
    
    /**
     * Sets the {@link #mFixedPositions}
     * @param useFixedPositions 
     */
    public void useFixedPositions( final boolean useFixedPositions ) {
        // Same contract for fixed positions: no listener call, and nothing happens for an
        // unchanged value or while automatic measurement is on. It touches the fixed-position
        // views without checking the resource flag, so those views must be bound.
        if ( !mAutomaticMeasurement && useFixedPositions != mFixedPositions ) {
            mFixedPositions = useFixedPositions;

            if ( useFixedPositions ) {
                mFixedPositionsText.setTextColor(getResources().getColor(R.color.skf_blue));
            } else {
                mFixedPositionsText.setTextColor(getResources().getColor(R.color.black));
            }
            mFixedPositionsSwitch.setChecked(useFixedPositions);
            mAutomaticMeasurementText.setEnabled(!mFixedPositions);
            mAutomaticMeasurementText.setTextColor(mFixedPositions ? getResources().getColor(R.color.light_grey) : getResources().getColor(R.color.black));
            mAutomaticMeasurementSwitch.setEnabled(!mFixedPositions);
        }
    }
}
