package com.soltador.calculation;

/**
 * The system A x = b, as set up by GloiEquations.leastSquareTransform (normal equations) and
 * solved with GloiEquations.solveLinear.
 */
public class LinearEquationSystem {
    public double[][] A;
    public double[][] b;

    public LinearEquationSystem(double[][] A, double[][] b) {
        this.A = A;
        this.b = b;
    }

    public double[][] getA() {
        return A;
    }

    public double[][] getB() {
        return b;
    }
}
