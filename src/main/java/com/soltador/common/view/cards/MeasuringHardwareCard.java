/*
 * Fragment card that shows the selected measuring hardware as one summary line built from a model
 * name and two unit serials, S and M. Each public setter stores its value only when it differs,
 * then rebuilds the whole line through generateSerialText; setNoHardwareSelected clears all three.
 * Taps on the card and on the select-hardware row are forwarded to an optional listener. All
 * setters write to the summary view, so they may only be called after onViewCreated has bound it.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;

public class MeasuringHardwareCard extends FontHandlingFragment {

    public static final String TAG = MeasuringHardwareCard.class.getSimpleName();
    
    /**
     * Single text view that holds the combined model and serial summary.
     */
    private TextView mSerialUnitText;
    private TextView mSelectHardwareText;
    private OnMeasuringHardwareCardChangedListener mOnMeasuringHardwareCardChangedListener;
    
    /**
     * Any of these three may be null or empty; null for all three is what marks no hardware as
     * selected.
     */
    private String mSerialUnitM;
    private String mSerialUnitS;
    private String mModel;

    /**
     * Interface for clicks on this card.
     */
    public interface OnMeasuringHardwareCardChangedListener {

    	/**
    	 * Triggers when the whole card is clicked.
    	 * @param measuringHardwareCard
    	 */
        public void onCardClicked( MeasuringHardwareCard measuringHardwareCard );
        
        /**
         * Triggers when the select hardware link is clicked.
         */
        public void onSelectHardware();
    }
    
    public void setListener( final OnMeasuringHardwareCardChangedListener listener ) {
        mOnMeasuringHardwareCardChangedListener = listener;
    }
    
    public static MeasuringHardwareCard newInstance() {
        final Bundle result = new Bundle();
        
        final MeasuringHardwareCard fragment = new MeasuringHardwareCard();
        fragment.setArguments(result);
        return fragment;
    }
    
    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState ) {
        return inflater.inflate(R.layout.measuring_hardware_card, container, false);
    }

    @Override
    public void onViewCreated( final View view, final Bundle savedInstanceState ) {
        super.onViewCreated(view, savedInstanceState);

        // A tap anywhere on the card reports the card itself; the select-hardware row has its own
        // handler below.
        view.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick( View v ) {
                if ( mOnMeasuringHardwareCardChangedListener != null ) {
                    mOnMeasuringHardwareCardChangedListener.onCardClicked(MeasuringHardwareCard.this);
                }
            }
        });
        
        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);
        
        mSerialUnitText = (TextView) setFont(view.findViewById(R.id.serial_number_text), FontHelper.FontStyle.BOLD);
        
        setFont(view.findViewById(R.id.select_hardware_text), FontHelper.FontStyle.BOLD);
        view.findViewById(R.id.select_hardware_row).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if ( mOnMeasuringHardwareCardChangedListener != null ) {
                   mOnMeasuringHardwareCardChangedListener.onSelectHardware();
                }
            }
        });
    }
    
    /**
     * Changes the serial text for the S unit.
     * 
     * @param newSerial
     */
    public void setSerialS( final String newSerial ) {
    	// TextUtils.equals treats two nulls as equal, so passing the same value again, null
    	// included, skips the redraw.
    	if ( !TextUtils.equals(newSerial, mSerialUnitS) ) {
	    
    		mSerialUnitS = newSerial;
	        mSerialUnitText.setText(generateSerialText());
    	}
    }
    
    /**
     * Changes the serial text for the M unit.
     * 
     * @param newSerial
     */
    public void setSerialM( final String newSerial ) {
    	if ( !TextUtils.equals(newSerial, mSerialUnitM) ) {
	    
    		mSerialUnitM = newSerial;
	        mSerialUnitText.setText(generateSerialText());
    	}
    }
   
    /**
     * Changes the model text.
     * 
     * @param newModel
     */
    public void setModel( final String newModel ) {
        if ( !TextUtils.equals(newModel, mModel) ) {
    
            mModel = newModel;
            mSerialUnitText.setText(generateSerialText());
        }
    }

    /**
     * Clears all fields unconditionally, which makes generateSerialText choose the none-selected
     * string.
     */
    public void setNoHardwareSelected() {
    	mSerialUnitM = null;
    	mSerialUnitS = null;
        mModel = null;
    	mSerialUnitText.setText(generateSerialText());
    }
    
    /**
     * Builds "model S-serial, M-serial" with "-" for any missing part, e.g. model X1, S serial 12
     * and M null give "X1 12, -".
     */
    private String generateSerialText() {
        final StringBuilder result = new StringBuilder();
        // Only all-null selects the none string; empty strings count as present here but print as
        // "-", so three empty values give "- -, -".
        if ( mSerialUnitM == null && mSerialUnitS == null && mModel == null ) {
            result.append(getResources().getString(R.string.SettingsSelectedHardwareNoneKey));
        } else {
            if ( !TextUtils.isEmpty(mModel) ) {
                result.append(mModel);
            } else {
                result.append("-");
            }
            result.append(" ");
	        if ( !TextUtils.isEmpty(mSerialUnitS) ) {
	            result.append(mSerialUnitS);
	        } else {
	            result.append("-");
	        }
	        result.append(", ");
	        if ( !TextUtils.isEmpty(mSerialUnitM) ) {
	            result.append(mSerialUnitM);
	        } else {
	            result.append("-");
	        }
        }
        return result.toString();
    }
}
