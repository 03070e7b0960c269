package com.soltador.common.service;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.SensorState;

/**
 * Receives the connection status, new units, calibration data and the selected pair.
 */
interface IConnectionListener {
    void onConnectionStatus(in SensorState state);
    void onNewDevice(in MeasuringUnit unit);
    void onCalibrationData(in DeviceType type, in MeasuringUnit unit);
    void onSelectedDevices(in MeasuringUnit stationary, in MeasuringUnit movable);
}
