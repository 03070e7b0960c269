package com.soltador.common.service.state;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.SensorState;

/**
 * A state of SensorService. The service calls these on its handler thread, one request at a time.
 */
public interface ISensorServiceState {
    void onEnterState() throws UnexpectedMethodCallException;

    void onExitState();

    void onConnectRequest(MeasuringUnit movable, MeasuringUnit stationary);

    void onDisconnectRequest();

    void onPauseRequest();

    void onResumeRequest();

    boolean isResumed();

    void onCalibrationDataRequest();

    void onTimer();

    void onDemoEvent(int event);

    SensorState getCurrentState();

    void onControlLaser(MeasuringUnit device, boolean onOff);
}
