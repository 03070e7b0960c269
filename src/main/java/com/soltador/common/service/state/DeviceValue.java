package com.soltador.common.service.state;

/**
 * One simulated reading of a demo unit: its rotation angle (radians) and its two detector values.
 */
public class DeviceValue {
    public final double angle;
    public final double y1;
    public final double y2;

    public DeviceValue(double angle, double y1, double y2) {
        this.angle = angle;
        this.y1 = y1;
        this.y2 = y2;
    }
}
