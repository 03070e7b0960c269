package com.soltador.calculation.calibration;

/**
 * Coefficients of the fit value = a + b * cos(roll) + c * sin(roll), as returned by
 * GloiEquations.calculateRollInclinationWithRollArray.
 */
public class RollInclinationResult {
    public final double a;
    public final double b;
    public final double c;

    public RollInclinationResult(double a, double b, double c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
