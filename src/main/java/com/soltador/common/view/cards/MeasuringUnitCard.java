/*
 * Fragment card that shows the current display unit and lets the user pick metric, imperial or the
 * locale-based automatic setting. Tapping the unit row opens a single-choice dialog, first behind
 * a confirmation dialog when the application reports an ongoing measurement. A new choice is saved
 * through ValueFormatter, shown on the card via setUnit and reported to the listener; setUnit also
 * sends a broadcast. onCreate must run before the dialog, which reads the current unit from the
 * formatter obtained there.
 */
package com.soltador.common.view.cards;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;

import com.soltador.common.R;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;
import com.soltador.utilities.ValueFormatter.DisplayUnit;

public class MeasuringUnitCard extends FontHandlingFragment {
    private static final String TAG = MeasuringUnitCard.class.getSimpleName();

    /**
     * Unit label; bound in onViewCreated, so setUnit needs the view to exist.
     */
    private TextView mUnitText;
    private ValueFormatter mValueFormatter;
    /**
     * Unit last shown on the card; null until the first setUnit call, so that call always updates
     * the label.
     */
    private DisplayUnit mDisplayUnit;
    /**
     * Dialog labels, built on first use; their order must match the first three DisplayUnit
     * constants because a tapped index is used as an ordinal.
     */
    private String[] mUnitSelection;
    private OnMeasuringUnitCardChangedListener mListener;
    
    /**
     * Interface for clicks on this card.
     */
    public interface OnMeasuringUnitCardChangedListener {

        /**
         * @param unit the newly selected display unit
         */
        public void onMeasuringUnitChanged( DisplayUnit unit );
        
        /**
         * @param measuringUnitCard the clicked card
         */
        public void onCardClicked( final MeasuringUnitCard measuringUnitCard );
    }
    
    public static MeasuringUnitCard newInstance() {
        Log.v(TAG, "newInstance()");
        
        final MeasuringUnitCard fragment = new MeasuringUnitCard();
        fragment.setArguments(new Bundle());
        return fragment;
    }
    
    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate()");
        mValueFormatter = ValueFormatter.getInstance( getActivity() );
    }

    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState ) {
        Log.v(TAG, "onCreateView()");
        return inflater.inflate(R.layout.measuring_unit_card, container, false);
    }

    @Override
    public void onViewCreated( final View view, final Bundle savedInstanceState ) {
        super.onViewCreated(view, savedInstanceState);
        Log.v(TAG, "onViewCreated()");
        
        view.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick( View v ) {
                if ( mListener != null ) {
                    mListener.onCardClicked(MeasuringUnitCard.this);
                }
            }
        });
        
        setFont(view.findViewById(R.id.unit_title), FontHelper.FontStyle.BOLD);

        mUnitText = (TextView) setFont(view.findViewById(R.id.unit_text), FontHelper.FontStyle.BOLD);
        
        Drawable chevron = AppCompatResources.getDrawable(getContext(), R.drawable.ic_chevron_right_lightgrey_24px);
        int sdkVersion = Build.VERSION.SDK_INT;
        // Relative compound drawables need API 17, so on older devices the label shows no chevron.
        if (sdkVersion  >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mUnitText.setCompoundDrawablesRelativeWithIntrinsicBounds(chevron,null,null,null);
        }

        view.findViewById(R.id.unit_row).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                // With an ongoing measurement the user must confirm before the unit dialog
                // appears; otherwise it opens directly.
                if (((TksaApplication)getActivity().getApplication()).getOngoingMeasurement()!=null){
                    Log.d("Unit_Check","Select Unit");
                    open(getView());
                }
                else {
                    Log.d("Unit_Check","no choice for S elect Unit");
                    showUnitSelectionDialog();
                }
            }

        });
    }
    
    /**
     * Shows a dialog for unit selection. Available options: {@link #mUnitSelection}. A changed choice is stored,
     * shown on the card and reported to the listener.
     */
    protected void showUnitSelectionDialog() {
        Log.v(TAG, "showUnitSelectionDialog()");
        // Labels are cached, so the automatic entry keeps the locale default computed when the
        // dialog first opened.
        if ( mUnitSelection == null ) {
            mUnitSelection = new String[] { getSystemDefaultText(), getResources().getString(R.string.SettingsMetricKey), getResources().getString(R.string.SettingsImperialKey) };
        }
        // Ordinals above 2 are clamped to the last entry, e.g. ordinal 3 preselects index 2.
        final int checkedItem = mValueFormatter.getDisplayUnit().ordinal() <= 2 ? mValueFormatter.getDisplayUnit().ordinal() : 2;
        new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.SettingsUnitKey)).setSingleChoiceItems(mUnitSelection, checkedItem, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick( DialogInterface dialog, int whichButton ) {
                final DisplayUnit oldDisplayUnit = mValueFormatter.getDisplayUnit();
                // The tapped index maps straight to a DisplayUnit ordinal; IMPERIAL_MILS is then
                // replaced by the formatter's preferred imperial unit.
                DisplayUnit displayUnit = DisplayUnit.values()[whichButton];
                if ( displayUnit == DisplayUnit.IMPERIAL_MILS ) {
                    displayUnit = mValueFormatter.getDisplayUnitImperialPreferred();
                }
                
                // Choosing the current unit returns before dismiss, so the dialog stays open and
                // nothing is saved or reported.
                if ( displayUnit == oldDisplayUnit ) {
                    return;
                }
                
                // The choice is persisted first, then shown on the card, then reported to the
                // listener.
                ValueFormatter.setUnit( getActivity(), displayUnit );
                setUnit(displayUnit);
                if( mListener != null ) {
                    mListener.onMeasuringUnitChanged(displayUnit);
                }
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Confirmation dialog: yes opens the unit selection, no only shows a toast; the view argument
     * is not read.
     */
    public void open(View view){

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        alertDialog.setMessage("Adjustment is still in progress "+"\n Are you sure, You want to Change Unit?");
        alertDialog.setPositiveButton("yes",
                new DialogInterface.OnClickListener() {


                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showUnitSelectionDialog();
                    }
                });

        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(getActivity(), "Selection Canceled ", Toast.LENGTH_LONG).show();
            }
        });


        final AlertDialog alert = alertDialog.create();
        alert.show();

    }

    /**
     * @return the displayUnit
     */
    protected DisplayUnit getDisplayUnit() {
        // Returns the unit last passed to setUnit, which is null before any call and can differ
        // from the formatter's stored unit.
        return mDisplayUnit;
    }

    /**
     * Label for the automatic option with the locale default in brackets, e.g. the automatic text
     * followed by " (" plus the metric text plus ")" when metric is the locale default.
     */
    private String getSystemDefaultText() {
        final StringBuilder result = new StringBuilder(getString(R.string.AutomaticKey));
        if ( ValueFormatter.isMetricDefaultForThisLocale() ) {
            result.append(" (" + getString(R.string.SettingsMetricKey) + ")");
        } else {
            result.append(" (" + getString(R.string.SettingsImperialKey) + ")");
        }
        return result.toString();
    }

    /**
     * Changes the {@link #mDisplayUnit}, updates the unit string and broadcasts the unit change.
     * @param newDisplayUnit
     */
    public void setUnit( final DisplayUnit newDisplayUnit ) {
        // newDisplayUnit must be non-null because it is logged through toString(). An equal unit
        // returns without touching the label or broadcasting.
        Log.v(TAG, "setUnit() " + newDisplayUnit.toString());
        if ( newDisplayUnit != mDisplayUnit ) {
             mDisplayUnit = newDisplayUnit;
             
             // Both imperial variants share one label, and any unit other than those and METRIC
             // shows the automatic text.
             switch ( mDisplayUnit ) {
                case IMPERIAL_MILS :
                case IMPERIAL_THOU : 
                    mUnitText.setText(getString(R.string.SettingsImperialKey));
                    break;

                case METRIC : 
                    mUnitText.setText(R.string.SettingsMetricKey); 
                    break;
                    
                default: 
                	mUnitText.setText(getSystemDefaultText());
                
             }
            // The broadcast goes out on every real change, the first call included; it goes
            // through getActivity(), so the card must be attached.
            final Intent intentUnit = new Intent("com.example.skf.UPDATE_ANGULAR_ERROR");
            getActivity().sendBroadcast(intentUnit);
        }
    }

    public void setListener(final OnMeasuringUnitCardChangedListener listener ) {
        Log.v(TAG, "setListener()");
        mListener = listener;
    }
}
