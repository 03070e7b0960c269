/*
 * Base dialog for thermal growth views that holds vertical and horizontal paper drawables with
 * their image views and, on creation, reads an upper tolerance limit from resources according to
 * whether the resolved display unit is imperial or metric; subclasses supply
 * updateCompensationPapers.
 */
package com.soltador.common.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ImageView;

import com.soltador.common.R;
import com.soltador.common.drawable.ThermalGrowthHorizontalPaper;
import com.soltador.common.drawable.ThermalGrowthVerticalPaper;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

public abstract class CommonThermalGrowthFragment extends DialogFragment {
	public static final String TAG = CommonThermalGrowthFragment.class.getSimpleName();

	protected ImageView mVerticalView;
	protected ImageView mHorizontalView;
    protected ThermalGrowthVerticalPaper mVerticalPaper;
    protected ThermalGrowthHorizontalPaper mHorizontalPaper;
    protected float mToleranceMaxValue;
    protected ValueFormatter mVf;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	Log.v(TAG, "onCreate()");
        mVf = ValueFormatter.getInstance(getActivity());
        TypedValue typedValue = new TypedValue();
        ValueFormatter.DisplayUnit displayUnit = mVf.getDisplayUnit();
        // Resolving first makes the switch see a concrete unit; any unit other than the two
        // imperial ones takes the metric limit.
        displayUnit = mVf.resolveSystemDefaultUnit(displayUnit);
        switch (displayUnit) {
			case IMPERIAL_MILS:
			case IMPERIAL_THOU:
				getResources().getValue(R.dimen.custom_tolerance_max_value_imp, typedValue, true);
				break;
			default:
				getResources().getValue(R.dimen.custom_tolerance_max_value_metric, typedValue, true);
				break;
		}
		// Read as a float, so the chosen dimen resource must hold a float value.
		this.mToleranceMaxValue = typedValue.getFloat();	        
	}
	
	protected abstract void updateCompensationPapers();
}
