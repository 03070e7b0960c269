package com.soltador.common.measurement.listener;

/**
 * Marker for the listeners a measurement manager broadcasts calculated values to. The manager
 * picks the call by the listener's sub-interface.
 */
public interface ICalculationsListener {
}
