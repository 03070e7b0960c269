package com.soltador.common.measurement.listener;

import com.soltador.common.service.DeviceType;

/**
 * Told when a unit's rotation (against the state's target roll) or laser position moves into
 * another tolerance band.
 */
public interface IToleranceLimitListener extends IMeasurementListener {

    /**
     * Declared from worst to best: listeners that combine two units take the lower ordinal, so
     * the worse of the two wins. NEG means below the target, POS above it.
     */
    enum ToleranceState {
        WRONG_NEG,
        WRONG_POS,
        ACCEPTABLE_NEG,
        ACCEPTABLE_POS,
        EXCELLENT
    }

    /**
     * @param source the helper class that reports (DeviceRotationHelper or DeviceDistanceHelper)
     * @param toleranceState null until the helper has classified a value
     */
    void onToleranceLimitReached(Class source, DeviceType deviceType, ToleranceState toleranceState);
}
