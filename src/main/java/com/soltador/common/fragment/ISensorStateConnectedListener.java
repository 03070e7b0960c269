package com.soltador.common.fragment;

/**
 * Told when the host's binding to SensorService comes up or goes down.
 */
public interface ISensorStateConnectedListener {
    void onSensorServiceConnected(boolean connected);
}
