package com.soltador.common.measurement.state;

/**
 * State whose parameters are all given by the caller.
 */
public class FreeMeasuringState extends BaseState {
    /**
     * Used in deserialization.
     */
    public FreeMeasuringState(IStateMachine statemachine, int id,
            Class<? extends IMeasureState> nextState, double targetRoll, int subtitle, String tag,
            int buttonText) {
        // Has no one-argument constructor, so the state machine cannot create it by class.
        // Instances come from this constructor or from the parcel creator.
        super(statemachine, id, nextState, targetRoll, subtitle, tag, buttonText);
    }
}
