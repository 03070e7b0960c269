package com.soltador.common.measurement.listener;

/**
 * Results of a spacer shaft alignment, with the angles at both ends of the spacer.
 */
public interface ISpacerAlignmentCalculationsListener extends ICalculationsListener {
    void onValue(double horizontalAAngle, double horizontalBAngle, double frontFootMove,
            double backFootMove, double verticalAAngle, double verticalBAngle,
            double frontFootShims, double backFootShims, double horizontalRatio,
            double verticalRatio);

    void onLiveValue(double horizontalAAngle, double horizontalBAngle, double frontFootMove,
            double backFootMove, double verticalAAngle, double verticalBAngle,
            double frontFootShims, double backFootShims, double horizontalRatio,
            double verticalRatio);
}
