package com.soltador.common.measurement.listener;

/**
 * Results of a shaft alignment (angles, offsets, foot moves, shims and the ratios against the
 * tolerance) as the calculation gives them.
 */
public interface IShaftAlignmentCalculationsListener extends ICalculationsListener {
    void onValue(double horizontalAngle, double horizontalOffset, double frontFootMove,
            double backFootMove, double verticalAngle, double verticalOffset,
            double frontFootShims, double backFootShims, double horizontalRatio,
            double verticalRatio);

    void onLiveValue(double horizontalAngle, double horizontalOffset, double frontFootMove,
            double backFootMove, double verticalAngle, double verticalOffset,
            double frontFootShims, double backFootShims, double horizontalRatio,
            double verticalRatio);
}
