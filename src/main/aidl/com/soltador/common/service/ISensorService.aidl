package com.soltador.common.service;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.IAccelerometerListener;
import com.soltador.common.service.IBatteryListener;
import com.soltador.common.service.IConnectionListener;
import com.soltador.common.service.IPhotoDiodeListener;

/**
 * Binder interface of SensorService. Every call only queues a request on the service's thread.
 */
interface ISensorService {
    void connect(in MeasuringUnit movable, in MeasuringUnit stationary);
    void disconnect();

    void registerConnectionListener(IConnectionListener connectionListener);
    void unregisterConnectionListener(IConnectionListener connectionListener);
    void registerAccelerometerListener(in DeviceType deviceType, IAccelerometerListener listener);
    void unregisterAccelerometerListener(in DeviceType deviceType, IAccelerometerListener listener);
    void registerPhotoDiodeListener(IPhotoDiodeListener photoDiodeListener);
    void unregisterPhotoDiodeListener(IPhotoDiodeListener photoDiodeListener);
    void registerBatteryListener(IBatteryListener batteryListener);
    void unregisterBatteryListener(IBatteryListener batteryListener);

    void requestCalibrationData();
    void requestSelectedDevices();
    void controlLaser(in MeasuringUnit unit, boolean onOff);
    void onDemoEvent(int event);
}
