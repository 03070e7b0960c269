package com.soltador.common.measurement.helper;

import android.os.RemoteException;

import com.soltador.calculation.CalculationUtil;
import com.soltador.calculation.calibration.AccelerometerCalibrator;
import com.soltador.common.measurement.listener.IDeviceRotationListener;
import com.soltador.common.measurement.listener.IMeasureStateListener;
import com.soltador.common.measurement.listener.IToleranceLimitListener;
import com.soltador.common.measurement.state.BaseState;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.IAccelerometerListener;
import com.soltador.filter.TrimMeanFilter;
import com.soltador.math.FloatMath;
import com.soltador.opengllib.AbstractGLSurfaceView;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the accelerometer values of one measuring unit into its roll (the angle around the shaft)
 * and pitch, both in radians, filters them, tells the rotation listeners, and tells the tolerance
 * listeners how far the roll is from the target roll of the current measure state. The sibling of
 * DeviceDistanceHelper.
 * <p>
 * Roll 0 is the 12 o'clock position, +PI/2 is 9 o'clock and -PI/2 is 3 o'clock, the same for both
 * units: the units face each other, so the stationary unit's x axis points the other way and its
 * roll is taken with the opposite sign.
 */
public class DeviceRotationHelper extends IAccelerometerListener.Stub
        implements IMeasureStateListener, AbstractGLSurfaceView.IFakeRotationListener {

    private static final String TAG = DeviceRotationHelper.class.getSimpleName();

    /**
     * Samples per second the units send, as for DeviceDistanceHelper.
     */
    private final static int NO_OF_SAMPLES = 12;
    private final static float FILTER_FEEDBACK_LENGTH = 0.5f;

    /**
     * A roll within this distance of the target (about 5 degrees) is excellent. Up to the state's
     * acceptable deviance it is acceptable, beyond it wrong.
     */
    private final static float EXCELLENT_DEVIANCE = 0.0873f;

    /**
     * Without a value for this long the feedback is NaN.
     */
    private final static long VALUE_TIMEOUT_MS = 500;

    /**
     * When set, the third position of a measurement (a state that holds the two earlier rolls)
     * counts any roll inside its acceptable deviance as excellent: that window is computed from
     * the two earlier positions, so every roll in it gives a usable third point.
     */
    private static boolean sUseThirdStateException = false;

    private final DeviceType mType;
    private final boolean mUsesFixedPositions;

    private final List<IDeviceRotationListener> mRotationListeners = new ArrayList<>();
    private final List<IToleranceLimitListener> mToleranceListeners = new ArrayList<>();
    private IToleranceLimitListener.ToleranceState mToleranceState;

    private AccelerometerCalibrator mCalibrator;
    private AccelerometerCalibrator.CalibratedData mPool;

    private TrimMeanFilter mFeedbackX;
    private TrimMeanFilter mFeedbackY;
    private TrimMeanFilter mFeedbackZ;
    private TrimMeanFilter mMeasurementX;
    private TrimMeanFilter mMeasurementY;
    private TrimMeanFilter mMeasurementZ;

    private float mFilterLength = 1.0f;
    private long mLastValueReceivedTime = 0;
    private boolean mPaused;

    private IMeasureState mCurrentState;

    private float mFakeRoll = Float.NaN;

    public DeviceRotationHelper(DeviceType type, boolean usesFixedPositions) {
        mType = type;
        mUsesFixedPositions = usesFixedPositions;
        start();
    }

    /**
     * Makes the exception for the third position apply to every helper.
     */
    public static void setUseThirdStateException() {
        sUseThirdStateException = true;
    }

    public static float radToDegree(float rad) {
        return rad * 180f / FloatMath.PI;
    }

    /**
     * New filters, every sample dropped, and not paused.
     */
    public synchronized void start() {
        Log.v(TAG, "start() " + mType);
        mFeedbackX = new TrimMeanFilter(FILTER_FEEDBACK_LENGTH, NO_OF_SAMPLES);
        mFeedbackY = new TrimMeanFilter(FILTER_FEEDBACK_LENGTH, NO_OF_SAMPLES);
        mFeedbackZ = new TrimMeanFilter(FILTER_FEEDBACK_LENGTH, NO_OF_SAMPLES);
        mMeasurementX = new TrimMeanFilter(mFilterLength, NO_OF_SAMPLES);
        mMeasurementY = new TrimMeanFilter(mFilterLength, NO_OF_SAMPLES);
        mMeasurementZ = new TrimMeanFilter(mFilterLength, NO_OF_SAMPLES);
        mPaused = false;
    }

    public void setPaused(boolean paused) {
        mPaused = paused;
    }

    /**
     * The length in seconds of the measurement filter. Takes effect through a new filter, so the
     * samples collected so far are lost.
     */
    public synchronized void setFilterLength(float length) {
        mFilterLength = length;
        mMeasurementX = new TrimMeanFilter(mFilterLength, NO_OF_SAMPLES);
        mMeasurementY = new TrimMeanFilter(mFilterLength, NO_OF_SAMPLES);
        mMeasurementZ = new TrimMeanFilter(mFilterLength, NO_OF_SAMPLES);
    }

    public void setCalibrator(AccelerometerCalibrator calibrator) {
        mCalibrator = calibrator;
    }

    public void addRotationListener(IDeviceRotationListener listener) {
        synchronized (mRotationListeners) {
            if (!mRotationListeners.contains(listener)) {
                mRotationListeners.add(listener);
            }
        }
    }

    public void removeRotationListener(IDeviceRotationListener listener) {
        synchronized (mRotationListeners) {
            mRotationListeners.remove(listener);
        }
    }

    /**
     * The listener is told the current tolerance state at once, once one is known.
     */
    public void addToleranceListener(IToleranceLimitListener listener) {
        synchronized (mToleranceListeners) {
            if (!mToleranceListeners.contains(listener)) {
                mToleranceListeners.add(listener);
            }
        }
        if (mToleranceState != null) {
            listener.onToleranceLimitReached(getClass(), mType, mToleranceState);
        }
    }

    public void removeToleranceListener(IToleranceLimitListener listener) {
        synchronized (mToleranceListeners) {
            mToleranceListeners.remove(listener);
        }
    }

    @Override
    public void onAccelerometerValue(double x, double y, double z) throws RemoteException {
        // Samples are dropped while paused and without a calibrator (which turns the stationary
        // unit's axes into the common frame).
        if (mPaused || mCalibrator == null) {
            return;
        }
        float roll;
        float pitch;
        synchronized (this) {
            mPool = mCalibrator.calibratedValue(x, y, z, mPool);
            mFeedbackX.addValue(mPool.getX());
            mFeedbackY.addValue(mPool.getY());
            mFeedbackZ.addValue(mPool.getZ());
            mMeasurementX.addValue(mPool.getX());
            mMeasurementY.addValue(mPool.getY());
            mMeasurementZ.addValue(mPool.getZ());
            mLastValueReceivedTime = System.currentTimeMillis();
            roll = roll(mMeasurementX.filter(), mMeasurementY.filter());
            pitch = pitch(mMeasurementX.filter(), mMeasurementY.filter(), mMeasurementZ.filter());
        }
        for (IDeviceRotationListener listener : rotationListeners()) {
            listener.onRotationMeasurementValue(mType, roll, pitch);
        }
    }

    /**
     * Sends the feedback roll to the rotation listeners and checks it against the target roll.
     * Called about once a frame by the measurement manager. Without a value for more than 500 ms
     * the feedback is NaN.
     */
    public void reapplyMeasuredValues() {
        long timeSinceLastValue = System.currentTimeMillis() - mLastValueReceivedTime;
        if (timeSinceLastValue > VALUE_TIMEOUT_MS) {
            for (IDeviceRotationListener listener : rotationListeners()) {
                listener.onRotationFeedbackValue(mType, Float.NaN, Float.NaN);
            }
            if (mUsesFixedPositions) {
                checkTolerance(mFakeRoll);
            }
        } else if (!mPaused) {
            float roll;
            float pitch;
            synchronized (this) {
                double fx = mFeedbackX.filter();
                double fy = mFeedbackY.filter();
                roll = roll(fx, fy);
                pitch = pitch(fx, fy, mFeedbackZ.filter());
            }
            for (IDeviceRotationListener listener : rotationListeners()) {
                listener.onRotationFeedbackValue(mType, roll, pitch);
            }
            checkTolerance(mUsesFixedPositions ? mFakeRoll : roll);
        }
    }

    /**
     * Roll of the measurement filter, the one recorded for a position.
     */
    public synchronized float getMeasuredRoll() {
        return roll(mMeasurementX.filter(), mMeasurementY.filter());
    }

    /**
     * Roll the arms are shown at in fixed positions mode. NaN until one is set.
     */
    public float getFakeRoll() {
        return mFakeRoll;
    }

    @Override
    public void onFakeRollValue(float fakeRoll) {
        mFakeRoll = fakeRoll;
    }

    @Override
    public void onNewMeasurementState(IMeasureState newState) {
        mCurrentState = newState;
    }

    private float roll(double x, double y) {
        float roll = (float) Math.atan2(-x, y);
        return mType == DeviceType.STATIONARY ? -roll : roll;
    }

    private static float pitch(double x, double y, double z) {
        return (float) Math.atan2(z, Math.sqrt(x * x + y * y));
    }

    private void checkTolerance(float roll) {
        IMeasureState state = mCurrentState;
        if (state == null || Float.isNaN(roll)) {
            return;
        }
        float target = state.getTargetRoll();
        IToleranceLimitListener.ToleranceState newState;
        if (Float.isNaN(target)) {
            // No target: any roll will do.
            newState = IToleranceLimitListener.ToleranceState.EXCELLENT;
        } else {
            float deviance = CalculationUtil.convertToHalfCircle(roll - target);
            float acceptable = state instanceof BaseState
                    ? ((BaseState) state).getAcceptableDeviance() : 0.388f * FloatMath.PI;
            boolean thirdPosition = sUseThirdStateException
                    && state.getPreviousMeasurements() != null
                    && state.getPreviousMeasurements().length == 2;
            if (Math.abs(deviance) <= EXCELLENT_DEVIANCE
                    || (thirdPosition && Math.abs(deviance) <= acceptable)) {
                newState = IToleranceLimitListener.ToleranceState.EXCELLENT;
            } else if (Math.abs(deviance) <= acceptable) {
                newState = deviance < 0 ? IToleranceLimitListener.ToleranceState.ACCEPTABLE_NEG
                        : IToleranceLimitListener.ToleranceState.ACCEPTABLE_POS;
            } else {
                newState = deviance < 0 ? IToleranceLimitListener.ToleranceState.WRONG_NEG
                        : IToleranceLimitListener.ToleranceState.WRONG_POS;
            }
        }
        updateToleranceLimit(newState);
    }

    private void updateToleranceLimit(IToleranceLimitListener.ToleranceState newState) {
        // Listeners are told only of changes.
        if (mToleranceState == newState) {
            return;
        }
        mToleranceState = newState;
        List<IToleranceLimitListener> listeners;
        synchronized (mToleranceListeners) {
            listeners = new ArrayList<>(mToleranceListeners);
        }
        for (IToleranceLimitListener listener : listeners) {
            listener.onToleranceLimitReached(getClass(), mType, newState);
        }
    }

    private List<IDeviceRotationListener> rotationListeners() {
        synchronized (mRotationListeners) {
            return new ArrayList<>(mRotationListeners);
        }
    }
}
