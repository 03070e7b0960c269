/*
 * Runs the button bar of a machine-train measurement screen and changes which buttons are shown as
 * the measurement moves through its states. State changes come in through onNewMeasurementState,
 * which stores the state and then calls updateButtonText and updateUIComponents. Live and final
 * values set the base class's tolerance flags, which pick the colour of the adjustment-done
 * button. Clicks on the train-specific buttons are passed to every registered listener through the
 * extended IFragmentListener. The current state and coupling index are saved in the instance
 * bundle and restored in onCreate.
 */
package com.soltador.train.measurement.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.activity.MeasureActivity;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.measurement.fragment.AbstractMeasurementControlFragment;
import com.soltador.common.measurement.fragment.IMeasurementControlFragment;
import com.soltador.common.measurement.listener.IShaftAlignmentCalculationsListener;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.objects.Machine;
import com.soltador.train.R;
import com.soltador.train.helper.CouplingHelper;
import com.soltador.train.measurement.MachineTrainMeasurementManager;
import com.soltador.train.objects.MachineTrain;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.Log;

/**
 * The machine train's implementation of the measurement control fragment.
 */
public class MeasurementControlFragment extends AbstractMeasurementControlFragment
		implements IShaftAlignmentCalculationsListener, MachineTrainMeasurementManager.MachineTrainChangeListener {

	// Constants
	private final static String TAG = "MeasurementControlFragment";
	/**
	 * Bundle keys used by onSaveInstanceState to write the state and coupling, and by onCreate to
	 * read them back.
	 */
	private final static String STATE_KEY = "state";
	private final static String STATE_CURRENT_COUPLING = "current_coupling";

	// Variables
	private int mCurrentCoupling;
	/**
	 * Set when the analyze button is pressed and cleared in the remeasure state; in full-result
	 * states it chooses between the adjust button and the done button.
	 */
	private boolean mAnalyzePageShown;

	// UI
	private ButtonRectangle mCouplingButton;
	private ButtonRectangle mFullResultButton;
	private ButtonRectangle mAnalyzeButton;

	/**
	 * onClick and onToggle93ButtonPressed cast each registered base listener to this interface, so
	 * every registered listener must implement it or the cast throws ClassCastException.
	 */
	public interface IFragmentListener extends IMeasurementControlFragment.IFragmentListener {

		/**
		 * Receives the index of the coupling just measured, not the next one, even though the
		 * button label names the next coupling.
		 */
		void onCouplingButton(int coupling);

		void onFullResultButton();

		void onAnalyzeButton();

		void onToggled93Pressed();

		void onHorizontalAdjustmentDone();

		void onVerticalAdjustmentDone();

	}

	/**
	 * Required empty public constructor.
	 */
	public MeasurementControlFragment() {
		super();
	}

	/**
	 * Create a new instance of the machine control fragment
	 * @return the machine measurement control fragment.
	 */
	public static MeasurementControlFragment newInstance(boolean newMeasurement) {
		// The new-measurement flag goes to the instance through a setter; the arguments bundle is
		// left empty.
		MeasurementControlFragment mcf = new MeasurementControlFragment();
		mcf.setNewMeasurement(newMeasurement);
		// build arguments
		Bundle arguments = new Bundle();
		mcf.setArguments(arguments);
		return mcf;
	}

	// ------------------------ LifeCycle ---------------------------- //

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// load from previous state
		if (savedInstanceState != null) {
			Log.v(TAG, "onCreate() saved instance being restored.");
			// Restores the values written in onSaveInstanceState, so the state must be a
			// Parcelable IMeasureState.
			mCurrentState = (IMeasureState) savedInstanceState.getParcelable(STATE_KEY);
			mCurrentCoupling = savedInstanceState.getInt(STATE_CURRENT_COUPLING);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// inflate the control layout
		View rootView = inflater.inflate(R.layout.fragment_measure_controls, container, false);
		// coupling button
		mCouplingButton = (ButtonRectangle) rootView.findViewById(R.id.coupling_button);
		// Each button starts GONE, so its first show goes through incButton exactly once and the
		// base button count stays in step with what is visible.
		if (mCouplingButton != null) {
			mCouplingButton.setRippleSpeed(30f);
			mCouplingButton.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), 1));
			mCouplingButton.getTextView().setTextSize(getResources().getDimension(R.dimen.measurement_buttons));
			mCouplingButton.setOnClickListener(this);
			mCouplingButton.setVisibility(View.GONE);
		}
		// find the results button.
		mFullResultButton = (ButtonRectangle) rootView.findViewById(R.id.result_button);
		if (mFullResultButton != null) {
			mFullResultButton.setRippleSpeed(30f);
			mFullResultButton.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), 1));
			mFullResultButton.getTextView().setTextSize(getResources().getDimension(R.dimen.measurement_buttons));
			mFullResultButton.setOnClickListener(this);
			mFullResultButton.setVisibility(View.GONE);
		}
		// find the analyze page button.
		mAnalyzeButton = (ButtonRectangle) rootView.findViewById(R.id.analyze_button);
		if (mAnalyzeButton != null) {
			mAnalyzeButton.setRippleSpeed(30f);
			mAnalyzeButton.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), 1));
			mAnalyzeButton.getTextView().setTextSize(getResources().getDimension(R.dimen.measurement_buttons));
			mAnalyzeButton.setOnClickListener(this);
			mAnalyzeButton.setVisibility(View.GONE);
		}

		// The base class finishes setting up the shared buttons on the same root view.
		return createView(rootView);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		// The adjustment-done button reports vertical adjustment in the shim and vertical states
		// and horizontal adjustment in the horizontal state; in any other state the click does
		// nothing.
		if (view == mAdjustmentDoneButton) {
			switch (mCurrentState.getId()) {
				case BaseStateMachine.STATE_ALIGN_SHIM:
				case BaseStateMachine.STATE_ALIGN_VERTICAL:
					// vertical adjustment (shimming) done button pressed.
					for (IMeasurementControlFragment.IFragmentListener listener : mFragmentListeners) {
						((IFragmentListener) listener).onVerticalAdjustmentDone();
					}
					break;
				case BaseStateMachine.STATE_ALIGN_HORIZONTAL:
					// horizontal adjustment done button pressed.
					for (IMeasurementControlFragment.IFragmentListener listener : mFragmentListeners) {
						((IFragmentListener) listener).onHorizontalAdjustmentDone();
					}
					break;
			}
		} else if (view == mCouplingButton) {
			for (IMeasurementControlFragment.IFragmentListener listener : mFragmentListeners) {
				((IFragmentListener) listener).onCouplingButton(mCurrentCoupling);
			}
		} else if (view == mFullResultButton) {
			for (IMeasurementControlFragment.IFragmentListener listener : mFragmentListeners) {
				((IFragmentListener) listener).onFullResultButton();
			}
		} else if (view == mAnalyzeButton) {
			// Set before the listeners run, so any later updateUIComponents in a full-result state
			// keeps the adjust button instead of the done button.
			mAnalyzePageShown = true;
			for (IMeasurementControlFragment.IFragmentListener listener : mFragmentListeners) {
				((IFragmentListener) listener).onAnalyzeButton();
			}
			// The Runnable runs at once on the calling thread, so this works like inline code and
			// changes the buttons only while the fragment is visible.
			new Runnable() {
				@Override
				public void run() {
					if (isVisible()) {
						showAdjustButton();
						hideDoneButton();
					}
				}
			}.run();
		} else {
			// Clicks on the base class's buttons, such as record or remeasure, are handled there.
			super.onClick(view);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Needs the inflated view, because updateDemoView looks up the demo label through getView.
		updateDemoView();
		updateUIComponents();
	}

	@Override
	public void onNewMeasurementState(final IMeasureState newState) {
		super.onNewMeasurementState(newState);
		Log.v(TAG, "onNewMeasurementState() newState: " + BaseStateMachine.resolveStateName(newState));
		// A null state still reaches the base class, but the stored state and the buttons are left
		// as they were.
		if (newState == null) {
			return;
		}
		mCurrentState = newState;
		// Refreshes only once the view is built and the fragment is attached, since both methods
		// use views and resources.
		if (mInitializedView && isAdded()) {
			updateButtonText();
			updateUIComponents();
		}
	}

	@Override
	public void onToggle93ButtonPressed() {
		Log.d(TAG, "onToggle93ButtonPressed()");
		for (IMeasurementControlFragment.IFragmentListener listener : mFragmentListeners) {
			((IFragmentListener) listener).onToggled93Pressed();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.v(TAG, "onSaveInstanceState()");
		super.onSaveInstanceState(outState);
		// Written after the base class saves its own values, under this fragment's keys.
		outState.putParcelable(STATE_KEY, mCurrentState);
		outState.putInt(STATE_CURRENT_COUPLING, mCurrentCoupling);
	}

	@Override
	public void onLiveValue(double horizontalAngle, double horizontalOffset, double horizontalFrontFoot,
	                        double horizontalBackFoot, double verticalAngle, double verticalOffset,
	                        double verticalFrontFoot, double verticalBackFoot, double horizontalR2Value,
	                        double verticalR2Value) {
		// Live readings are handled the same way as final values, so the button colour follows the
		// sensors in real time.
		onValue(horizontalAngle, horizontalOffset, horizontalFrontFoot, horizontalBackFoot, verticalAngle,
				verticalOffset, verticalFrontFoot, verticalBackFoot, horizontalR2Value, verticalR2Value);
	}

	@Override
	public void onValue(double horizontalAngle, double horizontalOffset, double horizontalFrontFoot,
	                    double horizontalBackFoot, double verticalAngle, double verticalOffset,
	                    double verticalFrontFoot, double verticalBackFoot, double horizontalR2Value,
	                    double verticalR2Value) {
		Log.v(TAG, "onValue()");
		Machine currentMachine = getMachine();
		// Each check is strict on both sides: with a tolerance of 0.05, an offset of 0.05 fails
		// and -0.049 passes. The R² values are checked against the angle tolerance the same way.
		// With no machine, the flags keep their previous values.
		if (currentMachine != null) {
			// update whether coupling/motors are in acceptable offset tolerance.
			mHorizontalOffsetOK = horizontalOffset < currentMachine.getAcceptableOffsetTolerance()
					&& horizontalOffset > -currentMachine.getAcceptableOffsetTolerance();
			mVerticalOffsetOK = verticalOffset < currentMachine.getAcceptableOffsetTolerance()
					&& verticalOffset > -currentMachine.getAcceptableOffsetTolerance();
			// update whether coupling/motors are in acceptable angle tolerance.
			mHorizontalRatioOK = horizontalR2Value < currentMachine.getAcceptableAngleTolerance()
					&& horizontalR2Value > -currentMachine.getAcceptableAngleTolerance();
			mVerticalRatioOK = verticalR2Value < currentMachine.getAcceptableAngleTolerance()
					&& verticalR2Value > -currentMachine.getAcceptableAngleTolerance();
		}
		updateUIComponents();
	}

	@Override
	protected void updateUIComponents() {
		super.updateUIComponents();
		Log.v(TAG, "updateUIComponents()");
		// The button changes run through runOnUiThread. Visibility is checked before posting and
		// again inside, because the fragment can become hidden before the Runnable runs.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (isVisible()) {
					// The application's machine is cast to MachineTrain; its coupling count
					// decides between the next-coupling and full-result buttons.
					MachineTrain train = (MachineTrain)((TksaApplication)getActivity().getApplication()).getMachine();
					int numCouplings = train.getCouplings().size();
					// States not listed here leave the buttons as they are, and only the colour
					// update below applies.
					switch (mCurrentState.getId()) {
						case BaseStateMachine.STATE_MEASURE_1_FOUND_ID:
						case BaseStateMachine.STATE_MEASURE_2_FOUND_ID:
						case BaseStateMachine.STATE_MEASURE_3_FOUND_ID:
						case BaseStateMachine.STATE_MEASURE_1_CORRECTED_ID:
						case BaseStateMachine.STATE_MEASURE_2_CORRECTED_ID:
						case BaseStateMachine.STATE_MEASURE_3_CORRECTED_ID:
							// measuring states. shows record button only.
							showRecordButton();
							hideRemeasureButton();
							hideAdjustmentDoneButton();
							hideDoneButton();
							hideAdjustButton();
							hideCouplingButton();
							hideAnalyzeButton();
							hideResultButton();
							break;
						case BaseStateMachine.STATE_ALIGN_SHIM:
						case BaseStateMachine.STATE_ALIGN_HORIZONTAL:
						case BaseStateMachine.STATE_ALIGN_VERTICAL:
							// The vertical state keeps whatever text the button last had.
							if (mCurrentState.getId() == BaseStateMachine.STATE_ALIGN_SHIM) {
								mAdjustmentDoneButton.setText(getString(R.string.ShimmingDoneKey));
							} else if (mCurrentState.getId() == BaseStateMachine.STATE_ALIGN_HORIZONTAL) {
								mAdjustmentDoneButton.setText(getString(R.string.AdjustmentDoneKey));
							}
							// adjustment states. shows the adjustment done button.
							hideRecordButton();
							hideRemeasureButton();
							showAdjustmentDoneButton();
							hideDoneButton();
							hideAdjustButton();
							hideAnalyzeButton();
							break;
						case BaseStateMachine.STATE_REMEASURE:
							hideRecordButton();
							hideAdjustmentDoneButton();
							// Clearing the flag means the next full result shows the done button
							// again rather than the adjust button.
							mAnalyzePageShown = false;
							break;
						case BaseStateMachine.STATE_RESULT_AS_FOUND_ID:
						case BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID:
							hideRecordButton();
							showRemeasureButton();
							// Coupling indices start at zero: with 3 couplings, index 2 is the
							// last and shows the full-result button, while index 0 labels the
							// coupling button with resolveCouplingKey(1).
							if (mCurrentCoupling == (numCouplings - 1)) {
								// no more couplings. show the full results button.
								hideAdjustmentDoneButton();
								showResultButton();
								hideCouplingButton();
							} else {
								mCouplingButton.setText(getString(R.string.NextCouplingKey,
										CouplingHelper.resolveCouplingKey(mCurrentCoupling + 1)));
								showCouplingButton();
							}
							break;
						case BaseStateMachine.STATE_FULL_RESULT_FOUND_ID:
						case BaseStateMachine.STATE_FULL_RESULT_CORRECTED_ID:
							// show done button.
							hideRecordButton();
							// With a single coupling there is no other coupling to go back to, so
							// remeasure is hidden.
							if (numCouplings > 1) {
								showRemeasureButton();
							} else {
								hideRemeasureButton();
							}
							showAnalyzeButton();
							hideResultButton();
							// Before the analyze page has been opened the done button is offered;
							// after that, adjust takes its place.
							if (!mAnalyzePageShown) {
								showDoneButton();
							} else {
								showAdjustButton();
								hideDoneButton();
							}
							break;
					}
					// update the background color for finish adjustment button.
					if ((mCurrentState.getId() == BaseStateMachine.STATE_ALIGN_VERTICAL || mCurrentState.getId() == BaseStateMachine.STATE_ALIGN_SHIM)
							&& mVerticalRatioOK && mVerticalOffsetOK) {
						// Green means the axis being adjusted is within both the offset and the
						// angle tolerances; otherwise the button uses the blue colour.
						mAdjustmentDoneButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green_mid));
					} else if (mCurrentState.getId() == BaseStateMachine.STATE_ALIGN_HORIZONTAL
							&& mHorizontalRatioOK && mHorizontalOffsetOK) {
						mAdjustmentDoneButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green_mid));
					} else {
						mAdjustmentDoneButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.skf_blue));
					}
				}
			}
		};
		// When the fragment is not visible nothing is posted, and the buttons update on the next
		// call, for example in onResume.
		if (isVisible()) {
			getActivity().runOnUiThread(r);
		}
	}

	/**
	 * The train screen takes no action on motor lock or motor change callbacks.
	 */
	@Override
	public void isCurrentMotorLocked(int currentCoupling, int currentMotor) {
		// Ignore.
	}

	@Override
	public void onMotorChanged(int motor) {
		// Ignore.
	}

	/**
	 * Returns the analyze button so other code can refer to it, for example to anchor something to
	 * it; it is null before onCreateView.
	 */
	public View getAnalyzeButton() {
		return mAnalyzeButton;
	}

	@Override
	protected void updateButtonText() {
		// In auto-measure mode the record label follows the measurement step (1, 2 or 3), and
		// reaching a result clears the auto-measure started flag; other states keep the current
		// label. In manual mode the label comes from the state's own text resource.
		if (mAutoMeasure) {
			// what state are we on?
			switch (mCurrentState.getId()) {
				case BaseStateMachine.STATE_MEASURE_1_FOUND_ID:
				case BaseStateMachine.STATE_MEASURE_1_CORRECTED_ID:
					setRecordButtonText(getResources().getString(R.string.Automatic1Key));
					break;
				case BaseStateMachine.STATE_MEASURE_2_FOUND_ID:
				case BaseStateMachine.STATE_MEASURE_2_CORRECTED_ID:
					setRecordButtonText(getResources().getString(R.string.Automatic2Key));
					break;
				case BaseStateMachine.STATE_MEASURE_3_FOUND_ID:
				case BaseStateMachine.STATE_MEASURE_3_CORRECTED_ID:
					setRecordButtonText(getResources().getString(R.string.Automatic3Key));
					break;
				case BaseStateMachine.STATE_RESULT_AS_FOUND_ID:
				case BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID:
					mAutoMeasureStarted = false;
					break;
			}
		} else {
			setRecordButtonText(getResources().getString(mCurrentState.getButtonText()));
		}
	}

	// -----------------------------------------------------------//
	// --------------------- Listeners ----------------------- //
	// -----------------------------------------------------------//

	@Override
	public void onCouplingChanged(int currentCoupling) {
		Log.v(TAG, "onCouplingChanged() coupling: " + currentCoupling);
		// Only the index is stored; the coupling button label changes on the next
		// updateUIComponents.
		mCurrentCoupling = currentCoupling;
	}

	@Override
	public void setReverseMeasurement(boolean reverseMeasurement) {
		// Ignore for train,
	}

	// -----------------------------------------------------------//
	// --------------------- Helper Methods ----------------------- //
	// -----------------------------------------------------------//

	private void updateDemoView() {
		// The host must be a MeasureActivity. INVISIBLE keeps the label's layout space when demo
		// mode is off.
		TextView demoView = (TextView)getView().findViewById(R.id.demo_mode);
		demoView.setVisibility(((MeasureActivity)getActivity()).isDemoMode() ? View.VISIBLE : View.INVISIBLE);
		demoView.setTypeface(FontLoader.getTypeface(getActivity(), 0));
	}

	/**
	 * Each show and hide helper changes the base button count only on a real visibility change, so
	 * calling it again does not count the same button twice.
	 */
	private void hideCouplingButton() {
		if (mCouplingButton.getVisibility() != View.GONE) {
			decButton();
			mCouplingButton.setVisibility(View.GONE);
		}
	}

	private void showCouplingButton() {
		if (mCouplingButton.getVisibility() != View.VISIBLE) {
			incButton();
			mCouplingButton.setVisibility(View.VISIBLE);
		}
	}

	private void hideResultButton() {
		if (mFullResultButton.getVisibility() != View.GONE) {
			decButton();
			mFullResultButton.setVisibility(View.GONE);
		}
	}

	private void showResultButton() {
		if (mFullResultButton.getVisibility() != View.VISIBLE) {
			incButton();
			mFullResultButton.setVisibility(View.VISIBLE);
		}
	}

	private void hideAnalyzeButton() {
		if (mAnalyzeButton.getVisibility() != View.GONE) {
			decButton();
			mAnalyzeButton.setVisibility(View.GONE);
		}
	}

	private void showAnalyzeButton() {
		if (mAnalyzeButton.getVisibility() != View.VISIBLE) {
			incButton();
			mAnalyzeButton.setVisibility(View.VISIBLE);
		}
	}
}
