/*
 * Turns feedback from a stationary and a movable measuring unit into one warning state, with a
 * localized title and description, and pushes it to registered listeners. Rotation, distance,
 * battery, connection and measurement-state callbacks each update per-unit flags or the shared
 * backlash counter, then call updateWarningMessage. That method rates each unit with
 * evaluateWarningState and keeps whichever State has the larger ordinal. A unit counts as
 * unconnected until onCalibrationData supplies its MeasuringUnit, and its laser warnings appear
 * only once its laser-control flag is set. Demo mode drops rotation and distance feedback and
 * resets the flags.
 */
package com.soltador.common.object;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.RemoteException;

import com.soltador.common.R;
import com.soltador.common.measurement.listener.IDeviceDistanceListener;
import com.soltador.common.measurement.listener.IDeviceRotationListener;
import com.soltador.common.measurement.listener.IMeasureStateListener;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.IBatteryListener;
import com.soltador.common.service.IConnectionListener;
import com.soltador.common.service.SensorState;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of the measurement state and updates warning messages on certain
 * events.
 */
public class ShaftWarning implements IDeviceRotationListener, IDeviceDistanceListener, IMeasureStateListener {

    private static final String TAG = "ShaftWarning";
    /**
     * Angle in degrees; the tolerance field below holds the same angle in radians, so 2 degrees
     * becomes about 0.0349 rad.
     */
    public static final double ANGLE_THRESHOLD = 2;
    /**
     * Battery percentage below which a unit is flagged low: a report of 9 sets the flag and a
     * report of 10 clears it.
     */
    private static final int BATTERY_LOW_LEVEL_WARNING = 10;
    /**
     * Magnitude the backlash counter is clamped to in both directions, which gives the hysteresis
     * traced in checkRoll.
     */
    private static final int BACKLASH_LEVEL_WARNING = 40; // in samples

    private Context mContext;
    private State mWarningState = State.STATE_NONE;

    // Laser-centre and edge values:
    private static final double CENTER_VALUE = 0.002;
    /**
     * Thresholds on the absolute distance feedback. Before measuring, a value above CENTER_VALUE
     * means not centred; once measuring, a value above NEAR_EDGE_VALUE means near the edge.
     */
    private static final double NEAR_EDGE_VALUE = 0.007;
    private static final int NOT_INIT = -1;
    /**
     * While true, rotation and distance feedback are dropped, but battery, connection and
     * measurement-state callbacks still recompute the warning.
     */
    private boolean mDemoMode = false;

    /**
     * Per-unit results of the latest evaluation, sent to listeners alongside the combined
     * mWarningState.
     */
    private State mLastStateMovable = State.STATE_NONE;
    private State mLastStateStationary = State.STATE_NONE;

    private double mBacklashTolerance = Math.toRadians(ANGLE_THRESHOLD);

    /**
     * Stationary-unit flags set from distance feedback; the laser-control flag decides whether
     * evaluateWarningState looks at them.
     */
    private boolean mStationaryNoLaser;
    private boolean mLaserControlStationary;
    private boolean mStationaryNotCentered;
    private boolean mStationaryNearEdge;

    /**
     * Movable-unit counterparts of the stationary laser flags, following the same rules.
     */
    private boolean mMovableNoLaser;
    private boolean mLaserControlMovable;
    private boolean mMovableNotCentered;
    private boolean mMovableNearEdge;

    /**
     * Set from pitch only while mUseUpsideDown is on; when it is off they keep their last value
     * but are ignored when rating a unit.
     */
    private boolean mMovableUpsideDown;
    private boolean mStationaryUpsideDown;

    /**
     * Off by default, so upside-down checks stay disabled until toggleUpsideDown(true) is called.
     */
    private boolean mUseUpsideDown=false;

    /**
     * Holds the last resolved strings: they stay null until the first state that has text, and are
     * not reset when the state returns to STATE_NONE.
     */
    private String mWarningText;

    private String mWarningDescription;

    /**
     * Written by BatteryStub from battery reports and cleared by clearWarnings.
     */
    private boolean mStationaryBatteryLevelLow;

    private boolean mMovableBatteryLevelLow;

    /**
     * Null until onCalibrationData supplies the unit; a null unit makes that side report
     * STATE_NO_CONNECTION.
     */
    private MeasuringUnit mStationary;

    private MeasuringUnit mMovable;

    /**
     * Created once in the constructor and handed out by getBatteryStub and getConnectionListener;
     * their callbacks write into this object's fields.
     */
    private BatteryStub mBatteryStub;

	private ConnectionListener mConnectionListener;

    // mBacklashWarning is used to be able to use a bit of hysteresis
    private int mBacklashWarning;

    /**
     * Latest roll of each unit, in radians as checkRoll converts it; a unit that has not reported
     * yet contributes 0.
     */
    private float mOldRollMovable;

    private float mOldRollStationary;

    /**
     * Difference in degrees between the two rolls above which a sample counts towards backlash.
     */
    private static final float ROTATION_DIFF_TRESHOLD = 2F;
    
    /**
     * On by default; when off, the backlash counter still runs but is ignored when a unit is
     * rated.
     */
    private boolean mUseBacklash=true;

    /**
     * False in the four states listed in onNewMeasurementState. It chooses between the not-centred
     * and near-edge checks, and between the angle-difference and backlash warnings.
     */
    private boolean mMeasurementStarted;

    /**
     * Listeners notified on every recompute; null entries may be added and are skipped.
     */
    private List<ShaftWarningListener> mWarningListeners = new ArrayList<ShaftWarning.ShaftWarningListener>(); 

    /**
     * Constant order is severity order, because updateWarningMessage keeps the larger ordinal of
     * the two units. Moving a constant changes which warning wins: STATE_NO_LASER on one side and
     * STATE_UPSIDE_DOWN on the other report STATE_UPSIDE_DOWN. evaluateWarningState never returns
     * STATE_DEFAULT or STATE_END.
     */
    public static enum State {
        STATE_NONE, // OK
        STATE_DEFAULT,
        STATE_BATTERY_LOW, // low
        STATE_BACKLASH,
        STATE_ANGLE_DIFF, // Indicator to tell user the angle diff is bigger
                          // than
                          // supported
        STATE_NEAR_EDGE,
        STATE_NOT_CENTERED, // Both Sensors not centred or one
        STATE_NO_LASER,
        STATE_UPSIDE_DOWN,
        STATE_NO_CONNECTION,
        STATE_END
    }

    /**
     * Receives the combined state first, then the stationary and movable states.
     */
    public interface ShaftWarningListener {
        void onWarning(State state, State stationaryState, State movableState);
    }

    /**
     * The context is kept for the string lookups done when the warning text is resolved.
     */
    public ShaftWarning(Context context) {
        mContext = context;
        mBatteryStub = new BatteryStub();
        mConnectionListener = new ConnectionListener();
    }

    @Override
    public void onDistanceMeasurementValue(DeviceType deviceType, double distance) {
        // NOT USED, we are using onDistanceFeedback instead
    }

    @Override
    public void onRotationMeasurementValue(DeviceType deviceType, float roll, float pitch) {
        // NOT USED, we are using onRotationFeedBack instead
    }

    @Override
    public void onRotationFeedbackValue(DeviceType deviceType, float roll, float pitch) {
        // In demo mode the stored rolls, backlash counter and upside-down flags are left
        // untouched.
        if (mDemoMode)
            return;

        boolean changed = false;

        // Only the reporting unit's roll is replaced; the other keeps its last value, so the two
        // can be compared on every sample.
        switch (deviceType) {
            case STATIONARY:
                this.mOldRollStationary = roll;
                break;
            case MOVABLE:
                this.mOldRollMovable = roll;
                break;
            default:
                break;
        }

        
        
        // The counter runs on each sample from either unit, so two units reporting in turn advance
        // it twice per round.
        changed |= checkRoll(mOldRollStationary, mOldRollMovable);

        
        if(mUseUpsideDown){
            if (deviceType == DeviceType.STATIONARY) {
                    // Pitch arrives in radians. Stationary counts as upside down below -45 degrees
                    // and movable above +45, so a pitch of -1.0 rad, about -57 degrees, flags the
                    // stationary unit.
                    boolean isNegative = Math.toDegrees(pitch) < -45;
                    changed |= setStationarySetUpsideDown(isNegative);
            } else if (deviceType == DeviceType.MOVABLE) {
                    boolean isPositive = Math.toDegrees(pitch) > 45;
                    changed |= setMovableSetUpsideDown(isPositive);
            }

        }

        // Recomputing only when a flag flips or the backlash counter crosses zero keeps listeners
        // from being called on every sample.
        if (changed)
            updateWarningMessage();
    }

    @Override
    public void onDistanceFeedbackValue(DeviceType deviceType, double distance) {
        // Demo mode leaves the laser flags unchanged.
        if (mDemoMode)
            return;

        boolean changed = false;

        double feedbackValue = distance;

        if (deviceType == DeviceType.STATIONARY) {
            // A NaN reading means no laser. Math.abs keeps NaN and every comparison with NaN is
            // false, so such a reading falls through to the last branch and clears the not-centred
            // and near-edge flags.
            changed |= setStationaryNoLaser(Double.valueOf(feedbackValue).isNaN());

            double diffValue = Math.abs(feedbackValue);

            // if we are not in measurement and the sensor is not on top of the
            // laser...
            if (diffValue > CENTER_VALUE && !mMeasurementStarted) {
                // Before measuring, a reading above the centre value only sets not-centred; the
                // near-edge flag keeps its old value, which not-centred outranks anyway.
                changed |= setStationaryNotCentered(true);
            }
            // else if measurement is started... (MeasureState is started or
            // higher), anything can happen
            else if (diffValue > NEAR_EDGE_VALUE) {
                // Once measuring, 0.005 clears both flags and 0.01 sets near-edge; before
                // measuring, 0.005 already counts as not centred.
                changed |= setStationaryNearEdge(true);
                changed |= setStationaryNotCentered(false);
            } else {
                changed |= setStationaryNearEdge(false);
                changed |= setStationaryNotCentered(false);
            }

        } else if (deviceType == DeviceType.MOVABLE) {
            // Same rules as the stationary branch, applied to the movable flags.
            changed |= setMovableNoLaser(Double.valueOf(feedbackValue).isNaN());

            double diffValue = Math.abs(feedbackValue);

            // if we are not in measurement and the sensor is not on top of the
            // laser...
            if (diffValue > CENTER_VALUE && !mMeasurementStarted) {
                changed |= setMovableNotCentered(true);
            }
            // else if measurement is started... (MeasureState is started or
            // higher), anything can happen
            else if (diffValue > NEAR_EDGE_VALUE) {
                changed |= setMovableNearEdge(true);
                changed |= setMovableNotCentered(false);
            } else {
                changed |= setMovableNearEdge(false);
                changed |= setMovableNotCentered(false);
            }
        }

        if (changed)
            updateWarningMessage();
    }

    @Override
    public void onMeasurementComplete() {
        // NOT USED
    }

    @Override
    public void onNewMeasurementState(IMeasureState state) {
        Log.v(TAG, "onNewMeasurementState() " + BaseStateMachine.resolveStateName(state));

        // states 0, 13, 2 and 20 count as "measurement not started"
        mMeasurementStarted = (state.getId() != BaseStateMachine.STATE_IDLE_ID
                && state.getId() != BaseStateMachine.STATE_NOT_MEASURING_ID
                && state.getId() != BaseStateMachine.STATE_MEASURE_1_FOUND_ID && state.getId() != BaseStateMachine.STATE_MEASURE_FLL_FOUND_ID);

        // Runs even in demo mode, because the started flag changes which warnings apply.
        updateWarningMessage();
    }

    /**
     * Rates one unit in a fixed priority: no connection, then no laser, not centred and near edge
     * (each only with laser control), then upside down, backlash, and battery low. The first match
     * wins, and no match gives STATE_NONE. This priority is separate from the ordinal order used
     * to combine the two units.
     */
    private State evaluateWarningState(MeasuringUnit device, boolean useLaserControl, boolean hasNoLaser,
            boolean isNotCentered, boolean isNearEdge, boolean toggleUpsideDown, boolean upsideDown,
            boolean toggleBacklash, int backlashWarning, boolean measurementStarted, boolean isBatteryLevelLow) {

        State lastState = State.STATE_NONE;

        if (device != null) {
            // no laser
            if (hasNoLaser && useLaserControl) {
                lastState = State.STATE_NO_LASER;
            }

            // not centered
            else if (isNotCentered && useLaserControl) {
                lastState = State.STATE_NOT_CENTERED;
            }
            // near edge
            else if (isNearEdge && useLaserControl) {
                lastState = State.STATE_NEAR_EDGE;
            } else if (toggleUpsideDown && upsideDown) {
                lastState = State.STATE_UPSIDE_DOWN;
            }
            else if (toggleBacklash && backlashWarning > 0) {

                // Before measurement starts, a roll mismatch is reported as an angle difference
                // rather than as backlash.
                if (measurementStarted) {
                    lastState = State.STATE_BACKLASH;
                } else {
                    lastState = State.STATE_ANGLE_DIFF;
                }
            }

            else if (isBatteryLevelLow) {
                lastState = State.STATE_BATTERY_LOW;
            }

        }
        // sensors not connected.
        else {
            // A missing unit overrides every other flag.
            lastState = State.STATE_NO_CONNECTION;
        }
        return lastState;
    }

    /**
     * Updates the hysteresis counter from the two rolls and returns true only when its sign flips,
     * which is when the warning turns on or off. Starting from -40, 41 consecutive samples over 2
     * degrees take it to 1, where it jumps to 40 and the warning starts. Then 40 samples within 2
     * degrees take it to 0, where it jumps to -40 and the warning ends.
     */
    private boolean checkRoll(float rollStationary, float rollMovable) {
        boolean changed = false;

        // check for backlash:
        float angleDiff = Math.abs((float) Math.toDegrees(rollStationary) - (float) Math.toDegrees(rollMovable));
        angleDiff = Math.abs(angleDiff);
        
        
        float steps = ROTATION_DIFF_TRESHOLD;
        
            if (angleDiff > steps) {
                mBacklashWarning++;
                if (mBacklashWarning == 1)
                    changed = true;
                // Clamps at the upper limit, and also jumps there from 1.
                if (mBacklashWarning > BACKLASH_LEVEL_WARNING || mBacklashWarning == 1)
                    mBacklashWarning = BACKLASH_LEVEL_WARNING;
    
                // the counter jumps to the upper limit and has to count all the
                // way down before the warning is cleared again
            } else {
                mBacklashWarning--;
                if (mBacklashWarning == 0)
                    changed = true;
                // Clamps at the lower limit, and also jumps there from 0.
                if (mBacklashWarning < -BACKLASH_LEVEL_WARNING || mBacklashWarning == 0)
                    mBacklashWarning = -BACKLASH_LEVEL_WARNING;
            }
        return changed;

    }

    /**
     * Each setter stores the flag and returns whether it changed, so callers can OR the results
     * together and recompute once.
     */
    private boolean setStationarySetUpsideDown(boolean upsideDown) {
        boolean changed = mStationaryUpsideDown != upsideDown;
        mStationaryUpsideDown = upsideDown;
        return changed;
    }

    private boolean setStationaryNoLaser(boolean hasNoLaser) {
        boolean changed = mStationaryNoLaser != hasNoLaser;
        mStationaryNoLaser = hasNoLaser;
        return changed;
    }

    private boolean setStationaryNotCentered(boolean isNotCentered) {
        boolean changed = mStationaryNotCentered != isNotCentered;
        mStationaryNotCentered = isNotCentered;
        return changed;
    }

    private boolean setStationaryNearEdge(boolean isNearEdge) {
        boolean changed = mStationaryNearEdge != isNearEdge;
        mStationaryNearEdge = isNearEdge;
        return changed;
    }

    private boolean setMovableSetUpsideDown(boolean upsideDown) {
        boolean changed = mMovableUpsideDown != upsideDown;
        mMovableUpsideDown = upsideDown;
        return changed;
    }

    private boolean setMovableNoLaser(boolean hasNoLaser) {
        boolean changed = mMovableNoLaser != hasNoLaser;
        mMovableNoLaser = hasNoLaser;
        return changed;
    }

    private boolean setMovableNotCentered(boolean isNotCentered) {
        boolean changed = mMovableNotCentered != isNotCentered;
        mMovableNotCentered = isNotCentered;
        return changed;
    }

    private boolean setMovableNearEdge(boolean isNearEdge) {
        boolean changed = mMovableNearEdge != isNearEdge;
        mMovableNearEdge = isNearEdge;
        return changed;
    }


    /**
     * Resets all flags and the backlash counter, then rates each unit with everything false. That
     * gives STATE_NONE for a known unit and STATE_NO_CONNECTION for a null one. mWarningState, the
     * texts and the listeners are left alone until the next updateWarningMessage.
     */
    private void clearWarnings() {
    	
        mStationaryBatteryLevelLow = false;
        mMovableBatteryLevelLow = false;
        

        mStationaryNoLaser = false;
        mMovableNoLaser = false;

        mStationaryUpsideDown = false;
        mMovableUpsideDown = false;


        mStationaryNotCentered = false;
        mMovableNotCentered = false;

        mStationaryNearEdge = false;
        mMovableNearEdge = false;
        
        mBacklashWarning = 0;
        
        /*
    	 * Force mLastStateMovable & mLastStateStationary to reevaluate states.
    	 */
		mLastStateStationary = evaluateWarningState(mStationary, mLaserControlStationary, false, false, false,
                mUseUpsideDown, false, mUseBacklash, 0, mMeasurementStarted, false);

        mLastStateMovable = evaluateWarningState(mMovable, mLaserControlMovable, false, false, false, mUseUpsideDown,
                false, mUseBacklash, 0, mMeasurementStarted, false);
        
    }

    /**
     * Rates both units, picks the combined state, resolves its strings from resources and notifies
     * listeners; every callback in this object ends here.
     */
    private void updateWarningMessage() {

        mLastStateStationary = evaluateWarningState(mStationary, mLaserControlStationary, mStationaryNoLaser,
                mStationaryNotCentered, mStationaryNearEdge, mUseUpsideDown, mStationaryUpsideDown, mUseBacklash,
                mBacklashWarning, mMeasurementStarted, mStationaryBatteryLevelLow);

        mLastStateMovable = evaluateWarningState(mMovable, mLaserControlMovable, mMovableNoLaser, mMovableNotCentered,
                mMovableNearEdge, mUseUpsideDown, mMovableUpsideDown, mUseBacklash, mBacklashWarning,
                mMeasurementStarted, mMovableBatteryLevelLow);

        // The larger ordinal wins: stationary STATE_BATTERY_LOW (ordinal 2) and movable
        // STATE_NEAR_EDGE (ordinal 5) give STATE_NEAR_EDGE.
        mWarningState = State.values()[Math.max(mLastStateStationary.ordinal(), mLastStateMovable.ordinal())];

        Log.v(TAG, "Warning-state: " + mWarningState);

        // STATE_NONE falls to the default case, which leaves the previous text and description in
        // place.
        switch (mWarningState) {
            case STATE_NO_CONNECTION:
                mWarningText = mContext.getResources().getString(R.string.NoConnectionKey);
                // The combined state equals at least one unit's state, so one of these branches
                // always sets the description; when both units match, the general text is used.
                if (mLastStateStationary == State.STATE_NO_CONNECTION && mLastStateMovable == State.STATE_NO_CONNECTION) {
                    mWarningDescription = mContext.getResources().getString(R.string.SetupNoConnectionDescriptionKey);
                } else if (mLastStateStationary == State.STATE_NO_CONNECTION) {
                    mWarningDescription = mContext.getResources().getString(R.string.SetupNoSConnectionDescriptionKey);
                } else if (mLastStateMovable == State.STATE_NO_CONNECTION) {
                    mWarningDescription = mContext.getResources().getString(R.string.SetupNoMConnectionDescriptionKey);
                }
                break;
            case STATE_NO_LASER:
                // With Bluetooth off, the no-laser case is shown as Bluetooth being off instead.
                if (!isBluetoothEnabled()) {
                    mWarningText = mContext.getResources().getString(R.string.BluetoothOffKey);
                    mWarningDescription = mContext.getResources().getString(
                            R.string.SetupBluetoothOffDescriptionKey);
                } else {
                    mWarningText = mContext.getResources().getString(R.string.NoLaserKey);
                    if (mLastStateStationary == State.STATE_NO_LASER && mLastStateMovable == State.STATE_NO_LASER) {
                        mWarningDescription = mContext.getResources().getString(
                                R.string.SetupNoLaserDescriptionKey);
                    }

                    else if (mLastStateStationary == State.STATE_NO_LASER) {
                        mWarningDescription = mContext.getResources().getString(
                                R.string.SetupNoSLaserDescriptionKey);
                    } else if (mLastStateMovable == State.STATE_NO_LASER) {
                        mWarningDescription = mContext.getResources().getString(
                                R.string.SetupNoMLaserDescriptionKey);
                    }
                }
                break;
            case STATE_UPSIDE_DOWN:
                mWarningText = mContext.getResources().getString(R.string.UpsideDownKey);
                mWarningDescription = mContext.getResources().getString(R.string.SetupUpsideDownDescriptionKey);
                break;
            case STATE_NOT_CENTERED:
                mWarningText = mContext.getResources().getString(R.string.LaserNotCenteredKey);
                // When both units share this state, the stationary description is used; the
                // near-edge case below does the same.
                if (mLastStateStationary == State.STATE_NOT_CENTERED) {
                    mWarningDescription = mContext.getResources().getString(
                            R.string.SetupSNotCenteredDescriptionKey);
                } else if (mLastStateMovable == State.STATE_NOT_CENTERED) {
                    mWarningDescription = mContext.getResources().getString(
                            R.string.SetupMNotCenteredDescriptionKey);
                }
                break;
            case STATE_NEAR_EDGE:
                mWarningText = mContext.getResources().getString(R.string.LaserNearEdgeKey);
                if (mLastStateStationary == State.STATE_NEAR_EDGE) {
                    mWarningDescription = mContext.getResources().getString(
                            R.string.SetupNearSEdgeDescriptionKey);
                } else if (mLastStateMovable == State.STATE_NEAR_EDGE) {
                    mWarningDescription = mContext.getResources().getString(
                            R.string.SetupNearMEdgeDescriptionKey);
                }
                break;
            case STATE_BACKLASH:

                mWarningText = mContext.getResources().getString(R.string.BacklashKey);
                mWarningDescription = mContext.getResources().getString(R.string.SetupBacklashDescriptionKey);
                break;
            case STATE_ANGLE_DIFF:
                mWarningText = mContext.getResources().getString(R.string.VerifySetupAngleDifferenceKey);
                mWarningDescription = mContext.getResources().getString(
                        R.string.SetupAngleDifferenceDescriptionKey);
                break;
            case STATE_BATTERY_LOW:
                mWarningText = mContext.getResources().getString(R.string.BatteryLowKey);
                // The general battery text is used only when both units are low.
                if (mLastStateStationary == State.STATE_BATTERY_LOW && mLastStateMovable == State.STATE_BATTERY_LOW) {
                    mWarningDescription = mContext.getResources().getString(
                            R.string.SetupBatteryLowDescriptionKey);
                } else if (mLastStateStationary == State.STATE_BATTERY_LOW) {
                    mWarningDescription = mContext.getResources().getString(
                            R.string.SetupBatterySLowDescriptionKey);
                } else if (mLastStateMovable == State.STATE_BATTERY_LOW) {
                    mWarningDescription = mContext.getResources().getString(
                            R.string.SetupBatteryMLowDescriptionKey);
                }

                break;
            default:
                break;
        }

		// A snapshot array means listeners added or removed from inside onWarning do not disturb
		// this loop.
		ShaftWarningListener[] listeners = mWarningListeners.toArray(new ShaftWarningListener[mWarningListeners.size()]);
		// The callbacks run while this object's monitor is held.
		synchronized (this) {
			for (ShaftWarningListener listener : listeners) {
				if (listener != null) {
					listener.onWarning(mWarningState, mLastStateStationary, mLastStateMovable);
				}
			}
		}
	}

    /**
     * Reads the default Bluetooth adapter's state on each call.
     */
    public boolean isBluetoothEnabled() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    public String getWarningText() {
        return mWarningText;
    }

    public String getWarningDescription() {
        return mWarningDescription;
    }

    public ShaftWarning.State getWarningState() {
        return mWarningState;
    }

    /**
     * Takes effect on the next recompute; no recompute happens here, and the same holds for
     * toggleBacklash.
     */
    public void toggleUpsideDown(boolean toggle) {
        this.mUseUpsideDown = toggle;
    }

    public void toggleBacklash(boolean toggle) {
        this.mUseBacklash = toggle;
    }

    public BatteryStub getBatteryStub() {
        return mBatteryStub;
    }

    /**
     * Receives battery reports through the IBatteryListener binder interface and sets the per-unit
     * low-battery flags; its constructor is private, so only the enclosing class creates it.
     */
    public class BatteryStub extends IBatteryListener.Stub {

        /**
         * Last level reported by either unit; it is not kept per unit.
         */
        private int lastBatteryLevel;

        private BatteryStub() {
        }

        @Override
        public void onBatteryLevel(DeviceType deviceType, int batteryLevel) throws RemoteException {
            Log.v(TAG, "onBatteryLevel() deviceType: " + deviceType.toString() + " level: " + batteryLevel);
            lastBatteryLevel = batteryLevel;
            if (deviceType == DeviceType.STATIONARY) {
                if (batteryLevel < BATTERY_LOW_LEVEL_WARNING) {
                    mStationaryBatteryLevelLow = true;
                } else {
                    mStationaryBatteryLevelLow = false;
                }
            } else if (deviceType == DeviceType.MOVABLE) {
                if (batteryLevel < BATTERY_LOW_LEVEL_WARNING) {
                    mMovableBatteryLevelLow = true;
                } else {
                    mMovableBatteryLevelLow = false;
                }
            }
            updateWarningMessage();
        }

        @Override
        public void onChargingStatus(DeviceType deviceType, boolean isCharging) throws RemoteException {
            Log.v(TAG, "onChargingStatus() deviceType: " + deviceType.toString() + " charging: " + isCharging);
            if (deviceType == DeviceType.STATIONARY) {
                // The charging flag is not used here. The unit is re-rated from lastBatteryLevel,
                // which may come from the other unit: a stationary report of 5 followed by a
                // movable charging report marks the movable unit low.
                if (lastBatteryLevel < BATTERY_LOW_LEVEL_WARNING) {
                    mStationaryBatteryLevelLow = true;
                } else {
                    mStationaryBatteryLevelLow = false;
                }
            } else if (deviceType == DeviceType.MOVABLE) {
                if (lastBatteryLevel < BATTERY_LOW_LEVEL_WARNING) {
                    mMovableBatteryLevelLow = true;
                } else {
                    mMovableBatteryLevelLow = false;
                }
            }
            updateWarningMessage();
        }

    }
    
    public IConnectionListener.Stub getConnectionListener() {
    	return mConnectionListener;
    }
    
	/**
	 * On a status change this only recomputes; calibration data supplies the MeasuringUnit that
	 * ends the no-connection state for that side.
	 */
	private class ConnectionListener extends IConnectionListener.Stub {

        @Override
        public void onConnectionStatus(SensorState state) throws RemoteException {
            Log.v(TAG, "onConnectionStatus() " + state);
            // The reported SensorState is only logged; the rating depends on the stored units.
            updateWarningMessage();
        }

        @Override
        public void onNewDevice(MeasuringUnit measuringUnit) throws RemoteException {

        }
	
        @Override
        public void onCalibrationData(DeviceType deviceType, MeasuringUnit mesuringUnit)
                throws RemoteException {
            Log.v(TAG, "onCalibrationData() deviceType: " + deviceType.toString());
            // A null unit here puts that side back into STATE_NO_CONNECTION.
            if (DeviceType.MOVABLE == deviceType) {
                mMovable = mesuringUnit;
            } else  if (DeviceType.STATIONARY == deviceType) {
                mStationary = mesuringUnit;
            } 
            updateWarningMessage();

        }

        @Override
        public void onSelectedDevices(MeasuringUnit stationary, MeasuringUnit movable) throws RemoteException {

        }
		
	}

	public void addListener(ShaftWarningListener listener) {
		mWarningListeners.add(listener);
		// The new listener receives the current stored states at once, which are all STATE_NONE
		// before anything has recomputed or cleared.
		if (listener != null) {
			listener.onWarning(mWarningState, mLastStateStationary, mLastStateMovable);
		}
	}

	public void removeListener(ShaftWarningListener listener) {
		mWarningListeners.remove(listener);
	}

    public void setDemoMode(boolean demoMode) {
        Log.v(TAG, "setDemoMode() demoMode: " + demoMode);
        this.mDemoMode = demoMode;
        // Resets all flags whichever way demo mode is switched.
        clearWarnings();
    }

    /**
     * Laser control enables the no-laser, not-centred and near-edge checks for the stationary
     * unit, and flags gathered while it was off count at once.
     */
    public void setLaserControlStationary(boolean laserControlStationary) {
        Log.v(TAG, "setLaserControlStationary() laserControl: " + laserControlStationary);
        this.mLaserControlStationary = laserControlStationary;
        updateWarningMessage();
    }

    public void setLaserControlMovable(boolean laserControlMovable) {
        Log.v(TAG, "setLaserControlMovable() laserControl: " + laserControlMovable);
        this.mLaserControlMovable = laserControlMovable;
        updateWarningMessage();
    }
}
