package com.soltador.common.service;

/**
 * Receives the accelerometer values of one unit (the service keeps one list per DeviceType).
 */
interface IAccelerometerListener {
    void onAccelerometerValue(double x, double y, double z);
}
