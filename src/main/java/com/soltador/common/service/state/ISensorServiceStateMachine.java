/*
 * Lets a SensorService state move the service to the next state, reach its context and listener
 * lists, and queue or cancel its timer.
 */
package com.soltador.common.service.state;

import android.content.Context;
import android.os.RemoteCallbackList;

import com.soltador.common.service.DeviceType;
import com.soltador.common.service.IAccelerometerListener;
import com.soltador.common.service.IBatteryListener;
import com.soltador.common.service.IConnectionListener;
import com.soltador.common.service.IPhotoDiodeListener;

/**
 * What SensorService offers its states: transitions, its context, the listener lists and the timer.
 */
public interface ISensorServiceStateMachine {
    void onNextState(ISensorServiceState state);

    Context getContext();

    /**
     * One accelerometer list per unit, picked by DeviceType; the other lists serve both units.
     */
    RemoteCallbackList<IAccelerometerListener> getAccelerometerListeners(DeviceType which);

    RemoteCallbackList<IPhotoDiodeListener> getPhotoDiodeListeners();

    RemoteCallbackList<IConnectionListener> getConnectionListeners();

    RemoteCallbackList<IBatteryListener> getBatteryListeners();

    /**
     * The demo states queue this on entry and remove it on exit; the delay is in milliseconds.
     */
    void queueTimer(long delayMS);

    void removeTimer();
}
