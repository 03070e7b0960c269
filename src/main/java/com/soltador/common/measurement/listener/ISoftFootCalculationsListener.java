package com.soltador.common.measurement.listener;

/**
 * Frame distortion indices of a soft foot check.
 */
public interface ISoftFootCalculationsListener extends ICalculationsListener {
    void onValue(double frameDistortionIndex0, double frameDistortionIndex2,
            double frameDistortionIndex3, double frameDistortionIndex1);
}
