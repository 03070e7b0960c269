/*
 * Holds the shared data of a measurement state and makes every BaseState subclass Parcelable. That
 * data is the id, the subtitle and button string resources, the tag, the target roll, the next
 * state class, the acceptable deviance and the previous measurements. writeToParcel writes the
 * concrete class name and then six fields, and CREATOR reads them back in the same order and
 * rebuilds the object by reflection. Neither the state machine, the acceptable deviance nor the
 * previous measurements are parceled. Restored states therefore have a null machine, an empty
 * measurement array and whatever deviance their constructor sets.
 */
package com.soltador.common.measurement.state;

import android.os.Parcel;
import android.os.Parcelable;

import com.soltador.calculation.CalculationUtil;
import com.soltador.common.measurement.helper.DeviceRotationHelper;
import com.soltador.math.FloatMath;
import com.soltador.utilities.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class BaseState implements IMeasureState {
    /**
     * Rebuilds states written by writeToParcel. Any failure is printed and yields null instead of
     * being thrown.
     */
    public static final Parcelable.Creator<IMeasureState> CREATOR = new Parcelable.Creator<IMeasureState>() {
        @Override
        public IMeasureState[] newArray(int size) {
            return new IMeasureState[size];
        }

        @Override
        public IMeasureState createFromParcel(Parcel source) {
            // An unknown class name leaves measureStateClass null. The getConstructor call below
            // then throws NullPointerException, which the final catch absorbs, so the result is
            // null.
            String className = source.readString();
            Class<?> measureStateClass = null;
            try {
                measureStateClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            IMeasureState result = null;
            try {
                // These reads follow writeToParcel's order exactly, so reordering either side
                // shifts every later field.
                int stateId = source.readInt();
                String nextStateClassString = source.readString();
                double targetRoll = source.readDouble();
                int subtitle = source.readInt();
                String tag = source.readString();
                int buttonText = source.readInt();

                Class<?> nextStateClass = null;
                // writeToParcel writes an empty string for a null next state, so an empty string
                // maps back to null here.
                if (nextStateClassString != null && nextStateClassString.length() > 0) {
                    try {
                        nextStateClass = Class.forName(nextStateClassString);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // The first attempt uses a public seven-argument constructor, such as
                // FreeMeasuringState's, which keeps every parceled value. The machine is passed as
                // null.
                Class<?>[] args = { IStateMachine.class, int.class, Class.class, double.class, int.class, String.class, int.class };
                Object[] initArgs = { null, stateId, nextStateClass, targetRoll, subtitle, tag, buttonText };
                try {
                    Constructor<?> stateConstructor = measureStateClass.getConstructor(args);
                    result = (IMeasureState) stateConstructor.newInstance(initArgs);
                } catch (NoSuchMethodException e1) {

                    try {
                        // Fixed subclasses such as AlignAxisAState have only a one-argument
                        // constructor, so they land here. The parceled id, roll, subtitle, tag and
                        // button text are dropped and the class constants apply instead, so a roll
                        // changed by reverseTargetRoll is lost.
                        args = new Class<?>[] { IStateMachine.class };
                        initArgs = new Object[] { null };
                        Constructor<?> stateConstructor = measureStateClass.getDeclaredConstructor(args);
                        result = (IMeasureState) stateConstructor.newInstance(initArgs);
                    } catch (NoSuchMethodException nsme) {
                        try {
                            // The last fallback is a declared no-argument constructor. If none
                            // exists, the stack trace is printed and the result stays null.
                            args = new Class<?>[] {};
                            initArgs = new Object[] {};
                            Constructor<?> stateConstructor = measureStateClass.getDeclaredConstructor(args);
                            result = (IMeasureState) stateConstructor.newInstance(initArgs);
                        } catch (NoSuchMethodException nsme2) {
                            nsme2.printStackTrace();
                        }
                    }
                }
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    };

    private static final String TAG = BaseState.class.getSimpleName();

    private final IStateMachine mStateMachine;

    private final String mTag;

    private final int mId;

    private final int mSubtitle;

    private final int mButtonText;

    private float mTargetRoll;

    private Class<? extends IMeasureState> mNextState;

    /**
     * The default tolerance is 0.388 pi, about 1.219 rad. Subclass constructors may replace it
     * through setAcceptableDeviance.
     */
    private float mAcceptableDeviance = 0.388f * FloatMath.PI;

    /**
     * The array starts empty, so reverseTargetRoll's length check works before any measurements
     * are set.
     */
    private float[] mPreviousMeasurements = new float[0];

    /**
     * Used in deserialization.
     */
    public BaseState(IStateMachine statemachine, int id, Class<? extends IMeasureState> nextState,
            double targetRoll, int subtitle, String tag, int buttonText) {
        mStateMachine = statemachine;
        mId = id;
        mTag = tag;
        mSubtitle = subtitle;
        // The double is narrowed to a float, so a value such as minus half pi loses precision.
        // Going through the setter also logs the value.
        setTargetRoll((float) targetRoll);
        mNextState = nextState;
        mButtonText = buttonText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Writing the runtime class name, not BaseState's, lets CREATOR find the subclass
        // constructor.
        dest.writeString(getClass().getName());
        dest.writeInt(mId);
        dest.writeString(mNextState != null ? mNextState.getName() : "");
        // The float widens to a double to match CREATOR's readDouble.
        dest.writeDouble(mTargetRoll);
        dest.writeInt(mSubtitle);
        dest.writeString(mTag);
        dest.writeInt(mButtonText);
    }

    @Override
    public void onEnterState() {
    }

    @Override
    public void onExitState() {
    }

    @Override
    public void setNextState(Class<? extends IMeasureState> nextState) {
        mNextState = nextState;
    }

    @Override
    public Class<? extends IMeasureState> getNextState() {
        return mNextState;
    }

    @Override
    public IStateMachine getStateMachine() {
        return mStateMachine;
    }

    @Override
    public int getSubtitle() {
        return mSubtitle;
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public float getTargetRoll() {
        return mTargetRoll;
    }

    @Override
    public void setTargetRoll(float newTargetRoll) {
        Log.v(TAG, "setTargetRoll() " + newTargetRoll);
        mTargetRoll = newTargetRoll;
    }

    @Override
    public void reverseTargetRoll() {
        // The target flips only while fewer than three previous measurements are held. From three
        // on, the call does nothing.
        if (mPreviousMeasurements.length < 3) {
            // This adds half a turn and wraps the result. For example, 0 becomes pi and minus half
            // pi becomes half pi. Java's % keeps the sign, so a sum below zero stays negative
            // before convertToHalfCircle.
            float reversed = (mTargetRoll + FloatMath.PI) % (FloatMath.TWO_PI);
            reversed = CalculationUtil.convertToHalfCircle(reversed);
            Log.v(TAG, "reverseTargetRoll() currentTargetRoll: "
                    + DeviceRotationHelper.radToDegree(mTargetRoll) + " newTargetRoll: "
                    + DeviceRotationHelper.radToDegree(reversed));
            mTargetRoll = reversed;
        }
    }

    @Override
    public float[] getPreviousMeasurements() {
        return mPreviousMeasurements;
    }

    @Override
    public void setPreviousMeasurements(float[] previousMeasurements) {
        mPreviousMeasurements = previousMeasurements;
    }

    @Override
    public int getButtonText() {
        return mButtonText;
    }

    public float getAcceptableDeviance() {
        return mAcceptableDeviance;
    }

    /**
     * AlignHorizontalState calls this after super to narrow the tolerance to a quarter pi.
     */
    public void setAcceptableDeviance(float acceptableDeviance) {
        mAcceptableDeviance = acceptableDeviance;
    }
}
