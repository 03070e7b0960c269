package com.soltador.common.measurement.listener;

import com.soltador.common.service.DeviceType;

/**
 * Receives the laser position (metres) on a measuring unit's detector from its
 * DeviceDistanceHelper.
 */
public interface IDeviceDistanceListener extends IMeasurementListener {
    /**
     * Value of the measurement filter, the one used when a position is recorded.
     */
    void onDistanceMeasurementValue(DeviceType deviceType, double distance);

    /**
     * Value of the fast feedback filter. NaN when no value came lately.
     */
    void onDistanceFeedbackValue(DeviceType deviceType, double distance);
}
