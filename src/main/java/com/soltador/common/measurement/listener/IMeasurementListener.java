package com.soltador.common.measurement.listener;

/**
 * Base of the listeners that the rotation and distance helpers accept.
 */
public interface IMeasurementListener {
    /**
     * A recording of the measuring units has been completed.
     */
    void onMeasurementComplete();
}
