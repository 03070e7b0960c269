package com.soltador.train.measurement;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.soltador.calculation.CalculationUtil;
import com.soltador.calculation.ShaftCalculation;
import com.soltador.calculation.ShaftCalculationAdv;
import com.soltador.calculation.TrainCalculation;
import com.soltador.common.measurement.LaserMeasurementManager;
import com.soltador.common.measurement.listener.ICalculationsListener;
import com.soltador.common.measurement.listener.IShaftAlignmentCalculationsListener;
import com.soltador.common.measurement.state.AlignHorizontalState;
import com.soltador.common.measurement.state.AlignShimState;
import com.soltador.common.measurement.state.AlignVerticalState;
import com.soltador.common.measurement.state.BaseState;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.FreeMeasuringState;
import com.soltador.common.measurement.state.RemeasureState;
import com.soltador.math.FloatMath;
import com.soltador.objects.IMeasurementResult;
import com.soltador.objects.Machine;
import com.soltador.train.R;
import com.soltador.train.helper.CouplingHelper;
import com.soltador.train.measurement.state.FullResultCorrectedState;
import com.soltador.train.measurement.state.FullResultFoundState;
import com.soltador.train.measurement.state.MachineTrainFreeMeasuringState;
import com.soltador.train.measurement.state.MachineTrainResultAsCorrectedState;
import com.soltador.train.measurement.state.MachineTrainResultAsFoundState;
import com.soltador.train.objects.MachineComponent;
import com.soltador.train.objects.MachineCoupling;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.objects.MachineTrainMeasurementResult;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the complete flow of a MachineTrain shaft alignment. Contains all the
 * necessary states and values for the measuring and calculating part of the
 * alignment.
 * 
 */
public class MachineTrainMeasurementManager extends LaserMeasurementManager {

	private static String TAG = MachineTrainMeasurementManager.class.getSimpleName();

	private static final int DEFAULT_COUPLINGS_COUNT = 2;
	private static final int FIRST_COUPLING = 0;

	private int mCouplingsCount = DEFAULT_COUPLINGS_COUNT;
	/**
	 * NOT_INIT (-1) means no coupling chosen yet. It is a compile-time constant, so using it above
	 * its declaration is allowed.
	 */
	private int mCurrentCoupling = NOT_INIT;

	private static final int FIRST_MOTOR = 0;
	private static final int NOT_INIT = -1;
	private int mCurrentMotor = NOT_INIT;

	// Set when the current coupling still has to be measured.
	private boolean mMeasureCoupling;

	// Set when the adjusted motor has changed.
	private boolean mMotorChanged;

	// Set when there is no further motor to adjust.
	private boolean mAdjustmentDone;

	// Set when the alignment continues after the next measurement.
	private boolean mWaitingToAlign;

	// Set while the current coupling is being remeasured.
	private boolean mShouldRemeasureFull;

	// Periodic live value updates.
	private boolean mLiveAlignmentRunning;
	private final LiveAlignment mLiveAlignment;

	private List<MachineTrainChangeListener> mChangeListeners = new ArrayList<MachineTrainChangeListener>();

	private TrainCalculation mTrainCalculation = new TrainCalculation();

	public interface MachineTrainChangeListener extends ChangeListener {

		public void onCouplingChanged(int couplingNbr);

		public void onMotorChanged(int motorNbr);

		public void isCurrentMotorLocked(int leg1, int leg2);
	}

	public MachineTrainMeasurementManager(Context context) {
		super(context);
		mCalculations = new ShaftCalculationAdv();
		mLiveAlignment = new LiveAlignment();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v(TAG, "onResume()");
		if (mLiveAlignment != null) {
			mLiveAlignment.setRunning(mLiveAlignmentRunning);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.v(TAG, "onPause()");
		// The running flag is kept, so onResume() restarts the updates only if they were on before
		// the pause.
		mLiveAlignment.setRunning(false);
	}

	/**
	 * The following keys are used to persist the state in a bundle.
	 */
	// How many state values are present in the calculation.
	private static final String STATE_MANAGER_SHAFT_CALC_STATE = "state_manager_shaft_calculation_state";

	private static final String STATE_MANAGER_STATIONARY_POS = "state_manager_stationary_position";
	private static final String STATE_MANAGER_MOVABLE_POS = "state_manager_movable_position";
	private static final String STATE_MANAGER_ROLL = "state_manager_roll";
	private static final String STATE_MANAGER_COUPLINGS_COUNT = "state_manager_coupling_count";
	private static final String STATE_MANAGER_CURRENT_COUPLING = "state_manager_current_coupling";
	private static final String STATE_MANAGER_CURRENT_MOTOR = "state_manager_current_motor";
	private static final String STATE_MANAGER_TRAIN_CALC = "state_manager_train_calculation";
	private static final String STATE_MANAGER_WAITING_TO_ALIGN = "state_manager_waiting_to_align";
	private static final String STATE_MANAGER_SHOULD_REMEASURE_FULL = "state_manager_should_remeasure_full";
	private static final String STATE_MANAGER_ADJUSTMENT_DONE = "state_manager_adjustment_done";

	@Override
	public boolean saveMeasuredValues() {
		Log.d(TAG, "saveMeasuredValues() " + BaseStateMachine.resolveStateName(mCurrentMeasureState) + " coupling: "
				+ mCurrentCoupling + " motor: " + mCurrentMotor);

		// Save the values in calculation unit.
		boolean calculationOk = super.saveMeasuredValues();

		if (calculationOk) {
			double targetRoll;
			int nextStateId;
			float prevAverageRollsDeviance;
			float[] prevAverageRolls;

			// Ids 2-3-4 are the three positions of a first measurement and 5-6-7 those of a
			// remeasurement. Each case builds the state for the next position.
			switch (mCurrentMeasureState.getId()) {
			case BaseStateMachine.STATE_MEASURE_1_FOUND_ID:
			case BaseStateMachine.STATE_MEASURE_1_CORRECTED_ID:
				targetRoll = CalculationUtil.calculateTargetRollForSecondMeasurement(mAverageRoll);

				// The first measurement continues with state 3, a
				// remeasurement with state 6.
				nextStateId = (mCurrentMeasureState.getId() == BaseStateMachine.STATE_MEASURE_1_FOUND_ID) ? BaseStateMachine.STATE_MEASURE_2_FOUND_ID : BaseStateMachine.STATE_MEASURE_2_CORRECTED_ID;

				// Set the current roll measurement as previous for the next
				// state.
				prevAverageRolls = new float[] { mAverageRoll };

				mCurrentMeasureState = new MachineTrainFreeMeasuringState(mStateMachine, nextStateId,
						FreeMeasuringState.class, targetRoll, R.string.NavMeasureCouplingPos2Key, "",
						R.string.Measure2Key, CouplingHelper.resolveCouplingKey(mCurrentCoupling));
				mCurrentMeasureState.setPreviousMeasurements(prevAverageRolls);
				break;
			case BaseStateMachine.STATE_MEASURE_2_FOUND_ID:
			case BaseStateMachine.STATE_MEASURE_2_CORRECTED_ID:
				// Roll 0 is the first position and mAverageRoll the one just saved. Both feed the
				// third target and the accepted deviance around it.
				targetRoll = CalculationUtil.calculateTargetRollForThirdMeasurement((float) mCalculations.getRoll(0),
						mAverageRoll);

				// The first measurement continues with state 4, a
				// remeasurement with state 7.
				nextStateId = (mCurrentMeasureState.getId() == BaseStateMachine.STATE_MEASURE_2_FOUND_ID) ? BaseStateMachine.STATE_MEASURE_3_FOUND_ID : BaseStateMachine.STATE_MEASURE_3_CORRECTED_ID;

				// Set the rolls as previous for the next state.
				prevAverageRolls = new float[] { (float) mCalculations.getRoll(0), mAverageRoll };

				mCurrentMeasureState = new MachineTrainFreeMeasuringState(mStateMachine, nextStateId,
						FreeMeasuringState.class, targetRoll, R.string.NavMeasureCouplingPos3Key, "",
						R.string.Measure3Key, CouplingHelper.resolveCouplingKey(mCurrentCoupling));
				mCurrentMeasureState.setPreviousMeasurements(prevAverageRolls);

				// How much should the measured values deviate from the target.
				prevAverageRollsDeviance = CalculationUtil.calculateMaxDevianceForThirdMeasurement(
						(float) mCalculations.getRoll(0), mAverageRoll, (float) targetRoll);
				((BaseState) mCurrentMeasureState).setAcceptableDeviance(prevAverageRollsDeviance);
				break;
			case BaseStateMachine.STATE_MEASURE_3_FOUND_ID:
			case BaseStateMachine.STATE_MEASURE_3_CORRECTED_ID:

				// Now we want to swap left/right checkbox.
				updateReverseMeasurementValue(!mReverseMeasurement);

				// Have a note of the measurements.
				broadcastValues();

				// Continue with the alignment if it was waiting for this
				// measurement.
				if (mWaitingToAlign) {
					Log.d(TAG, "saveMeasuredValues() mWaitingToAlign == true");
					mWaitingToAlign = false;
					mTrainCalculation.setResultOffset(mCurrentCoupling, mCalculations.getHorizontalOffset(),
							mCalculations.getVerticalOffset(), mCalculations.getHorizontalRatio(),
							mCalculations.getVerticalRatio());
					mTrainCalculation.updateLockedFeetConditionally();

					// Update the screen visuals.
					for (ICalculationsListener listener : getListeners()) {
						((IShaftAlignmentCalculationsListener) listener).onValue(
								mTrainCalculation.getHorizontalAngle(), mTrainCalculation.getHorizontalOffset(),

								mTrainCalculation.getComponent(mCurrentMotor).getFoot1().getX(), mTrainCalculation
										.getComponent(mCurrentMotor).getFoot2().getX(),
								mTrainCalculation.getVerticalAngle(), mTrainCalculation.getVerticalOffset(),
								mTrainCalculation.getComponent(mCurrentMotor).getFoot1().getY(), mTrainCalculation
										.getComponent(mCurrentMotor).getFoot2().getY(),
								mTrainCalculation.getHorizontalAngle(), mTrainCalculation.getVerticalAngle());
					}

					if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("live_shims", false)) {
						updateLiveAlignmentState(true);
						mStateMachine.setState(AlignVerticalState.class);
					} else {
						updateLiveAlignmentState(false);
						mStateMachine.setState(AlignShimState.class);
					}
					// Returns early so the state commit below does not override the alignment
					// state set above.
					return calculationOk;
				} else if (mShouldRemeasureFull) {
					// We should remeasure until ok
					Log.d(TAG, "saveMeasuredValues() mShouldRemeasureFull must be true");
					decideNextMotor();
					startVerticalAlignment();
					// Returns early so the state commit below does not override the alignment
					// state set by startVerticalAlignment().
					return calculationOk;
				} else {
					Log.d(TAG, "saveMeasuredValues() mShouldRemeasureFull == false");
					// Indicate that it's all done.
					if (mCurrentMeasureState.getId() == BaseStateMachine.STATE_MEASURE_3_FOUND_ID) {
						// A train with a single coupling shows the full result screen instead of
						// the per-coupling one.
						if (mTrainCalculation.getNbrOfCouplings() == 1) {
							mCurrentMeasureState = new FullResultFoundState(mStateMachine);
						} else {
							mCurrentMeasureState = new MachineTrainResultAsFoundState(mStateMachine,
									CouplingHelper.resolveCouplingKey(mCurrentCoupling));
						}
					} else {
						if (mTrainCalculation.getNbrOfCouplings() == 1) {
							mCurrentMeasureState = new FullResultCorrectedState(mStateMachine);
						} else {
							mCurrentMeasureState = new MachineTrainResultAsCorrectedState(mStateMachine,
									CouplingHelper.resolveCouplingKey(mCurrentCoupling));
						}
					}
				}
				break;
			}
		}

		// Commit the current measure state.
		mStateMachine.setState(mCurrentMeasureState);

		return calculationOk;
	}

	private void updateLiveAlignmentState(boolean state) {
		Log.v(TAG, "updateLiveAlignmentState() " + state);
		// The flag is stored separately from LiveAlignment so that pause and resume can restore
		// it.
		mLiveAlignmentRunning = state;
		mLiveAlignment.setRunning(state);
	}

	/**
	 * Start a free measurement for the active machineTrain.
	 */
	private void measure() {
		Log.v(TAG, "measure()");
		mMeasureCoupling = false;
		mCalculations.restartMeasurement();
		int nextState;

		float targetRoll = mReverseMeasurement ? (-FloatMath.HALF_PI) : (FloatMath.HALF_PI);

		// Create a free measurement based on the reverse measurement flag.
		//
		if (mCurrentMeasureState != null && mCurrentMeasureState.getId() != BaseStateMachine.STATE_RESULT_AS_FOUND_ID
				&& mCurrentMeasureState.getId() != BaseStateMachine.STATE_FULL_RESULT_FOUND_ID
				&& mCurrentMeasureState.getId() != BaseStateMachine.STATE_ALIGN_HORIZONTAL
				&& mCurrentMeasureState.getId() != BaseStateMachine.STATE_ALIGN_VERTICAL
				&& mCurrentMeasureState.getId() != BaseStateMachine.STATE_ALIGN_SHIM) {
			nextState = BaseStateMachine.STATE_MEASURE_1_CORRECTED_ID;
		} else {
			nextState = BaseStateMachine.STATE_MEASURE_1_FOUND_ID;
		}

		// Since were measuring start the first position.
		MachineTrainFreeMeasuringState state = new MachineTrainFreeMeasuringState(mStateMachine, nextState,
				FreeMeasuringState.class, targetRoll, R.string.NavMeasureCouplingPos1Key, "", R.string.Measure1Key,
				CouplingHelper.resolveCouplingKey(mCurrentCoupling));

		mStateMachine.setState(state);
		mCurrentMeasureState = state;
	}

	/**
	 * Start remeasuring the current coupling.
	 */
	private void remeasureCoupling() {
		Log.v(TAG, "remeasureCoupling()");
		// Indicate that we should continue measuring.
		mShouldRemeasureFull = true;

		// Create a free measurement based on the reverse measurement flag.
		float targetRoll = mReverseMeasurement ? (FloatMath.HALF_PI) : (-FloatMath.HALF_PI);
		mCurrentMeasureState = new MachineTrainFreeMeasuringState(mStateMachine,
				BaseStateMachine.STATE_MEASURE_1_FOUND_ID, FreeMeasuringState.class, targetRoll,
				R.string.NavMeasureCouplingPos1Key, "", R.string.Measure1Key,
				CouplingHelper.resolveCouplingKey(mCurrentCoupling));

		mCalculations.restartMeasurement();

		mStateMachine.setState(mCurrentMeasureState);
	}

	/**
	 * Switches to a new coupling and sets the distances of the new coupling.
	 * 
	 * @param newCoupling
	 *            the new coupling for the global measurement.
	 */
	private void onNewCoupling(int newCoupling) {
		Log.v(TAG, "onNewCoupling() newCoupling: " + newCoupling);
		// Entering a coupling cancels any pending remeasure and marks it as unmeasured until
		// measure() runs.
		mShouldRemeasureFull = false;
		mMeasureCoupling = true;
		// Let any listeners know we are on a different coupling now.
		for (MachineTrainChangeListener changeListener : mChangeListeners) {
			changeListener.onCouplingChanged(newCoupling);
		}

		// Clean the previous measurements of the old coupling and set the new
		// distances.
		mTrainCalculation.setCoupling(newCoupling);
		// Distances for coupling n use the component after it, n + 1. For example CtoF1 = 300,
		// MtoC = 100 and F1toF2 = 400 give foot distances 200 and 600 from the movable unit.
		mCalculations.setLDSOfs(mTrainCalculation.getLengthStoC(newCoupling),
				mTrainCalculation.getLengthMtoC(newCoupling),
				(mTrainCalculation.getLengthCtoF1(newCoupling + 1) - mTrainCalculation.getLengthMtoC(newCoupling)),
				(mTrainCalculation.getLengthCtoF1(newCoupling + 1) - mTrainCalculation.getLengthMtoC(newCoupling))
						+ mTrainCalculation.getLengthF1toF2(newCoupling + 1));

		mCurrentCoupling = newCoupling;
	}

	private boolean checkAdjustmentDone() {
		Log.v(TAG, "checkAdjustmentDone()");
		// True on motor 0, or on motor 1 when motor 0 is locked, since then no further motor can
		// be adjusted.
		if (mCurrentMotor == MachineTrainMeasurementManager.FIRST_MOTOR
				|| (mCurrentMotor == 1 && mTrainCalculation.isMotorLocked(0))) {
			return true;
		}
		return false;
	}

	/**
	 * Selects the next coupling based on the current measure state.
	 */
	private void decideNextCoupling() {
		Log.v(TAG, "decideNextCoupling()");

		int newCoupling = mCurrentCoupling;

		// With no state yet, coupling 0 is set directly. onNewCoupling is not called, so
		// mMeasureCoupling and mShouldRemeasureFull keep their values.
		if (mCurrentMeasureState == null) {
			mCurrentCoupling = MachineTrainMeasurementManager.FIRST_COUPLING;
			newCoupling = MachineTrainMeasurementManager.FIRST_COUPLING;

			// Clean the previous measurements of the old coupling and set the
			// new distances.
			int nextCoupling = newCoupling + 1;
			mCalculations.setLDSOfs(mTrainCalculation.getLengthStoC(mCurrentCoupling),
					mTrainCalculation.getLengthMtoC(mCurrentCoupling),
					(mTrainCalculation.getLengthCtoF1(nextCoupling) - mTrainCalculation.getLengthMtoC(mCurrentCoupling)),
					(mTrainCalculation.getLengthCtoF1(nextCoupling) - mTrainCalculation.getLengthMtoC(mCurrentCoupling))
							+ mTrainCalculation.getLengthF1toF2(nextCoupling));

			// Let any listeners know we are on the first coupling now.
			for (MachineTrainChangeListener changeListener : mChangeListeners) {
				changeListener.onCouplingChanged(mCurrentCoupling);
			}

			return;
		}

		switch (mCurrentMeasureState.getId()) {
		case BaseStateMachine.STATE_RESULT_AS_FOUND_ID:
		case BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID:
			// Wraps around. With 3 couplings, coupling 2 goes to 0.
			newCoupling = (mCurrentCoupling + 1) % mCouplingsCount;
			break;
		case BaseStateMachine.STATE_REMEASURE:
			// Always start at coupling 0.
			newCoupling = FIRST_COUPLING;
			break;
		case BaseStateMachine.STATE_ALIGN_SHIM:
			newCoupling = (mCurrentCoupling - 1 + mCouplingsCount) % mCouplingsCount;
			break;
		case BaseStateMachine.STATE_ALIGN_VERTICAL:
			newCoupling = (mCurrentCoupling - 1 + mCouplingsCount) % mCouplingsCount;
			break;
		case BaseStateMachine.STATE_FULL_RESULT_FOUND_ID:
			newCoupling = FIRST_COUPLING;
			break;
		}

		// Update only if the coupling was changed.
		if (newCoupling != mCurrentCoupling) {
			onNewCoupling(newCoupling);
		}

	}

	/**
	 * Saves the current state to the bundle.
	 */
	public void storeStateToBundle(Bundle bundle) {
		Log.v(TAG, "StoreStateToBundle()");
		if (bundle == null) {
			Log.w(TAG, "Bundle is null. Aborting!");
			return;
		}

		// Get the number of value set for this alignment. Used when
		// restoring this value.
		int state = getCalculations().getMeasureState();
		bundle.putInt(STATE_MANAGER_SHAFT_CALC_STATE, state);

		// Save the measured value. Prefix the measured position with
		// a number incremental number.
		for (int i = 0; i < state; i++) {
			bundle.putDouble(STATE_MANAGER_STATIONARY_POS + i, getMeasuredStationaryPos(i));
			bundle.putDouble(STATE_MANAGER_MOVABLE_POS + i, getMeasuredMovablePos(i));
			bundle.putDouble(STATE_MANAGER_ROLL + i, getCalculations().getRoll(i));
		}

		// Save the number of couplings in the machine train.
		bundle.putInt(STATE_MANAGER_COUPLINGS_COUNT, mCouplingsCount);
		bundle.putInt(STATE_MANAGER_CURRENT_COUPLING, mCurrentCoupling);
		bundle.putInt(STATE_MANAGER_CURRENT_MOTOR, mCurrentMotor);
		bundle.putParcelable(STATE_MANAGER_TRAIN_CALC, mTrainCalculation);
		bundle.putBoolean(STATE_MANAGER_WAITING_TO_ALIGN, mWaitingToAlign);
		bundle.putBoolean(STATE_MANAGER_SHOULD_REMEASURE_FULL, mShouldRemeasureFull);
		bundle.putBoolean(STATE_MANAGER_ADJUSTMENT_DONE, mAdjustmentDone);
	}

	/**
	 * Restores the alignment to the previous state. All the stored/measured
	 * data is used to bring the calculation state back to the previously
	 * saved one.
	 * 
	 * @param bundle
	 *            the previously saved state. In most cases this parameter is
	 *            the output of {@link #storeStateToBundle(Bundle)} method.
	 */
	public void restoreStateFromBundle(Bundle bundle, MachineTrain machineTrain) {
		Log.v(TAG, "restoreStateFromBundle()");
		if (bundle == null) {
			Log.w(TAG, "Bundle is null. Aborting!");
			return;
		}

		// The current coupling must be read before setTrainCalculation(), which uses it to set the
		// distances.
		mCouplingsCount = bundle.getInt(STATE_MANAGER_COUPLINGS_COUNT);
		mCurrentCoupling = bundle.getInt(STATE_MANAGER_CURRENT_COUPLING);
		mCurrentMotor = bundle.getInt(STATE_MANAGER_CURRENT_MOTOR);

		setTrainCalculation((TrainCalculation) bundle.getParcelable(STATE_MANAGER_TRAIN_CALC));

		// onNewCoupling() sets the distances and notifies listeners, but it also marks the
		// coupling as unmeasured. The next line undoes that because the measured values are
		// restored below.
		onNewCoupling(mCurrentCoupling);
		mMeasureCoupling = false;

		for (MachineTrainChangeListener changeListener : mChangeListeners) {
			changeListener.onMotorChanged(mCurrentMotor);
		}

		mWaitingToAlign = bundle.getBoolean(STATE_MANAGER_WAITING_TO_ALIGN);
		mShouldRemeasureFull = bundle.getBoolean(STATE_MANAGER_SHOULD_REMEASURE_FULL);
		mAdjustmentDone = bundle.getBoolean(STATE_MANAGER_ADJUSTMENT_DONE);

		// Applied after the restored calculation is installed, so the machine's lengths and
		// coupling count are written into it and override the count read above.
		applyMachineSettings(machineTrain);

		// Put the Train machine values to the current calculation.
		int machineValuesCount = bundle.getInt(STATE_MANAGER_SHAFT_CALC_STATE);
		// Set the shaft calculation from the stored values.
		ShaftCalculation calculation = (ShaftCalculation) getCalculations();
		// Runs after applyMachineSettings() so the restored positions are not followed by further
		// setup of the calculation.
		for (int i = 0; i < machineValuesCount; i++) {
			calculation.setValuesForSC(bundle.getDouble(STATE_MANAGER_STATIONARY_POS + i),
					bundle.getDouble(STATE_MANAGER_MOVABLE_POS + i), bundle.getDouble(STATE_MANAGER_ROLL + i));
			setMeasuredStationaryPos(i, bundle.getDouble(STATE_MANAGER_STATIONARY_POS + i));
			setMeasuredMovablePos(i, bundle.getDouble(STATE_MANAGER_MOVABLE_POS + i));
		}
	}

	public int getCouplingsCount() {
		return mCouplingsCount;
	}

	public int getCurrentCoupling() {
		return mCurrentCoupling;
	}

	public int getCurrentMotor() {
		return mCurrentMotor;
	}
	
	public void remeasure() {
		Log.v(TAG, "remeasure()");
		// Ids 16, 47 and 48 first pick the next coupling via startMeasuring(). Any other state
		// measures the current coupling again.
		switch (mCurrentMeasureState.getId()) {
		case BaseStateMachine.STATE_REMEASURE:
		case BaseStateMachine.STATE_FULL_RESULT_FOUND_ID:
		case BaseStateMachine.STATE_FULL_RESULT_CORRECTED_ID:
			startMeasuring(true);
			break;
		default:
			measure();
		}
	}

	/**
	 * Start or continue measuring for the Train Fragment.
	 * 
	 * @param continueMeasuring
	 *            Start a free measure.
	 */
	@Override
	public void startMeasuring(boolean continueMeasuring) {
		Log.v(TAG, "readExtraData() " + continueMeasuring);
		mShouldRemeasureFull = false;

		// Select next coupling.
		decideNextCoupling();

		// Start measuring if needed.
		if (continueMeasuring) {
			measure();
		}

	}

	public void verticalAlignmentDone() {
		Log.v(TAG, "verticalAlignmentDone()");
		mWaitingToAlign = false;
		updateLiveAlignmentState(false);
	}

	public void horizontalAlignmentDone() {
		Log.d(TAG, "horizontalAlignmentDone() " + mTrainCalculation.isMotorLocked(mCurrentMotor - 1)
				+ " current motor " + mCurrentMotor);
		// The remeasure test below can only be true on coupling 0 with motor 1 while motor 0 is
		// unlocked. The excluded case needs motor 0 locked, so it never overlaps.
		updateLiveAlignmentState(false);

		// Check if the current motor has been adjusted in case it shouldn't.
		if (!checkAdjustmentDone()) {
			// Remeasure when adjusting motor 1 on the first coupling with motor
			// 0 unlocked, unless the last locked motor of the last coupling is
			// being adjusted.

			boolean remeasureNeeded = !(mCurrentCoupling == mCouplingsCount - 1
					&& mCurrentMotor == mCouplingsCount && mTrainCalculation.isMotorLocked(mCurrentMotor - 1))
					&& (mCurrentCoupling == FIRST_COUPLING && mCurrentMotor == 1 && !mTrainCalculation
							.isMotorLocked(0));

			// If we should remeasure needed.
			if (remeasureNeeded) {
				remeasureCoupling();
			} else {
				decideNextMotor();
				startVerticalAlignment();
			}

		} else {
			if (mCurrentMeasureState.getId() == BaseStateMachine.STATE_ALIGN_HORIZONTAL) {
				Log.d(TAG, "Remeasure()");
				mStateMachine.setState(RemeasureState.class);
			}
		}
	}

	public void startHorizontalAlignment() {
		Log.v(TAG, "startHorizontalAlignment()");
		updateLiveAlignmentState(true);
		mStateMachine.setState(AlignHorizontalState.class);
	}

	public void startVerticalAlignment() {

		Log.d(TAG, "startVerticalAlignment() mCurrentMotor: " + mCurrentMotor + " mCurrentCoupling: "
				+ mCurrentCoupling);

		// Let any listeners know is the coupling lock.
		for (MachineTrainChangeListener changeListener : mChangeListeners) {
			changeListener.isCurrentMotorLocked(mTrainCalculation.getLockedFoot1(), mTrainCalculation.getLockedFoot2());
		}

		// Motor n is measured on coupling n - 1. With 2 couplings, motor 1 uses coupling 0. The
		// last motor (index equal to the coupling count) does not trigger a new measurement.
		if (mMotorChanged && mCurrentMotor != mCouplingsCount) {
			Log.d(TAG, "startVerticalAlignment() measure: ");
			// We should measure after we are done.
			mWaitingToAlign = true;
			mMotorChanged = false;

			// Motor n is measured on coupling n - 1.
			if (mCurrentMotor > 0) {
				int newCoupling = mCurrentMotor - 1;

				// Update only if the coupling was changed.
				if (newCoupling != mCurrentCoupling) {
					onNewCoupling(newCoupling);
				}
			}
		}

		// Measure the new coupling first if needed.
		if (mMeasureCoupling) {
			measure();
		} else {

			// Update the screen visuals.
			for (ICalculationsListener listener : getListeners()) {

				((IShaftAlignmentCalculationsListener) listener)
						.onValue(mTrainCalculation.getHorizontalAngle(), mTrainCalculation.getHorizontalOffset(),
								mTrainCalculation.getComponent(mCurrentMotor).getFoot1().getX(), mTrainCalculation
										.getComponent(mCurrentMotor).getFoot2().getX(),
								mTrainCalculation.getVerticalAngle(), mTrainCalculation.getVerticalOffset(),
								mTrainCalculation.getComponent(mCurrentMotor).getFoot1().getY(), mTrainCalculation
										.getComponent(mCurrentMotor).getFoot2().getY(),
								mTrainCalculation.getHorizontalAngle(), mTrainCalculation.getVerticalAngle());
			}

			// The "live_shims" preference decides between the live vertical view and the shim
			// view. Only the live view keeps the periodic updates running.
			if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("live_shims", false)) {
				updateLiveAlignmentState(true);
				mStateMachine.setState(AlignVerticalState.class);
			} else {
				updateLiveAlignmentState(false);
				mStateMachine.setState(AlignShimState.class);
			}
		}
	}

	/**
	 * Builds the measurement result from the current calculation.
	 */
	public IMeasurementResult getMeasurementResult() {
		Log.v(TAG, "getMeasurementResult()");
		MachineTrainMeasurementResult measurement = new MachineTrainMeasurementResult();
		measurement.setHorizontalAngle(mCalculations.getHorizontalRatio());
		measurement.setHorizontalOffset(mCalculations.getHorizontalOffset());
		measurement.setVerticalAngle(mCalculations.getVerticalRatio());
		measurement.setVerticalOffset(mCalculations.getVerticalOffset());
		return measurement;
	}

	public void decideNextMotor() {
		Log.v(TAG, "decideNextMotor() Current motor: " + mCurrentMotor);

		int updatedMotor = mCurrentMotor;
		// Motors are numbered 0..couplings, so the coupling count is also the index of the last
		// motor. With 2 couplings the motors are 0, 1 and 2, and adjustment starts on motor 2, or
		// on motor 1 if motor 2 is locked.
		int maxCoupling = ((mTrainCalculation.getNbrOfCouplings() + 1) - 1); // (Motors - 1)
		if (mCurrentMotor == NOT_INIT) {
			// Start on the last motor, or the one before it if it is locked.
			if (mTrainCalculation.isMotorLocked(maxCoupling)) {
				updatedMotor = maxCoupling - 1;
			} else {
				updatedMotor = maxCoupling;
			}
		} else if (mCurrentMotor == FIRST_MOTOR) {
			// The first motor ends the adjustment.
			mAdjustmentDone = true;
		} else {
			int lockCheck = (mCurrentMotor - 1);
			// This should never happen anyway!
			if (lockCheck == NOT_INIT) {
				mAdjustmentDone = true;
				Log.w(TAG, "NOT_INIT encountered on other than first motor in adjustment. This should not happen");
			}
			// A locked neighbour is skipped. From motor 2 with motor 1 locked the next motor is 0,
			// and if motor 0 is the locked one the adjustment ends instead.
			if (mTrainCalculation.isMotorLocked(lockCheck)) {

				if (lockCheck == FIRST_MOTOR) {
					mAdjustmentDone = true;
				} else {
					updatedMotor = lockCheck - 1;
				}
			} else {
				updatedMotor = lockCheck;
			}
		}

		// mAdjustmentDone only lives for this call: it blocks the motor change below and is
		// cleared again at once.
		if (mAdjustmentDone) {
			mAdjustmentDone = false;
		} else if (updatedMotor != mCurrentMotor) {

			mMotorChanged = true;
			mShouldRemeasureFull = false;

			// Let any listeners know we are on a different motor now.
			for (MachineTrainChangeListener changeListener : mChangeListeners) {
				changeListener.onMotorChanged(updatedMotor);
			}

			mTrainCalculation.setMotor(updatedMotor);

			// Check if it's needed to go one coupling before.
			if (updatedMotor < mCurrentMotor - 1) {
				onNewCoupling(mCurrentCoupling - 1);
			}
			// The coupling switch above must happen before the current motor is updated, since the
			// offsets are then stored for the coupling that is current at this point.
			mCurrentMotor = updatedMotor;
			mTrainCalculation.setResultOffset(mCurrentCoupling, mCalculations.getHorizontalOffset(),
					mCalculations.getVerticalOffset(), mCalculations.getHorizontalRatio(),
					mCalculations.getVerticalRatio());
			// Check if we need to change something with lockedFoot calculations.

			mTrainCalculation.updateLockedFeetConditionally();

			// Update the visuals immediately.
			for (ICalculationsListener listener : getListeners()) {

				((IShaftAlignmentCalculationsListener) listener)
						.onValue(mTrainCalculation.getHorizontalAngle(), mTrainCalculation.getHorizontalOffset(),
								mTrainCalculation.getComponent(mCurrentMotor).getFoot1().getX(), mTrainCalculation
										.getComponent(mCurrentMotor).getFoot2().getX(),
								mTrainCalculation.getVerticalAngle(), mTrainCalculation.getVerticalOffset(),
								mTrainCalculation.getComponent(mCurrentMotor).getFoot1().getY(), mTrainCalculation
										.getComponent(mCurrentMotor).getFoot2().getY(),
								mTrainCalculation.getHorizontalAngle(), mTrainCalculation.getVerticalAngle());
			}
		}
	}

	@Override
	public void applyMachineSettings(Machine machine) {
		Log.v(TAG, "applyMachineSettings()");

		MachineTrain machineTrain = (MachineTrain) machine;

		// Save the number of couplings in the machine train.
		mCouplingsCount = machineTrain.getCouplings().size();
		mTrainCalculation.setCouplingsCount(machineTrain.getCouplings().size());

		for (int i = 0; i < machineTrain.getComponents().size(); i++) {
			MachineComponent component = machineTrain.getComponents().get(i);
			// Component 0 has no coupling in front of it and the last component none behind it, so
			// those lengths are skipped.
			if (i != 0) {
				mTrainCalculation.setLengthCtoF1(i, component.getLengthCToF1());
			}
			mTrainCalculation.setLengthF1toF2(i, component.getLengthF1ToF2());
			if (i != (machineTrain.getComponents().size() - 1)) {
				mTrainCalculation.setLengthF2toC(i, component.getLengthF2ToC());
			}
		}

		for (int i = 0; i < machineTrain.getCouplings().size(); i++) {
			MachineCoupling coupling = machineTrain.getCouplings().get(i);
			// Coupling i lies between component i and component i + 1.
			mTrainCalculation.setLengthMtoC(i, coupling.getLengthMUToC());
			mTrainCalculation.setLengthStoC(i, coupling.getLengthSUToC());
		}

		// The calculation of the current coupling takes the new distances too.
		if (mCurrentCoupling != NOT_INIT) {
			setTrainCalculation(mTrainCalculation);
		}
	}

	public void addMachineTrainChangeListener(MachineTrainChangeListener listener) {
		mChangeListeners.add(listener);
	}

	/**
	 * Stores the result offsets for the current coupling before broadcasting.
	 */
	@Override
	public void broadcastValues() {
		Log.v(TAG, "broadcastValues()");
		Log.v(TAG, "Calculations horizontalOffset: " + mCalculations.getHorizontalOffset() + " verticalOffset: "
				+ mCalculations.getVerticalOffset() + " horizontalAngle: " + mCalculations.getHorizontalAngle()
				+ " verticalAngle: " + mCalculations.getVerticalAngle() + " horizontalRatio: "
				+ mCalculations.getHorizontalRatio() + " verticalRatio: " + mCalculations.getVerticalRatio());

		// Collect offset values made from the measurement.
		mTrainCalculation.setResultOffset(mCurrentCoupling, mCalculations.getHorizontalOffset(),
				mCalculations.getVerticalOffset(), mCalculations.getHorizontalAngle(), mCalculations.getVerticalAngle());
		// Update the free feet conditionally.

		mTrainCalculation.updateLockedFeetConditionally();

		super.broadcastValues();
	}

	@Override
	public void broadcastLiveValues() {
		Log.v(TAG, "broadcastLiveValues() currentCoupling: " + mCurrentCoupling + " currentMotor " + mCurrentMotor);
		mTrainCalculation.setLiveCouplingOffset(mCurrentCoupling, mCalculations.getHorizontalOffsetLive(),
				mCalculations.getVerticalOffsetLive(), mCalculations.getHorizontalAngleLive(),
				mCalculations.getVerticalAngleLive());

		// Iterates over a copy, so a listener that changes the listener list during the callback
		// does not break the loop.
		ArrayList<ICalculationsListener> listeners = new ArrayList<ICalculationsListener>(getListeners());
		for (ICalculationsListener listener : listeners) {
			((IShaftAlignmentCalculationsListener) listener)
					.onLiveValue(mTrainCalculation.getComponent(mCurrentMotor).hAngle,
							mTrainCalculation.getComponent(mCurrentMotor).hOffset,
							mTrainCalculation.getComponent(mCurrentMotor).getFoot1Live().getX(), mTrainCalculation
									.getComponent(mCurrentMotor).getFoot2Live().getX(),
							mTrainCalculation.getComponent(mCurrentMotor).vAngle,
							mTrainCalculation.getComponent(mCurrentMotor).vOffset,
							mTrainCalculation.getComponent(mCurrentMotor).getFoot1Live().getY(), mTrainCalculation
									.getComponent(mCurrentMotor).getFoot2Live().getY(),
							mTrainCalculation.getComponent(mCurrentMotor).hAngle,
							mTrainCalculation.getComponent(mCurrentMotor).vAngle);
		}
	}

	public TrainCalculation getTrainCalculation() {
		return mTrainCalculation;
	}

	public void setTrainCalculation(TrainCalculation trainCalculation) {
		Log.v(TAG, "setTrainCalculation()");
		mTrainCalculation = trainCalculation;

		// The new calculation needs the distances of the current coupling, read from the component
		// after it.
		int nextCoupling = mCurrentCoupling + 1;
		mCalculations.setLDSOfs(mTrainCalculation.getLengthStoC(mCurrentCoupling),
				mTrainCalculation.getLengthMtoC(mCurrentCoupling),
				(mTrainCalculation.getLengthCtoF1(nextCoupling) - mTrainCalculation.getLengthMtoC(mCurrentCoupling)),
				(mTrainCalculation.getLengthCtoF1(nextCoupling) - mTrainCalculation.getLengthMtoC(mCurrentCoupling))
						+ mTrainCalculation.getLengthF1toF2(nextCoupling));
	}

	/**
	 * Unlike onNewCoupling(), this leaves the distances, flags and stored measurements untouched.
	 */
	public void setCurrentCoupling(int currentCoupling) {
		Log.v(TAG, "setCurrentCoupling() " + currentCoupling);
		mCurrentCoupling = currentCoupling;

		for (MachineTrainChangeListener changeListener : mChangeListeners) {
			changeListener.onCouplingChanged(mCurrentCoupling);
		}
		if (mCurrentMeasureState instanceof MachineTrainFreeMeasuringState) {
			((MachineTrainFreeMeasuringState) mCurrentMeasureState)
					.setTitleArg(CouplingHelper.resolveCouplingKey(mCurrentCoupling));
		}
	}

	public void setCurrentMotor(int currentMotor) {
		Log.v(TAG, "setCurrentMotor() " + currentMotor);
		mCurrentMotor = currentMotor;

		// NOT_INIT is stored but not reported to listeners.
		if (currentMotor == NOT_INIT) {
			return;
		}
		// Let any listeners know we have a new motor now.
		for (MachineTrainChangeListener changeListener : mChangeListeners) {
			changeListener.onMotorChanged(mCurrentMotor);
		}
	}

	private class LiveAlignment implements Runnable {
		private static final long RERUN_TIME = 100;

		/**
		 * The Handler binds to the Looper of the thread that creates the manager, so run()
		 * executes on that thread.
		 */
		private final Handler mHandler = new Handler();
		private boolean mIsRunning = false;

		@Override
		public void run() {
			setLiveValues();

			runConditionally();
		}

		private void runConditionally() {
			// Reschedules itself every 100 ms for as long as mIsRunning stays set.
			if (mIsRunning) {
				mHandler.postDelayed(this, RERUN_TIME);
			}
		}

		public void setRunning(boolean enable) {
			Log.v(TAG, "LiveAlignment:setRunning() " + enable);
			mIsRunning = enable;

			// Removing pending posts first keeps repeated enables from starting a second loop. The
			// first update after an enable comes after RERUN_TIME, not at once.
			mHandler.removeCallbacks(this);
			runConditionally();
		}
	}
}
