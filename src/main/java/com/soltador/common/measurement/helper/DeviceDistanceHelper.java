/*
 * Turns photodiode readings for one device type into calibrated distances in metres, passes them
 * through two trimmed-mean filters and sends the results to registered listeners.
 * onPhotoDiodeValue accepts a reading only after a measuring state and a calibrator are set and
 * while not paused. It stores the raw distance, feeds the measurement filter and sends that
 * filter's output to distance listeners. reapplyMeasuredValues, called from outside, re-adds the
 * latest raw distance to the feedback filter and classifies it into tolerance states. If no
 * reading arrived for over 500 ms, it sends NaN instead.
 */
package com.soltador.common.measurement.helper;

import android.os.RemoteException;
import android.util.Log;

import com.soltador.calculation.calibration.ShaftLaserCalibrator;
import com.soltador.calculation.calibration.ShaftlaserDetectorValue;
import com.soltador.common.measurement.listener.IDeviceDistanceListener;
import com.soltador.common.measurement.listener.IMeasureStateListener;
import com.soltador.common.measurement.listener.IMeasurementListener;
import com.soltador.common.measurement.listener.IToleranceLimitListener;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.IPhotoDiodeListener;
import com.soltador.filter.TrimMeanFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Extending the AIDL Stub lets an instance be handed to a remote service as its photodiode
 * listener.
 */
public class DeviceDistanceHelper extends IPhotoDiodeListener.Stub implements IMeasureStateListener
{
    /**
     * The warning band encloses the OK band, so a filtered value of 0.011 fails the OK test and
     * lands in the warning band.
     */
    private final static float TOLERANCE_LEVEL_OK_MAX = 0.01f;
    private final static float TOLERANCE_LEVEL_OK_MIN = -0.01f;
    private final static float TOLERANCE_LEVEL_WARNING_MAX = 0.012f;
    private final static float TOLERANCE_LEVEL_WARNING_MIN = -0.012f;

    /**
     * Sample count for both filters; start also primes the feedback filter with this many zeros.
     */
    private final static int NO_OF_SAMPLES = 12;
    /**
     * The feedback filter always uses this fixed length, while the measurement filter takes
     * mFilterLength.
     */
    private final static float FILTER_FEEDBACK_LENGTH = 0.5f;

    private final static double MILLIMETERS_TO_METERS = 0.001;

    private static String TAG = DeviceDistanceHelper.class.getSimpleName();

    private final DeviceType mType;

    private final List<IToleranceLimitListener> mToleranceListenerList = new ArrayList<>();
    /**
     * Stays null until the first tolerance check, so a listener added earlier receives null from
     * addListener.
     */
    private IToleranceLimitListener.ToleranceState mToleranceState;

    private boolean mToleranceAchieved;

    private final List<IDeviceDistanceListener> mInductionListenerList = new ArrayList<>();

    /**
     * Latest unfiltered calibrated distance in metres; NaN until the first accepted reading.
     */
    private double mDistance = Double.NaN;

    /**
     * Takes effect only when reset or start rebuild the measurement filter.
     */
    private float mFilterLength = 1.0f;

    /**
     * Starting at 0 makes every reapplyMeasuredValues call before the first reading take the stale
     * branch.
     */
    private long mLastValueReceivedTime = 0;

    /**
     * Null until onNewMeasurementState is called, and while null every reading is dropped.
     */
    private IMeasureState mCurrentState;
    private boolean mPaused;

    private TrimMeanFilter mFilterFeedback;
    private TrimMeanFilter mFilterMeasurement;

    private ShaftLaserCalibrator mCalibrator;


    /**
     * Only readings tagged with this device type are accepted later.
     */
    public DeviceDistanceHelper(final DeviceType type)
    {
        mType = type;

        reset();
        mPaused = false;
    }


    /**
     * Both filters are rebuilt empty, whereas start also fills the feedback filter with zeros.
     */
    private void reset()
    {
        Log.v(TAG, "reset()");

        mFilterFeedback = new TrimMeanFilter(FILTER_FEEDBACK_LENGTH, NO_OF_SAMPLES);
        mFilterMeasurement = new TrimMeanFilter(mFilterLength, NO_OF_SAMPLES);

        mToleranceAchieved = false;
    }


    public void setPaused(boolean paused)
    {
        mPaused = paused;
    }


    public void start()
    {
        Log.v(TAG, "start()");

        mFilterFeedback = new TrimMeanFilter(FILTER_FEEDBACK_LENGTH, NO_OF_SAMPLES);
        mFilterMeasurement = new TrimMeanFilter(mFilterLength, NO_OF_SAMPLES);
        // Priming means the feedback filter starts from twelve zero readings instead of being
        // empty.
        for(int i = 0; i < NO_OF_SAMPLES; i ++)
        {
            mFilterFeedback.addValue(0d);
        }

        mPaused = false;
    }


    @Override
    public void onPhotoDiodeValue(DeviceType type, double y1, double y2, double amplification)
            throws RemoteException
    {
        // Each guard drops the reading silently, leaving mDistance and both filters unchanged.
        if(mCurrentState == null ||
                mCurrentState.getId() == BaseStateMachine.STATE_NOT_MEASURING_ID ||
                mPaused)
        {
            return;
        }

        if(mCalibrator == null)
        {
            return;
        }

        if(mType != type)
        {
            return;
        }

        // Logic to calibrate the distance
        final ShaftlaserDetectorValue detectorValue = new ShaftlaserDetectorValue(y1, y2, amplification);
        // The calibrator's result is scaled by 0.001 (millimetres to metres), so 12 mm becomes
        // 0.012, which is exactly the warning band edge.
        mDistance = mCalibrator.calibratedValue(detectorValue) * MILLIMETERS_TO_METERS;

        // Listeners receive the filter output, not the raw mDistance just stored.
        mFilterMeasurement.addValue(mDistance);

        for(final IDeviceDistanceListener listener : mInductionListenerList)
        {
            listener.onDistanceMeasurementValue(mType, mFilterMeasurement.filter());
        }

        // reapplyMeasuredValues compares against this to decide whether input has gone stale.
        mLastValueReceivedTime = System.currentTimeMillis();
    }


    private void filterAndCheckValues()
    {
        // Example: an output of -0.0115 is outside ±0.01 but inside ±0.012, giving ACCEPTABLE_POS;
        // 0.02 gives WRONG_POS.
        final double distance = mFilterFeedback.filter();

        // Bounds are in metres and inclusive: ±0.01 is ±10 mm, ±0.012 is ±12 mm.
        if (distance >= TOLERANCE_LEVEL_OK_MIN && distance <= TOLERANCE_LEVEL_OK_MAX)
        {
            updateToleranceLimit(IToleranceLimitListener.ToleranceState.EXCELLENT);
        }
        else if(distance >= TOLERANCE_LEVEL_WARNING_MIN && distance <= TOLERANCE_LEVEL_WARNING_MAX)
        {
            Log.e(TAG, "filterAndCheckValues: within warning pos");
            updateToleranceLimit(IToleranceLimitListener.ToleranceState.ACCEPTABLE_POS);
        }
        else
        {
            updateToleranceLimit(IToleranceLimitListener.ToleranceState.WRONG_POS);
        }



        // Feedback listeners get every checked value, even when the tolerance state did not
        // change.
        for(final IDeviceDistanceListener listener : mInductionListenerList)
        {
            listener.onDistanceFeedbackValue(mType, distance);
        }
    }


    private void updateToleranceLimit(IToleranceLimitListener.ToleranceState newState)
    {
        // Listeners hear only about changes, so repeated EXCELLENT results notify once.
        if(mToleranceState == newState)
        {
            return;
        }

        mToleranceState = newState;

        for(final IToleranceLimitListener listener : mToleranceListenerList)
        {
            listener.onToleranceLimitReached(getClass(), mType, newState);
        }
    }


    public void addListener(final IMeasurementListener listener)
    {
        Log.v(TAG, "addListener()");

        // One object implementing both interfaces is added to both lists. It gets both immediate
        // callbacks: the current state and the raw distance, which is NaN before any reading.
        if(listener instanceof IToleranceLimitListener)
        {
            mToleranceListenerList.add((IToleranceLimitListener) listener);

            ((IToleranceLimitListener) listener).onToleranceLimitReached(getClass(), mType, mToleranceState);
        }

        if(listener instanceof IDeviceDistanceListener)
        {
            mInductionListenerList.add((IDeviceDistanceListener)listener);
            ((IDeviceDistanceListener)listener).onDistanceFeedbackValue(mType, mDistance);
        }
    }


    public void removeListener(final IMeasurementListener listener)
    {
        if(listener instanceof IToleranceLimitListener)
        {
            // Removal is by equality and does nothing if the listener was never added.
            mToleranceListenerList.remove(listener);
        }

        if(listener instanceof IDeviceDistanceListener)
        {
            mInductionListenerList.remove((IDeviceDistanceListener)listener);
        }
    }


    /**
     * Only the tolerance list is affected; the same object stays registered as a distance
     * listener.
     */
    public void removeToleranceListener(IToleranceLimitListener listener)
    {
        mToleranceListenerList.remove(listener);
    }


    public double getDistance()
    {
        return mDistance;
    }


    public double getDistanceForMeasurement()
    {
        // After reset or setFilterLength this reads a freshly rebuilt, empty measurement filter.
        return mFilterMeasurement.filter();
    }


    @Override
    public void onNewMeasurementState(IMeasureState newState)
    {
        mCurrentState = newState;
    }


    public void setCalibrator(ShaftLaserCalibrator calibrator)
    {
        mCalibrator = calibrator;
    }

    // Not in use
    private void runCalibrationTest()
    {
        // Each pair is passed as the two detector values with zero amplification, and the results
        // are only logged. mCalibrator must be non-null.
        double [][] inductionTestData =
        {
                {0.04541, 0.04467},
                {0.31119, 0.30694},
                {0.70196, 0.69431},
                {1.20753, 1.19695},
                {1.81213, 1.79976},
                {2.45822, 2.4457},
                {3.07702, 3.06617},
                {3.62261, 3.615},
                {4.07581, 4.07325},
                {4.43617, 4.43911},
                {4.71377, 4.72187}
        };

        for(int index = 0; index < inductionTestData.length; index++)
        {
            double distance = mCalibrator.calibratedValue(new ShaftlaserDetectorValue(inductionTestData[index][0], inductionTestData[index][1], 0d));
            Log.d(TAG, "Calibrator induction test data: [" + distance + "]");
        }

    }


    public void reapplyMeasuredValues()
    {
        long currentTime = System.currentTimeMillis();
        // Example: last reading at 1000 ms and a call at 1600 ms gives 600 > 500, so listeners get
        // NaN and the tolerance state is left as it was.
        long timeSinceLastSentUpdate = currentTime - mLastValueReceivedTime;

        if(timeSinceLastSentUpdate > 500)
        {
            for(final IDeviceDistanceListener listener : mInductionListenerList)
            {
                synchronized (listener)
                {
                    listener.onDistanceFeedbackValue(mType, Double.NaN);
                }
            }
        }
        else if(!mPaused)
        {
            // The same latest distance is added on every call within 500 ms, so one reading can
            // fill several feedback samples.
            mFilterFeedback.addValue(mDistance);
            filterAndCheckValues();
        }
    }


    public void setFilterLength(float length)
    {
        // Rebuilding discards the history of both filters, and unlike start the feedback filter is
        // not primed.
        mFilterLength = length;
        reset();
    }
}
