package com.soltador.common.measurement.state;

import com.soltador.common.measurement.listener.IMeasureStateListener;
import com.soltador.utilities.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the current state and tells listeners of each change. The STATE_ ids are the values states
 * report from getId and write into parcels.
 */
public class BaseStateMachine implements IStateMachine {
    /**
     * Ids must stay distinct: resolveStateName switches on them, and a duplicate case label does
     * not compile. A new id also needs a case there.
     */
    public static final int STATE_IDLE_ID = 0;

    public static final int STATE_START_ID = 1;

    /**
     * State where we are measuring the first measurement, and have found a solution.
     */
    public static final int STATE_MEASURE_1_FOUND_ID = 2;

    /**
     * State where we are measuring the second measurement, and have found a solution.
     */
    public static final int STATE_MEASURE_2_FOUND_ID = 3;

    /**
     * State where we are measuring the third measurement, and have found a solution.
     */
    public static final int STATE_MEASURE_3_FOUND_ID = 4;

    /**
     * State where we are measuring the first corrected measurement.
     */
    public static final int STATE_MEASURE_1_CORRECTED_ID = 5;

    /**
     * State where we are measuring the second corrected measurement.
     */
    public static final int STATE_MEASURE_2_CORRECTED_ID = 6;

    /**
     * State where we are measuring the third corrected measurement.
     */
    public static final int STATE_MEASURE_3_CORRECTED_ID = 7;

    /**
     * State where we are aligning.
     */
    public static final int STATE_ALIGN_ID = 8;

    /**
     * State where we are aligning corrected.
     */
    public static final int STATE_ALIGN_CORRECTED_ID = 9;

    /**
     * State where we are connecting to the sensor.
     */
    public static final int STATE_CONNECTING_ID = 10;

    /**
     * State where we have found solution in 3D.
     */
    public static final int STATE_RESULT_AS_FOUND_ID = 11;

    /**
     * State where we have found solution in 3D corrected.
     */
    public static final int STATE_RESULT_AS_CORRECTED_ID = 12;

    /**
     * State where we are not in measurements state mode.
     */
    public static final int STATE_NOT_MEASURING_ID = 13;

    /**
     * Nav state where we align Shim.
     */
    public static final int STATE_ALIGN_SHIM = 14;

    /**
     * Nav state where we align horizontal.
     */
    public static final int STATE_ALIGN_HORIZONTAL = 15;

    /**
     * State where we are remeasuring.
     */
    public static final int STATE_REMEASURE = 16;

    /**
     * Nav state where we align vertical.
     */
    public static final int STATE_ALIGN_VERTICAL = 17;

    /**
     * State where we are measuring the first measurement, and have found a solution for a foot in
     * the Full Laser dataset.
     */
    public static final int STATE_MEASURE_FLL_FOUND_ID = 20;

    // found measurement states for the other feet in the Full Laser dataset
    public static final int STATE_MEASURE_FLT_FOUND_ID = 21;
    public static final int STATE_MEASURE_BRL_FOUND_ID = 22;
    public static final int STATE_MEASURE_BRT_FOUND_ID = 23;
    public static final int STATE_MEASURE_FRL_FOUND_ID = 24;
    public static final int STATE_MEASURE_FRT_FOUND_ID = 25;
    public static final int STATE_MEASURE_BLL_FOUND_ID = 26;
    public static final int STATE_MEASURE_BLT_FOUND_ID = 27;
    // correction measurement states
    public static final int STATE_MEASURE_FLL_CORRECTED_ID = 28;
    public static final int STATE_MEASURE_FLT_CORRECTED_ID = 29;
    public static final int STATE_MEASURE_BRL_CORRECTED_ID = 30;
    public static final int STATE_MEASURE_BRT_CORRECTED_ID = 31;
    public static final int STATE_MEASURE_FRL_CORRECTED_ID = 32;
    public static final int STATE_MEASURE_FRT_CORRECTED_ID = 33;
    public static final int STATE_MEASURE_BLL_CORRECTED_ID = 34;
    public static final int STATE_MEASURE_BLT_CORRECTED_ID = 35;

    public static final int STATE_CORRECTION_ID = 38;

    /**
     * Nav state where we align to axis A.
     */
    public static final int STATE_ALIGN_AXIS_A = 39;

    /**
     * Nav state where we align to axis B.
     */
    public static final int STATE_ALIGN_AXIS_B = 40;

    /**
     * Nav state where we align Shim vertical.
     */
    public static final int STATE_ALIGN_SHIM_VERTICAL = 41;

    // 1st vertical measurement after correction pre-measure
    public static final int STATE_VERTICAL_1_CORRECTED_ID = 42;
    // 2nd vertical measurement after correction pre-measure
    public static final int STATE_VERTICAL_2_CORRECTED_ID = 43;
    // 3rd vertical measurement after correction pre-measure
    public static final int STATE_VERTICAL_3_CORRECTED_ID = 44;

    /**
     * State where we are measuring the fourth measurement, and have found a solution.
     */
    public static final int STATE_MEASURE_4_FOUND_ID = 45;

    /**
     * Nav state where we are measuring values using the values measurement procedure.
     */
    public static final int STATE_VALUES_MEASUREMENT_ID = 46;

    /**
     * Nav state where we have found a Full Laser solution (or some other 3d)
     */
    public static final int STATE_FULL_RESULT_FOUND_ID = 47;

    /**
     * Nav state where we have found a Full Laser solution (or some other 3d) as corrected
     */
    public static final int STATE_FULL_RESULT_CORRECTED_ID = 48;

    /**
     * Pre-align state for counting averages etc.
     */
    public static final int STATE_PRE_ALIGN_ID = 49;

    private static final String TAG = BaseStateMachine.class.getSimpleName();

    /**
     * Listeners are called in the order added. One added twice is called twice, and remove drops
     * only one copy. Adding or removing from inside onNewMeasurementState throws
     * ConcurrentModificationException during the loop.
     */
    private List<IMeasureStateListener> mMeasureStateListeners = new ArrayList<IMeasureStateListener>();

    /**
     * Null until the first setState. setState with a null class returns it to null.
     */
    private IMeasureState mCurrentState;

    private boolean mReverseMeasuring;

    /**
     * Needs a constructor taking exactly one IStateMachine, and the new state gets this machine.
     * States without one, like FreeMeasuringState, cannot be created by class.
     */
    private IMeasureState createState(Class<? extends IMeasureState> nextState)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException,
            InstantiationException {
        Constructor<?> constructor = nextState
                .getDeclaredConstructor(new Class<?>[] { IStateMachine.class });
        return (IMeasureState) constructor.newInstance(new Object[] { this });
    }

    @Override
    public void addListener(IMeasureStateListener listener) {
        mMeasureStateListeners.add(listener);
    }

    @Override
    public void removeListener(IMeasureStateListener listener) {
        mMeasureStateListeners.remove(listener);
    }

    @Override
    public void setState(IMeasureState state) {
        Log.d(TAG, " setState " + state);
        if (mCurrentState != null) {
            mCurrentState.onExitState();
        }
        mCurrentState = state;
        state.onEnterState();
        for (IMeasureStateListener listener : mMeasureStateListeners) {
            listener.onNewMeasurementState(mCurrentState);
        }
    }

    @Override
    public void setState(Class<? extends IMeasureState> measureState) {
        if (measureState != null) {
            // Exact class comparison. Passing the current state's own class does nothing: no exit,
            // no enter, no notification. A subclass counts as different and is created.
            if (mCurrentState == null || measureState != mCurrentState.getClass()) {
                try {
                    setState(createState(measureState));
                } catch (NoSuchMethodException e) {
                    throw new IllegalStateException("Cannot create state " + measureState, e);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Cannot create state " + measureState, e);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException("Cannot create state " + measureState, e);
                } catch (InstantiationException e) {
                    throw new IllegalStateException("Cannot create state " + measureState, e);
                }
            }
        } else {
            // Clears the current state without calling onExitState or notifying listeners.
            mCurrentState = null;
        }
    }

    /**
     * Maps an id to its constant name for logging. Unknown ids give "undefined state name". state
     * must not be null.
     */
    public static String resolveStateName(IMeasureState state) {
        int id = state.getId();
        switch (id) {
        case STATE_ALIGN_AXIS_A:
            return "STATE_ALIGN_AXIS_A";
        case STATE_ALIGN_AXIS_B:
            return "STATE_ALIGN_AXIS_B";
        case STATE_ALIGN_CORRECTED_ID:
            return "STATE_ALIGN_CORRECTED_ID";
        case STATE_ALIGN_ID:
            return "STATE_ALIGN_ID";
        case STATE_ALIGN_HORIZONTAL:
            return "STATE_ALIGN_HORIZONTAL";
        case STATE_ALIGN_SHIM:
            return "STATE_ALIGN_SHIM";
        case STATE_ALIGN_VERTICAL:
            return "STATE_ALIGN_VERTICAL";
        case STATE_ALIGN_SHIM_VERTICAL:
            return "STATE_ALIGN_SHIM_VERTICAL";
        case STATE_CONNECTING_ID:
            return "STATE_CONNECTING_ID";
        case STATE_CORRECTION_ID:
            return "STATE_CORRECTION_ID";
        case STATE_IDLE_ID:
            return "STATE_IDLE_ID";
        case STATE_MEASURE_BLL_CORRECTED_ID:
            return "STATE_MEASURE_BLL_CORRECTED_ID";
        case STATE_MEASURE_BLL_FOUND_ID:
            return "STATE_MEASURE_BLL_FOUND_ID";
        case STATE_MEASURE_BLT_CORRECTED_ID:
            return "STATE_MEASURE_BLT_CORRECTED_ID";
        case STATE_MEASURE_BLT_FOUND_ID:
            return "STATE_MEASURE_BLT_FOUND_ID";
        case STATE_MEASURE_BRL_CORRECTED_ID:
            return "STATE_MEASURE_BRL_CORRECTED_ID";
        case STATE_MEASURE_BRL_FOUND_ID:
            return "STATE_MEASURE_BRL_FOUND_ID";
        case STATE_MEASURE_BRT_CORRECTED_ID:
            return "STATE_MEASURE_BRT_CORRECTED_ID";
        case STATE_MEASURE_BRT_FOUND_ID:
            return "STATE_MEASURE_BRT_FOUND_ID";
        case STATE_MEASURE_FLL_CORRECTED_ID:
            return "STATE_MEASURE_FLL_CORRECTED_ID";
        case STATE_MEASURE_FLL_FOUND_ID:
            return "STATE_MEASURE_FLL_FOUND_ID";
        case STATE_MEASURE_FLT_CORRECTED_ID:
            return "STATE_MEASURE_FLT_CORRECTED_ID";
        case STATE_MEASURE_FLT_FOUND_ID:
            return "STATE_MEASURE_FLT_FOUND_ID";
        case STATE_MEASURE_FRL_CORRECTED_ID:
            return "STATE_MEASURE_FRL_CORRECTED_ID";
        case STATE_MEASURE_FRL_FOUND_ID:
            return "STATE_MEASURE_FRL_FOUND_ID";
        case STATE_MEASURE_FRT_CORRECTED_ID:
            return "STATE_MEASURE_FRT_CORRECTED_ID";
        case STATE_MEASURE_FRT_FOUND_ID:
            return "STATE_MEASURE_FRT_FOUND_ID";
        case STATE_NOT_MEASURING_ID:
            return "STATE_NOT_MEASURING_ID";
        case STATE_RESULT_AS_CORRECTED_ID:
            return "STATE_RESULT_AS_CORRECTED_ID";
        case STATE_RESULT_AS_FOUND_ID:
            return "STATE_RESULT_AS_FOUND_ID";
        case STATE_REMEASURE:
            return "STATE_REMEASURE";
        case STATE_MEASURE_1_CORRECTED_ID:
            return "STATE_MEASURE_1_CORRECTED_ID";
        case STATE_MEASURE_1_FOUND_ID:
            return "STATE_MEASURE_1_FOUND_ID";
        case STATE_MEASURE_2_CORRECTED_ID:
            return "STATE_MEASURE_2_CORRECTED_ID";
        case STATE_MEASURE_2_FOUND_ID:
            return "STATE_MEASURE_2_FOUND_ID";
        case STATE_MEASURE_3_CORRECTED_ID:
            return "STATE_MEASURE_3_CORRECTED_ID";
        case STATE_MEASURE_3_FOUND_ID:
            return "STATE_MEASURE_3_FOUND_ID";
        case STATE_MEASURE_4_FOUND_ID:
            return "STATE_MEASURE_4_FOUND_ID";
        case STATE_START_ID:
            return "STATE_START_ID";
        case STATE_VERTICAL_1_CORRECTED_ID:
            return "STATE_VERTICAL_1_CORRECTED_ID";
        case STATE_VERTICAL_2_CORRECTED_ID:
            return "STATE_VERTICAL_2_CORRECTED_ID";
        case STATE_VERTICAL_3_CORRECTED_ID:
            return "STATE_VERTICAL_3_CORRECTED_ID";
        case STATE_VALUES_MEASUREMENT_ID:
            return "STATE_VALUES_MEASUREMENT_ID";
        case STATE_FULL_RESULT_FOUND_ID:
            return "STATE_FULL_RESULT_FOUND_ID";
        case STATE_FULL_RESULT_CORRECTED_ID:
            return "STATE_FULL_RESULT_CORRECTED_ID";
        case STATE_PRE_ALIGN_ID:
            return "STATE_PRE_ALIGN_ID";
        }
        return "undefined state name";
    }
}
