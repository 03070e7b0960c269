package com.soltador.calculation.calibration;

/**
 * One raw reading of a laser unit's position detector: the two channel values Y1 and Y2 and the
 * amplification the unit reported with them.
 */
public class ShaftlaserDetectorValue {
    public double y1;
    public double y2;
    public double amp;

    public ShaftlaserDetectorValue(double y1, double y2, double amp) {
        this.y1 = y1;
        this.y2 = y2;
        this.amp = amp;
    }

    public double getY1() {
        return y1;
    }

    public double getY2() {
        return y2;
    }

    public double getAmp() {
        return amp;
    }
}
