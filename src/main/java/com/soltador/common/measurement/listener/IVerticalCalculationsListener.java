/*
 * Declares the two callbacks through which vertical alignment results reach a listener; both take
 * the same parameter list.
 */
package com.soltador.common.measurement.listener;

/**
 * Results of a vertical (flange mounted) alignment, with the bolt results.
 */
public interface IVerticalCalculationsListener extends ICalculationsListener {
    /**
     * Unlike the shaft and spacer listeners, this one takes no foot moves or shims, only an array
     * of bolt results.
     */
    void onValue(double horizontalAngle, double horizontalOffset, double verticalAngle,
            double verticalOffset, double[] boltResult, double horizontalRatio,
            double verticalRatio);

    void onLiveValue(double horizontalAngle, double horizontalOffset, double verticalAngle,
            double verticalOffset, double[] boltResult, double horizontalRatio,
            double verticalRatio);
}
