package com.soltador.common.measurement.listener;

import com.soltador.common.measurement.state.IMeasureState;

/**
 * Told by the state machine of each new measure state.
 */
public interface IMeasureStateListener {
    void onNewMeasurementState(IMeasureState newState);
}
