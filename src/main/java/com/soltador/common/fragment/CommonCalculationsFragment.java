/*
 * Abstract base for card screens that show results for a machine of type T. onStart reads the
 * machine from the ARG_MACHINE argument and passes it to updateCards, and onAttach keeps the host
 * activity as a CommonCalculationActivity so the toolbar action and subclasses can reach it.
 * Subclasses supply getCalculatedResults, and the public EXTRA_* constants are keys for calculated
 * values and report ids.
 */
package com.soltador.common.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.soltador.common.R;
import com.soltador.common.activity.CommonCalculationActivity;
import com.soltador.common.helper.StringHelper;
import com.soltador.objects.Machine;

public abstract class CommonCalculationsFragment<T extends Machine> extends CardFragment<T> {

	public static final String TAG = CommonCalculationsFragment.class.getSimpleName();

	// ================================ Arguments ================================= //
    protected static final String ARG_MACHINE = "ARG_MACHINE";

	// ================================ Extras ================================= //

	public static final String EXTRA_TARGET_HORIZONTAL_OFFSET = "EXTRA_TARGET_HORIZONTAL_OFFSET";

    public static final String EXTRA_TARGET_VERTICAL_OFFSET = "EXTRA_TARGET_VERTICAL_OFFSET";

    public static final String EXTRA_TARGET_VERTICAL_ANGLE = "EXTRA_TARGET_VERTICAL_ANGLE";

    public static final String EXTRA_TARGET_HORIZONTAL_ANGLE = "EXTRA_TARGET_HORIZONTAL_ANGLE";

    public static final String EXTRA_HORIZONTAL_FOOT_2 = "EXTRA_HORIZONTAL_FOOT_2";

    public static final String EXTRA_HORIZONTAL_FOOT_1 = "EXTRA_HORIZONTAL_FOOT_1";

    public static final String EXTRA_VERTICAL_FOOT_2 = "EXTRA_VERTICAL_FOOT_2";

    public static final String EXTRA_VERTICAL_FOOT_1 = "EXTRA_VERTICAL_FOOT_1";

    public static final String EXTRA_COLD_REPORT_ID = "EXTRA_COLD_REPORT_ID";

    public static final String EXTRA_HOT_REPORT_ID = "EXTRA_HOT_REPORT_ID";

    // ================================= Fields ================================= //

	private CommonCalculationActivity<T> mCommonCalculationActivity;

    private T mMachine;

    // ================================= Fragment Methods ================================= //

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The label is split at spaces and rejoined with newlines, so "Target values" would show
		// as "Target" above "values". Clicking passes null to sendResult and then finishes the
		// activity.
		setUp(
			StringHelper.join(getString(R.string.MachineInfoTargetValuesKey).split(" "), "\n"),
			new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getCalculationActivity().sendResult(null);
					getActivity().finish();
				}
			}
		);
		
		setSubTitle(null);
		setNext(null);
		
	}

    @Override
    public void onStart() {
        super.onStart();
        // Without this argument mMachine stays null and no cards are updated; otherwise the
        // machine is read again from the arguments on every start.
        if (getArguments() != null && getArguments().containsKey(ARG_MACHINE)) {
            mMachine = getArguments().getParcelable(ARG_MACHINE);
            updateCards(getMachine());
        }
    }

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a CommonCalculationActivity or this cast throws; the type parameter T
		// is not checked at runtime.
		mCommonCalculationActivity = ((CommonCalculationActivity<T>)activity);
	}

	/**
	 * Gets current activity
	 *
	 * @return CalculationActivity
	 */
	protected CommonCalculationActivity<T> getCalculationActivity(){
		return mCommonCalculationActivity;
	}

    /**
     * Null until onStart finds ARG_MACHINE in the arguments.
     */
    protected T getMachine() {
        return mMachine;
    }

    /**
     * Put calculated data into a bundle which should contain all results
     * @return Bundle containing calculated results
     */
    public abstract Bundle getCalculatedResults();
}
