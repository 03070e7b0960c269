package com.soltador.common.measurement.listener;

import com.soltador.common.service.DeviceType;

/**
 * Receives the roll and pitch (radians) of a measuring unit from its DeviceRotationHelper.
 */
public interface IDeviceRotationListener extends IMeasurementListener {
    /**
     * Value of the measurement filter, the one used when a position is recorded.
     */
    void onRotationMeasurementValue(DeviceType deviceType, float roll, float pitch);

    /**
     * Value of the fast feedback filter, used for the live display. NaN when no value came lately.
     */
    void onRotationFeedbackValue(DeviceType deviceType, float roll, float pitch);
}
