package com.soltador.common.measurement.state;

import android.os.Parcelable;

/**
 * One step of a measurement (a position to record, a result, an adjustment). Parcelable so the
 * current state survives a recreation of the screen.
 */
public interface IMeasureState extends Parcelable {
    void onEnterState();

    void onExitState();

    void setNextState(Class<? extends IMeasureState> nextState);

    Class<? extends IMeasureState> getNextState();

    IStateMachine getStateMachine();

    /**
     * String resource shown under the title in this state.
     */
    int getSubtitle();

    /**
     * One of the BaseStateMachine.STATE_ ids.
     */
    int getId();

    /**
     * Roll in radians the units are to be turned to, NaN when any roll will do.
     */
    float getTargetRoll();

    void setTargetRoll(float newTargetRoll);

    void reverseTargetRoll();

    float[] getPreviousMeasurements();

    void setPreviousMeasurements(float[] previousMeasurements);

    /**
     * String resource of the record button's text in this state.
     */
    int getButtonText();
}
