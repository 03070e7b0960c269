/*
 * Guides the user through fixed rotation positions during a measurement. It reacts to measurement
 * state changes by choosing a clock position (nine, twelve or three), converting it to a roll
 * angle, setting that as the target roll and animating the arrow and measuring-unit roll of the GL
 * view toward it. mMeasuredPositions holds the ordinals of the positions already used, so the
 * third measurement can pick the side not yet taken. The list is cleared at measurement 1 and on a
 * full result, and it can be saved to and restored from a Bundle. Some transitions post the
 * animation with a delay, and demo mode forwards matching demo events to the sensor service.
 */
package com.soltador.common.helper;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.soltador.common.activity.BaseSensorActivity;
import com.soltador.common.measurement.IMeasurementManager;
import com.soltador.common.measurement.LaserMeasurementManager;
import com.soltador.common.measurement.fragment.AbstractMeasurementControlFragment;
import com.soltador.common.measurement.listener.IMeasureStateListener;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.SensorService;
import com.soltador.math.FloatMath;
import com.soltador.opengllib.AbstractGLSurfaceView;
import com.soltador.utilities.Log;

import java.util.ArrayList;

public class FixedPositionsHelper implements IMeasureStateListener {
    private static final String TAG = "FixedPositionsHelper";
    /**
     * Both animations start together, but the unit animation runs longer and only its end
     * re-enables the record button, so recording stays blocked for about 2500 ms after each move.
     */
    public static final int ARROW_ANIMATION_LENGTH = 1500;
    public static final int MEASURING_UNIT_ANIMATION_LENGTH = 2500;
    /**
     * Equals the roll for NINE; onToggled93Pressed compares the new target with it to decide
     * whether the measurement is reversed.
     */
    public static final float FIXED_POSITIONS_START = FloatMath.HALF_PI;
    private AbstractGLSurfaceView mGLSurfaceView;
    private IMeasureState mCurrentMeasureState;
    private IMeasurementManager mMeasurementManager;
    /**
     * Starts at NINE with its matching roll, so the two fields agree before the first state
     * arrives.
     */
    private float mCurrentFixedPositionTargetRoll = FIXED_POSITIONS_START;
    private RotationPos mCurrentPosition = RotationPos.NINE;
    private ObjectAnimator mArrowRollAnimator;
    private ObjectAnimator mUnitRollAnimator;
    private BaseSensorActivity<?, ?> mActivity;
    private AbstractMeasurementControlFragment mMeasurementControlFragment;
    /**
     * Holds RotationPos ordinals (NINE=0, TWELVE=1, THREE=2) as Integers so the list fits in a
     * Bundle; reordering the enum would change what saved lists mean.
     */
    private ArrayList<Integer> mMeasuredPositions = new ArrayList<Integer>();
    /**
     * Chooses trainRollCheck instead of shaftRollCheck; it must be set before measurement 1 is
     * reached to affect the starting side.
     */
    private boolean mUseTrainRollCheck;

    public FixedPositionsHelper(AbstractGLSurfaceView glSurfaceView, AbstractMeasurementControlFragment measurementControlFragment,
                                IMeasurementManager measurementManager, BaseSensorActivity<?, ?> activity) {
        mGLSurfaceView = glSurfaceView;
        mMeasurementControlFragment = measurementControlFragment;
        mMeasurementManager = measurementManager;
        mActivity = activity;
    }

    /**
     * Only stores the roll; the caller still has to call startFixedPositionAnimation to move the
     * view.
     */
    private void setCurrentFixedPositionTarget(float roll) {
        Log.d(TAG, "setCurrentFixedPositionTarget(" + roll + ")");
        mCurrentFixedPositionTargetRoll = roll;
    }

    @SuppressWarnings("unused")
    private void setLastFixedPositionTarget(float roll) {
        Log.d(TAG, "setLastFixedPositionTarget(" + roll + ")");
    }

    /**
     * One animator is created once and reused. With a single float value, an ObjectAnimator reads
     * its start value from the view's property getter when it starts, so each run animates from
     * the current arrow roll to the new target.
     */
    private ObjectAnimator initArrowRollAnimator(float roll) {
        Log.d(TAG, "initArrowRollAnimator(" + roll + ")");
        if (mArrowRollAnimator == null) {
            mArrowRollAnimator = ObjectAnimator.ofFloat(mGLSurfaceView, "fixedPositionArrowRoll", roll);
            mArrowRollAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            mArrowRollAnimator.setDuration(ARROW_ANIMATION_LENGTH);
            // With auto-cancel off, starting another animator on the same property does not cancel
            // this one.
            mArrowRollAnimator.setAutoCancel(false);
        } else {
            mArrowRollAnimator.setFloatValues(roll);
        }
        return mArrowRollAnimator;
    }

    private ObjectAnimator initUnitRollAnimator(float roll) {
        Log.d(TAG, "initUnitRollAnimator(" + roll + ")");
        if (mUnitRollAnimator == null) {
            mUnitRollAnimator = ObjectAnimator.ofFloat(mGLSurfaceView, "fixedPositionUnitRoll", roll);
            mUnitRollAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            mUnitRollAnimator.setDuration(MEASURING_UNIT_ANIMATION_LENGTH);
            mUnitRollAnimator.setAutoCancel(false);
            // The end listener is added only when the animator is created, so repeated calls do
            // not stack listeners.
            mUnitRollAnimator.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    Log.d(TAG, "initUnitRollAnimator() end");
                    // onAnimationEnd also fires after a cancel, so the toggling flag is cleared
                    // and recording is re-enabled even when the move is interrupted.
                    mMeasurementControlFragment.setIsToggling93(false);
                    mMeasurementControlFragment.enableRecordButton();
                }
            });
        } else {
            mUnitRollAnimator.setFloatValues(roll);
        }
        return mUnitRollAnimator;
    }

    /**
     * Uses the target roll field, so callers must update it first. mCurrentMeasureState must
     * already be set by onNewMeasurementState, otherwise the last line throws.
     */
    private void startFixedPositionAnimation() {
        Log.d(TAG, "startFixedPositionAnimation() " + mCurrentFixedPositionTargetRoll);
        initArrowRollAnimator(mCurrentFixedPositionTargetRoll).start();
        initUnitRollAnimator(mCurrentFixedPositionTargetRoll).start();

        mCurrentMeasureState.setTargetRoll(mCurrentFixedPositionTargetRoll);
    }

    @Override
    public void onNewMeasurementState(final IMeasureState newState) {
        // Delayed runnables call startFixedPositionAnimation later, which then uses whatever state
        // is stored here when the delay expires, not necessarily newState.
        mCurrentMeasureState = newState;
        // new Handler() binds to the calling thread's Looper, so this callback must run on a
        // thread that has one, such as the main thread.
        Handler handler;
        switch (newState.getId()) {
            case BaseStateMachine.STATE_MEASURE_1_FOUND_ID:
            case BaseStateMachine.STATE_MEASURE_1_CORRECTED_ID:
                // Measurement 1 starts a fresh position history.
                mMeasuredPositions.clear();
                // The starting side comes from the movable part's current roll. With the shaft
                // check, roll -0.3 gives THREE and roll 0.2 gives NINE. With the train check, roll
                // 1.0 gives THREE and roll 0.5 gives NINE.
                float roll = mGLSurfaceView.getMovablePart().getLocalRotation().getRoll();
                if (mUseTrainRollCheck)
                    if (trainRollCheck(roll))
                        mCurrentPosition = RotationPos.THREE;
                    else
                        mCurrentPosition = RotationPos.NINE;
                else
                if (shaftRollCheck(roll))
                    mCurrentPosition = RotationPos.THREE;
                else
                    mCurrentPosition = RotationPos.NINE;
                mCurrentFixedPositionTargetRoll = resolveRotationForPosition(mCurrentPosition);

                mMeasuredPositions.add(mCurrentPosition.ordinal());
                mMeasurementManager.getCurrentMeasureState()
                        .setTargetRoll(mCurrentFixedPositionTargetRoll);
                // The same target roll is fed as a fake roll to both the movable and the
                // stationary rotation helpers.
                mMeasurementManager
                        .getDeviceRotationHelper(DeviceType.MOVABLE)
                        .onFakeRollValue(mCurrentFixedPositionTargetRoll);
                mMeasurementManager
                        .getDeviceRotationHelper(DeviceType.STATIONARY)
                        .onFakeRollValue(mCurrentFixedPositionTargetRoll);

                // Animation starts 3000 ms after the state change; the target roll is already set
                // on the state before that.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startFixedPositionAnimation();
                    }
                }, 3000);

                break;
            // A full result ends the sequence, so the history is emptied for the next run.
            case BaseStateMachine.STATE_FULL_RESULT_FOUND_ID:
            case BaseStateMachine.STATE_FULL_RESULT_CORRECTED_ID:
                mMeasuredPositions.clear();
                break;
            // Vertical alignment moves to TWELVE (roll 0) unless already there. The animation and
            // the demo event follow after 5000 ms.
            case BaseStateMachine.STATE_ALIGN_VERTICAL:
                if (mCurrentPosition != RotationPos.TWELVE) {
                    mCurrentPosition = RotationPos.TWELVE;
                    setCurrentFixedPositionTarget(resolveRotationForPosition(mCurrentPosition));
                }
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startFixedPositionAnimation();
                        // Demo mode and service availability are checked when the runnable runs,
                        // not when the state arrives.
                        if (mActivity.isDemoMode() && mActivity.getSensorService() != null) {
                            try {
                                mActivity.getSensorService().onDemoEvent(SensorService.DEMO_REQUEST_ALIGN_VERTICAL);
                            } catch (RemoteException e) {
                                Log.e(TAG, "Failed to queue demo event.", e);
                            }
                        }
                    }
                }, 5000);
                break;
            // Horizontal alignment leaves TWELVE for THREE and keeps NINE or THREE as it is; the
            // animation follows after 3000 ms.
            case BaseStateMachine.STATE_ALIGN_HORIZONTAL:
                if (mCurrentPosition == RotationPos.TWELVE) {
                    mCurrentPosition = RotationPos.THREE;
                    setCurrentFixedPositionTarget(resolveRotationForPosition(mCurrentPosition));
                }
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startFixedPositionAnimation();
                        if (mActivity.isDemoMode() && mActivity.getSensorService() != null) {
                            try {
                                mActivity.getSensorService().onDemoEvent(SensorService.DEMO_REQUEST_ALIGN_HORIZONTAL);
                            } catch (RemoteException e) {
                                Log.e(TAG, "Failed to queue demo event.", e);
                            }
                        }
                    }
                }, 3000);
                break;
            // Measurement 2 always uses TWELVE and animates immediately, with no delay.
            case BaseStateMachine.STATE_MEASURE_2_FOUND_ID:
            case BaseStateMachine.STATE_MEASURE_2_CORRECTED_ID:
                mCurrentPosition = RotationPos.TWELVE;
                mMeasuredPositions.add(mCurrentPosition.ordinal());
                setCurrentFixedPositionTarget(resolveRotationForPosition(mCurrentPosition));
                mMeasurementManager.getCurrentMeasureState()
                        .setTargetRoll(mCurrentFixedPositionTargetRoll);
                startFixedPositionAnimation();
                break;

            // Picks the side not used yet. For example, measurement 1 at THREE gives [2],
            // measurement 2 adds TWELVE to give [2, 1], and since 0 (NINE) is absent, measurement
            // 3 goes to NINE.
            case BaseStateMachine.STATE_MEASURE_3_FOUND_ID:
            case BaseStateMachine.STATE_MEASURE_3_CORRECTED_ID:
                if (mMeasuredPositions.contains(RotationPos.NINE.ordinal())) {
                    mCurrentPosition = RotationPos.THREE;
                } else {
                    mCurrentPosition = RotationPos.NINE;
                }
                mCurrentFixedPositionTargetRoll = resolveRotationForPosition(mCurrentPosition);
                mMeasuredPositions.add(mCurrentPosition.ordinal());
                setCurrentFixedPositionTarget(mCurrentFixedPositionTargetRoll);
                mMeasurementManager.getCurrentMeasureState()
                        .setTargetRoll(mCurrentFixedPositionTargetRoll);
                startFixedPositionAnimation();
                break;
            default:
                break;
        }
    }

    /**
     * Saved under the key "MEASURED_POSITIONS"; restoreFromBundle reads the same key.
     */
    public void storeSavedState(Bundle outState) {
        outState.putIntegerArrayList("MEASURED_POSITIONS", mMeasuredPositions);
    }

    /**
     * savedInstanceState must be non-null. When the key is absent, the current list is kept.
     */
    public void restoreFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState.getIntegerArrayList("MEASURED_POSITIONS") != null) {
            mMeasuredPositions = savedInstanceState.getIntegerArrayList("MEASURED_POSITIONS");
        }
    }

    /**
     * Flips between NINE and THREE, and from TWELVE it goes to NINE. The new side replaces the
     * old one in the recorded positions, so states 4 and 7 pick the other side. In demo mode the
     * event depends on state 2, 5 or 15 and the new position; any other state sends -1. Demo mode
     * also requires a LaserMeasurementManager for the cast.
     */
    public void onToggled93Pressed() {
        Log.d(TAG, "onToggled93Pressed()");
        // Integer.valueOf makes this remove the element by value; a plain int would call remove by
        // index instead. Only the first matching entry is removed.
        mMeasuredPositions.remove(Integer.valueOf(mCurrentPosition.ordinal()));
        if (mCurrentPosition == RotationPos.NINE) {
            mCurrentPosition = RotationPos.THREE;
        } else {
            mCurrentPosition = RotationPos.NINE;
        }
        mMeasuredPositions.add(mCurrentPosition.ordinal());
        float target = resolveRotationForPosition(mCurrentPosition);
        // The target goes to the manager's current state here, and startFixedPositionAnimation
        // also sets it on the last state received by the listener.
        mMeasurementManager.getCurrentMeasureState().setTargetRoll(target);
        setCurrentFixedPositionTarget(target);
        startFixedPositionAnimation();
        if (mActivity.isDemoMode() && mActivity.getSensorService() != null) {
            int demoEvent = -1;
            if (mMeasurementManager.getCurrentMeasureState().getId() == BaseStateMachine.STATE_MEASURE_1_FOUND_ID) {
                demoEvent = (mCurrentPosition == RotationPos.NINE) ? SensorService.DEMO_REQUEST_9_O_CLOCK_FOUND : SensorService.DEMO_REQUEST_3_O_CLOCK_FOUND;
            } else if (mMeasurementManager.getCurrentMeasureState().getId() == BaseStateMachine.STATE_MEASURE_1_CORRECTED_ID) {
                demoEvent = (mCurrentPosition == RotationPos.NINE) ? SensorService.DEMO_REQUEST_9_O_CLOCK_CORRECTED : SensorService.DEMO_REQUEST_3_O_CLOCK_CORRECTED;
            } else if (mMeasurementManager.getCurrentMeasureState().getId() == BaseStateMachine.STATE_ALIGN_HORIZONTAL) {
                demoEvent = (mCurrentPosition == RotationPos.NINE) ? SensorService.DEMO_REQUEST_ALIGN_HORIZONTAL_NINE : SensorService.DEMO_REQUEST_ALIGN_HORIZONTAL;
            }
            try {
                mActivity.getSensorService().onDemoEvent(demoEvent);
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to queue demo event.", e);
            }
            ((LaserMeasurementManager) mMeasurementManager).updateReverseMeasurementValue(target != FIXED_POSITIONS_START);
        }
    }

    /**
     * Re-animates toward the current side unless at TWELVE. Afterward the manager's current state
     * target is overwritten with the movable helper's fake roll, so that value is the one left on
     * that state.
     */
    public void onRemeasure() {
        if (mCurrentPosition != RotationPos.TWELVE) {
            setCurrentFixedPositionTarget(resolveRotationForPosition(mCurrentPosition));
            startFixedPositionAnimation();
        }
        mMeasurementManager.getCurrentMeasureState().setTargetRoll(mMeasurementManager
                .getDeviceRotationHelper(DeviceType.MOVABLE)
                .getFakeRoll());
    }

    /**
     * NINE maps to π/2, TWELVE to 0 and THREE to -π/2; any constant not listed yields NaN.
     */
    private float resolveRotationForPosition(RotationPos position) {
        switch (position) {
            case NINE:
                return FloatMath.HALF_PI;
            case TWELVE:
                return 0;
            case THREE:
                return -FloatMath.HALF_PI;
            default:
                return Float.NaN;
        }
    }

    public void setUseTrainRollCheck(boolean useTrainRollCheck) {
        this.mUseTrainRollCheck = useTrainRollCheck;
    }

    private boolean shaftRollCheck(float roll) {
        return roll < 0;
    }

    /**
     * The comparison is strict, so a roll of exactly this value still selects NINE.
     */
    private boolean trainRollCheck(float roll) {
        // quarter turn of pi (pi / 4)
        return roll > 0.7853982F;
    }

    /**
     * Ordinals of these constants are stored in mMeasuredPositions and in saved Bundles, so their
     * order matters.
     */
    private enum RotationPos {
        NINE,
        TWELVE,
        THREE
    }
}
