/*
 * Ties together four sensor helpers (rotation and distance for the stationary and movable units),
 * a state machine and a calculation object held in mCalculations, which this class reads but never
 * assigns. The constructor builds the helpers, registers them and the manager itself on the state
 * machine, and starts them. onResume and onPause pause or unpause the helpers and start or stop a
 * daemon thread that reapplies their measured values every frame. saveMeasuredValues and
 * setLiveValues push helper readings into mCalculations. The broadcast methods then send results
 * to each listener according to its listener interface, casting mCalculations to the calculation
 * class that interface needs.
 */
package com.soltador.common.measurement;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.soltador.calculation.ICalculation;
import com.soltador.calculation.ShaftCalculationAdv;
import com.soltador.calculation.SoftFootCalculation;
import com.soltador.calculation.SpacerCalculation;
import com.soltador.calculation.VerticalCalculation;
import com.soltador.calculation.calibration.AccelerometerCalibrator;
import com.soltador.calculation.calibration.CalibrationData;
import com.soltador.calculation.calibration.PsdData;
import com.soltador.calculation.calibration.ShaftLaserCalibrator;
import com.soltador.calculation.calibration.Tksa71Calibrator;
import com.soltador.common.R;
import com.soltador.common.activity.BaseSensorActivity;
import com.soltador.common.measurement.helper.DeviceDistanceHelper;
import com.soltador.common.measurement.helper.DeviceRotationHelper;
import com.soltador.common.measurement.listener.ICalculationsListener;
import com.soltador.common.measurement.listener.IMeasureStateListener;
import com.soltador.common.measurement.listener.IShaftAlignmentCalculationsListener;
import com.soltador.common.measurement.listener.ISoftFootCalculationsListener;
import com.soltador.common.measurement.listener.ISpacerAlignmentCalculationsListener;
import com.soltador.common.measurement.listener.IVerticalCalculationsListener;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measurement.state.IStateMachine;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.DeviceType;
import com.soltador.objects.Machine;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class LaserMeasurementManager implements IMeasureStateListener, IMeasurementManager {
    private static final String TAG = "LaserMeasurementManager";
    /**
     * Size of both position arrays. saveMeasuredValues uses mCalculations.getMeasureState() as the
     * index, so the measure state must be 0, 1 or 2 there. Any other value throws
     * ArrayIndexOutOfBoundsException. The field is static but not final, and each instance sizes
     * its arrays when it is created.
     */
    private static int MEASUREMENTS_SIZE = 3;
    /**
     * Mean of the two units' roll, set only by a successful saveMeasuredValues. It uses fake rolls
     * when fixed positions are on, for example measured rolls 90 and 92 give 91.
     */
    protected float mAverageRoll;
    private DeviceRotationHelper mStationaryRotationHelper;
    private DeviceRotationHelper mMovableRotationHelper;
    private DeviceDistanceHelper mStationaryDistanceHelper;
    private DeviceDistanceHelper mMovableDistanceHelper;
    /**
     * Kept free of duplicates by addListener. The broadcast methods iterate over a copy, so a
     * listener may add or remove listeners from inside its callback.
     */
    private List<ICalculationsListener> mCalculationListeners = new ArrayList<ICalculationsListener>();
    /**
     * Must be non-null before any save, live, broadcast or applyMachineSettings call. The
     * broadcast methods also cast it to SoftFootCalculation, VerticalCalculation or
     * SpacerCalculation, and throw ClassCastException if the listener type and the calculation
     * type do not match.
     */
    protected ICalculation mCalculations;
    protected Context mContext;
    /**
     * Notified by updateReverseMeasurementValue. Unlike the calculation listeners, duplicates are
     * not filtered.
     */
    protected List<ChangeListener> mChangeListeners = new ArrayList<>();
    protected BaseStateMachine mStateMachine;
    /**
     * Last state reported through onNewMeasurementState; null until the state machine reports one.
     */
    protected IMeasureState mCurrentMeasureState;
    /**
     * Starts false, so updateReverseMeasurementValue(false) on a new instance notifies no one.
     */
    protected boolean mReverseMeasurement;

    /**
     * True only when the resource flag and the "fixed_positions" preference are both true. It
     * selects getFakeRoll over getMeasuredRoll in every roll read.
     */
    private boolean mUsesFixedPositions = false;

    protected List<ICalculationsListener> getListeners() {
        return mCalculationListeners;
    }

    /**
     * Distance per measurement point, written by saveMeasuredValues and the setters and read by
     * the getters.
     */
    protected double[] mMeasuredStationaryYPos = new double[MEASUREMENTS_SIZE];
    protected double[] mMeasuredMovableYPos = new double[MEASUREMENTS_SIZE];

    public LaserMeasurementManager(Context context) {
        Log.v(TAG, "LaserMeasurementManager()");
        mContext = context;

        // The preference is consulted only when the resource flag allows fixed positions.
        // Otherwise the mode stays off whatever the preference holds.
        if(context.getResources().getBoolean(R.bool.uses_fixed_positions)){
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            mUsesFixedPositions = sp.getBoolean("fixed_positions", false);
        }
        // The fixed-position flag is fixed for the life of this instance. A later preference
        // change is not seen by these helpers or by the roll choice below.
        mMovableRotationHelper = new DeviceRotationHelper(DeviceType.MOVABLE, mUsesFixedPositions);
        mMovableDistanceHelper = new DeviceDistanceHelper(DeviceType.MOVABLE);
        mStationaryRotationHelper = new DeviceRotationHelper(DeviceType.STATIONARY, mUsesFixedPositions);
        mStationaryDistanceHelper = new DeviceDistanceHelper(DeviceType.STATIONARY);

        mStateMachine = new BaseStateMachine();
        mStateMachine.addListener(mMovableDistanceHelper);
        mStateMachine.addListener(mMovableRotationHelper);
        mStateMachine.addListener(mStationaryDistanceHelper);
        mStateMachine.addListener(mStationaryRotationHelper);
        // The manager registers after the four helpers, so it receives state changes through
        // onNewMeasurementState like they do.
        mStateMachine.addListener(this);

        // Helpers start only after they are registered on the state machine.
        mMovableRotationHelper.start();
        mMovableDistanceHelper.start();
        mStationaryRotationHelper.start();
        mStationaryDistanceHelper.start();
    }

    @Override
    public void onNewMeasurementState(IMeasureState newState) {
        mCurrentMeasureState = newState;
    }

    @Override
    public void onResume() {
        // Helpers resume before the filter thread starts, so the first reapply sees unpaused
        // helpers.
        mMovableRotationHelper.setPaused(false);
        mMovableDistanceHelper.setPaused(false);
        mStationaryRotationHelper.setPaused(false);
        mStationaryDistanceHelper.setPaused(false);

        // A thread is created only when none exists, so repeated onResume calls without onPause
        // never start a second one. The daemon flag keeps it from holding the process open.
        if(mUpdateFilterThread == null) {
            mUpdateFilterThread = new UpdateFilterThread();
            mUpdateFilterThread.setDaemon(true);
            mUpdateFilterThread.start();
        }
    }

    @Override
    public void onPause() {
        mMovableRotationHelper.setPaused(true);
        mMovableDistanceHelper.setPaused(true);
        mStationaryRotationHelper.setPaused(true);
        mStationaryDistanceHelper.setPaused(true);

        // Stopping only clears the running flag and drops the reference. The old thread finishes
        // its current frame and exits, and the next onResume creates a fresh thread.
        if(mUpdateFilterThread != null) {
            mUpdateFilterThread.setRunning(false);
            mUpdateFilterThread = null;
        }
    }

    @Override
    public void addListener(ICalculationsListener listener) {
        // contains uses equals, so a listener that is equal to one already registered is not added
        // again.
        if (!mCalculationListeners.contains(listener)) {
            mCalculationListeners.add(listener);
        }
    }

    @Override
    public void removeListener(ICalculationsListener listener) {
        mCalculationListeners.remove(listener);
    }

    /**
     * @return <code>true</code> if the values were saved. <code>false</code> otherwise
     */
    @Override
    public boolean saveMeasuredValues() {
        Log.v(TAG, "saveMeasuredValues()");
        // Boxed Double values so isNaN can be checked. If either distance is NaN, nothing is
        // stored and mAverageRoll keeps its old value.
        Double sDistance = mStationaryDistanceHelper.getDistanceForMeasurement();
        Double mDistance = mMovableDistanceHelper.getDistanceForMeasurement();
        if (sDistance.isNaN() || mDistance.isNaN()) {
            return false;
        } else {
            // The calculation's current measure state picks which point slot, 0 to 2, receives the
            // readings.
            int index = mCalculations.getMeasureState();
            if (!mUsesFixedPositions) {
                mAverageRoll = (mMovableRotationHelper.getMeasuredRoll() + mStationaryRotationHelper.getMeasuredRoll()) * 0.5f;
            } else {
                mAverageRoll = (mMovableRotationHelper.getFakeRoll() + mStationaryRotationHelper.getFakeRoll()) * 0.5f;
            }

            // The raw distances are kept here in addition to being handed to mCalculations, so the
            // getters can return them per point.
            mMeasuredStationaryYPos[index] = sDistance;
            mMeasuredMovableYPos[index] = mDistance;
            if (!mUsesFixedPositions) {
                mCalculations.setValuesForSC(sDistance, mDistance, mStationaryRotationHelper.getMeasuredRoll(), mMovableRotationHelper.getMeasuredRoll());
            } else {
                mCalculations.setValuesForSC(sDistance, mDistance, mStationaryRotationHelper.getFakeRoll(), mMovableRotationHelper.getFakeRoll());
            }
            return true;
        }
    }

    @Override
    public void setLiveValues() {
        Log.v(TAG, "setLiveValues()");
        // Unlike saveMeasuredValues there is no NaN check; NaN distances pass straight into the
        // live calculation.
        double sDistance = mStationaryDistanceHelper.getDistanceForMeasurement();
        double mDistance = mMovableDistanceHelper.getDistanceForMeasurement();
        // Measured rolls are read first and replaced by fake rolls when fixed positions are on.
        double sRoll = mStationaryRotationHelper.getMeasuredRoll();
        double mRoll = mMovableRotationHelper.getMeasuredRoll();
        if (mUsesFixedPositions) {
            sRoll = mStationaryRotationHelper.getFakeRoll();
            mRoll = mMovableRotationHelper.getFakeRoll();
        }
        Log.v(TAG, "setLiveValues() sDistance: " + sDistance + " mDistance: " + mDistance + " sRoll: " + sRoll + " mRoll: " + mRoll);

        // The live calculation is updated before broadcasting, so listeners read the new live
        // values.
        mCalculations.setLiveValuesForS(sDistance, mDistance, sRoll, mRoll);
        broadcastLiveValues();
    }

    @Override
    public void broadcastValuesForShaftAlignment(double hAngle, double hOffset, double frontFootMove, double backFootMove, double vAngle, double vOffset, double frontFootShims, double backFootShims, double hRatio, double vRatio) {
        android.util.Log.d(TAG, "broadcastValuesForShaftAlignment: ");
        // Only shaft-alignment listeners are called; the other listener types get nothing from
        // this method.
        for (ICalculationsListener listener : new ArrayList<ICalculationsListener>(getListeners())) {
            // The horizontal angle, offset and ratio come from the arguments; foot moves, shims
            // and vertical values are read from mCalculations instead of from the parameters of
            // the same name.
            if (listener instanceof IShaftAlignmentCalculationsListener) {
                ((IShaftAlignmentCalculationsListener) listener).onValue(hAngle, hOffset,
                        mCalculations.getFrontFootMove(),
                        mCalculations.getBackFootMove(),
                        mCalculations.getVerticalAngle(),
                        mCalculations.getVerticalOffset(),
                        mCalculations.getFrontFootShims(),
                        mCalculations.getBackFootShims(), hRatio, mCalculations.getVerticalRatio()
                );
            }
        }
    }

    @Override
    public void broadcastValues() {
        Log.v(TAG, "broadcastValues()");
        // Each listener matches at most one branch, checked in the order shaft, soft foot,
        // vertical, spacer. A listener implementing several interfaces gets only the first match.
        for (ICalculationsListener listener : new ArrayList<ICalculationsListener>(getListeners())) {
            if (listener instanceof IShaftAlignmentCalculationsListener) {
                ((IShaftAlignmentCalculationsListener) listener).onValue(
                        mCalculations.getHorizontalAngle(),
                        mCalculations.getHorizontalOffset(),
                        mCalculations.getFrontFootMove(),
                        mCalculations.getBackFootMove(),
                        mCalculations.getVerticalAngle(),
                        mCalculations.getVerticalOffset(),
                        mCalculations.getFrontFootShims(),
                        mCalculations.getBackFootShims(),
                        mCalculations.getHorizontalRatio(),
                        mCalculations.getVerticalRatio()
                );
            } else if (listener instanceof ISoftFootCalculationsListener) {
                // Soft-foot listeners need mCalculations to be a SoftFootCalculation. The four
                // distortion indices are passed in the order 0, 2, 3, 1.
                SoftFootCalculation cal = (SoftFootCalculation) mCalculations;
                ((ISoftFootCalculationsListener) listener).onValue(
                        cal.getFrameDistortionIndex(0),
                        cal.getFrameDistortionIndex(2),
                        cal.getFrameDistortionIndex(3),
                        cal.getFrameDistortionIndex(1)
                );
            } else if (listener instanceof IVerticalCalculationsListener) {
                ((IVerticalCalculationsListener) listener).onValue(
                        mCalculations.getHorizontalAngle(),
                        mCalculations.getHorizontalOffset(),
                        mCalculations.getVerticalAngle(),
                        mCalculations.getVerticalOffset(),
                        ((VerticalCalculation) mCalculations).getBoltResult(),
                        mCalculations.getHorizontalRatio(),
                        mCalculations.getVerticalRatio()
                );
            } else if (listener instanceof ISpacerAlignmentCalculationsListener) {
                ((ISpacerAlignmentCalculationsListener) listener).onValue(
                        ((SpacerCalculation) mCalculations).getHorizontalAAngle(),
                        ((SpacerCalculation) mCalculations).getHorizontalBAngle(),
                        mCalculations.getFrontFootMove(),
                        mCalculations.getBackFootMove(),
                        ((SpacerCalculation) mCalculations).getVerticalAAngle(),
                        ((SpacerCalculation) mCalculations).getVerticalBAngle(),
                        mCalculations.getFrontFootShims(),
                        mCalculations.getBackFootShims(),
                        mCalculations.getHorizontalRatio(),
                        mCalculations.getVerticalRatio()
                );
            }
        }
    }

    @Override
    public void broadcastLiveValues() {
        // There is no soft-foot branch here, so soft-foot listeners receive no live values. The
        // vertical branch passes the same bolt result used for saved values.
        for (ICalculationsListener listener : new ArrayList<ICalculationsListener>(getListeners())) {
            if (listener instanceof IShaftAlignmentCalculationsListener) {
                ((IShaftAlignmentCalculationsListener) listener).onLiveValue(
                        mCalculations.getHorizontalAngleLive(),
                        mCalculations.getHorizontalOffsetLive(),
                        mCalculations.getFrontFootMoveLive(),
                        mCalculations.getBackFootMoveLive(),
                        mCalculations.getVerticalAngleLive(),
                        mCalculations.getVerticalOffsetLive(),
                        mCalculations.getFrontFootShimsLive(),
                        mCalculations.getBackFootShimsLive(),
                        mCalculations.getHorizontalRatioLive(),
                        mCalculations.getVerticalRatioLive()
                );
            } else if (listener instanceof IVerticalCalculationsListener) {
                ((IVerticalCalculationsListener) listener).onLiveValue(
                        mCalculations.getHorizontalAngleLive(),
                        mCalculations.getHorizontalOffsetLive(),
                        mCalculations.getVerticalAngleLive(),
                        mCalculations.getVerticalOffsetLive(),
                        ((VerticalCalculation) mCalculations).getBoltResult(),
                        mCalculations.getHorizontalRatioLive(),
                        mCalculations.getVerticalRatioLive()
                );
            } else if (listener instanceof ISpacerAlignmentCalculationsListener) {
                ((ISpacerAlignmentCalculationsListener) listener).onLiveValue(
                        ((SpacerCalculation) mCalculations).getHorizontalAAngleLive(),
                        ((SpacerCalculation) mCalculations).getHorizontalBAngleLive(),
                        mCalculations.getFrontFootMoveLive(),
                        mCalculations.getBackFootMoveLive(),
                        ((SpacerCalculation) mCalculations).getVerticalAAngleLive(),
                        ((SpacerCalculation) mCalculations).getVerticalBAngleLive(),
                        mCalculations.getFrontFootShimsLive(),
                        mCalculations.getBackFootShimsLive(),
                        mCalculations.getHorizontalRatioLive(),
                        mCalculations.getVerticalRatioLive()
                );
            }
        }
    }

    @Override
    public DeviceDistanceHelper getDeviceDistanceHelper(DeviceType type) {
        // Any type other than MOVABLE, null included, yields the stationary helper.
        return type == DeviceType.MOVABLE?mMovableDistanceHelper:mStationaryDistanceHelper;
    }

    @Override
    public DeviceRotationHelper getDeviceRotationHelper(DeviceType type) {
        return type == DeviceType.MOVABLE ? mMovableRotationHelper : mStationaryRotationHelper;
    }

    @Override
    public void setCalibrationData(DeviceType deviceType, CalibrationData calibrationData) {
        // With no context no calibrator is replaced. A context that is not a BaseSensorActivity
        // makes the cast below throw ClassCastException.
        if (mContext == null) {
            Log.w(TAG, "Context is null. Aborting");
            return;
        }
        BaseSensorActivity sensorActivity = (BaseSensorActivity) mContext;
        MeasuringUnit mUnitM = sensorActivity.getUnitM();
        MeasuringUnit mUnitS = sensorActivity.getUnitS();

        // An absent unit leaves its revision empty, and that value is passed on to the calibrator.
        String mRevisionM = "";
        String mRevisionS = "";
        if (mUnitM != null)
            mRevisionM = mUnitM.getFirmwareRevision();
        if (mUnitS != null)
            mRevisionS = mUnitS.getFirmwareRevision();

        // The calibrator family is chosen from the movable unit's name alone, for both device
        // types. If that unit is missing, the ShaftLaserCalibrator branch is used.
        if (mUnitM != null && "TKSA 71".equals(mUnitM.getName())) {
            if (DeviceType.MOVABLE == deviceType) {
                // The alignment data must be PsdData or the cast throws. Each device gets a
                // distance calibrator and an accelerometer calibrator built from the same
                // CalibrationData.
                mMovableDistanceHelper.setCalibrator(new Tksa71Calibrator((PsdData) calibrationData.getAlignmentData(), mRevisionM));
                mMovableRotationHelper.setCalibrator(new AccelerometerCalibrator(calibrationData.getAccelerometerData()));
            } else {
                mStationaryDistanceHelper.setCalibrator(new Tksa71Calibrator((PsdData) calibrationData.getAlignmentData(), mRevisionS));
                mStationaryRotationHelper.setCalibrator(new AccelerometerCalibrator(calibrationData.getAccelerometerData()));
            }
        } else {
            if (DeviceType.MOVABLE == deviceType) {
                mMovableDistanceHelper.setCalibrator(new ShaftLaserCalibrator((PsdData) calibrationData.getAlignmentData(), mRevisionM));
                mMovableRotationHelper.setCalibrator(new AccelerometerCalibrator(calibrationData.getAccelerometerData()));
            } else {
                mStationaryDistanceHelper.setCalibrator(new ShaftLaserCalibrator((PsdData) calibrationData.getAlignmentData(), mRevisionS));
                mStationaryRotationHelper.setCalibrator(new AccelerometerCalibrator(calibrationData.getAccelerometerData()));
            }
        }
    }

    @Override
    public void setFilterLength(float filterLength) {
        // One filter length is applied to all four helpers, so both units filter alike.
        mMovableRotationHelper.setFilterLength(filterLength);
        mMovableDistanceHelper.setFilterLength(filterLength);
        mStationaryRotationHelper.setFilterLength(filterLength);
        mStationaryDistanceHelper.setFilterLength(filterLength);
    }

    @Override
    public abstract void startMeasuring(boolean protractorMode);

    @Override
    public ICalculation getCalculations() {
        return mCalculations;
    }

    @Override
    public void applyMachineSettings(Machine machine) {
        // Distances are turned into positions measured from point C. For example, S-to-C 100,
        // C-to-M 150, M-to-F1 200 and F1-to-F2 300 give x1 100, x1prim 150, y1 350 and y2 650.
        double x1 = machine.getLengthSToC();
        double x1prim = machine.getLengthCToM();
        double y1 = x1prim + machine.getLengthMToF1();
        double y2 = y1 + machine.getLengthF1ToF2();
        mCalculations.setLDSOfs(x1, x1prim, y1, y2);

        // Thermal-growth targets apply only to ShaftCalculationAdv; other calculation types ignore
        // them.
        if (mCalculations instanceof ShaftCalculationAdv) {
            ((ShaftCalculationAdv) mCalculations).setTargetValues(machine.getThermalGrowthHorizontalAngle(),
                    machine.getThermalGrowthHorizontalOffset(),
                    machine.getThermalGrowthVerticalAngle(),
                    machine.getThermalGrowthVerticalOffset());
        }
    }

    @Override
    public IStateMachine getStateMachine() {
        return mStateMachine;
    }

    @Override
    public IMeasureState getCurrentMeasureState() {
        return mCurrentMeasureState;
    }

    public void addChangeListener(ChangeListener listener) {
        mChangeListeners.add(listener);
    }

    /**
     * point must lie in 0 to MEASUREMENTS_SIZE - 1, or an ArrayIndexOutOfBoundsException is
     * thrown; the setters below share this range.
     */
    public double getMeasuredStationaryPos(int point) {
        return mMeasuredStationaryYPos[point];
    }

    public double getMeasuredMovablePos(int point) {
        return mMeasuredMovableYPos[point];
    }

    public void setMeasuredStationaryPos(int point, double yPos) {
        mMeasuredStationaryYPos[point] = yPos;
    }

    public void setMeasuredMovablePos(int point, double yPos) {
        mMeasuredMovableYPos[point] = yPos;
    }

    public void updateReverseMeasurementValue(boolean isReverseMeasurement) {
        // Listeners are told only when the flag actually changes, so repeating the same value
        // causes no callbacks.
        if(mReverseMeasurement != isReverseMeasurement) {
            mReverseMeasurement = isReverseMeasurement;
            for (ChangeListener listener : mChangeListeners) {
                listener.setReverseMeasurement(mReverseMeasurement);
            }
        }
    }

    /**
     * Null before the first onResume and after each onPause, which is how onResume knows to start
     * a new thread.
     */
    private UpdateFilterThread mUpdateFilterThread;

    // Reapplies the measured values of all helpers about once per frame.
    private class UpdateFilterThread extends Thread {
        private long startTime;
        /**
         * Frame budget in milliseconds, about 60 passes per second.
         */
        private long frameTime = 16;
        private long sleepTime;
        private float testX = 0f;
        private float testY = 0f;
        /**
         * When true, the loop feeds synthetic accelerometer values before reapplying.
         */
        private boolean mDebug = false;

        /**
         * Volatile so the false written by onPause on another thread is seen by the loop without
         * extra locking.
         */
        private volatile boolean mRunning = true;
        @Override
        public void run() {
            while(mRunning){
                startTime = System.currentTimeMillis();
                if(mDebug) {
                    // Feed synthetic accelerometer values to both rotation helpers
                    testX = (testX + 0.01f) % 2f;
                    // testX climbs in steps of 0.01 and wraps back below 2, and testY mirrors it
                    // from 1 down toward -1. For example testX 0.5 gives testY 0.5, and testX 1.5
                    // gives testY -0.5. The movable and stationary helpers get the pair in swapped
                    // order.
                    testY = 1f - testX;

                    // onAccelerometerValue declares RemoteException; a failure is printed and the
                    // loop goes on.
                    try {
                        mMovableRotationHelper.onAccelerometerValue(testX, testY, 0);
                        mStationaryRotationHelper.onAccelerometerValue(testY, testX, 0);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                // Both rotation helpers are reapplied before the two distance helpers in every
                // pass.
                mMovableRotationHelper.reapplyMeasuredValues();
                mStationaryRotationHelper.reapplyMeasuredValues();

                mMovableDistanceHelper.reapplyMeasuredValues();
                mStationaryDistanceHelper.reapplyMeasuredValues();

                // Sleeps for what is left of the frame. Work taking 5 ms leads to an 11 ms sleep,
                // while work taking 16 ms or more runs the next pass at once.
                sleepTime = frameTime - (System.currentTimeMillis() - startTime);
                if(sleepTime > 0) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public void setRunning(boolean running) {
            mRunning = running;
        }
    }
    /**
     * Implemented by objects that must follow the reverse-measurement flag; they are called only
     * when the flag changes.
     */
    public interface ChangeListener {
        void setReverseMeasurement(boolean reverse);
    }
}
