package com.soltador.common.measurement.state;

import com.soltador.common.measurement.listener.IMeasureStateListener;

/**
 * Holds the current measure state and tells its listeners of each new one.
 */
public interface IStateMachine {
    void addListener(IMeasureStateListener listener);

    void removeListener(IMeasureStateListener listener);

    void setState(IMeasureState state);

    /**
     * Creates the state from its class (through its one-argument IStateMachine constructor).
     */
    void setState(Class<? extends IMeasureState> measureState);
}
