package com.soltador.calculation;

import com.soltador.calculation.calibration.RollInclinationResult;
import com.soltador.utilities.Log;

public class GloiEquations {

    private static final String TAG = "GloiEquations";

    /**
     * Solves A x = b for a square A, treating each column of b separately. A and b are copied into
     * an augmented matrix and left unchanged. Returns null when a pivot falls below 1e-10.
     */
    public static double[][] solveLinear(double[][] A, double[][] b) {
        int rows = A.length;
        int cols = A[0].length;
        int cols2 = b[0].length;

        double[][] A2 = new double[rows][cols + cols2];
        for (int r = 0; r < rows; ++r) {
            for (int c = 0; c < cols; ++c) {
                A2[r][c] = A[r][c];
            }
            for (int c = 0; c < cols2; ++c) {
                A2[r][cols + c] = b[r][c];
            }
        }

        if (!GloiEquations.gaussJordan(A2)) {
            return null;
        }

        double[][] x = new double[rows][cols2];
        for (int r = 0; r < rows; ++r) {
            for (int c = 0; c < cols2; ++c) {
                x[r][c] = A2[r][cols+c];
            }
        }
        return x;
    }

    /**
     * transposed - transposed of an array
     */
    public static double[][] transposed(double[] A) {
        // Wraps the vector as one row, so the result is an n × 1 column.
        double[][] a = {{}};
        a[0] = A;
        return GloiEquations.transposed(a);
    }

    /**
     * transposed - transposed of an array
     */
    public static double[][] transposed(double[][] A) {
        // Every row is assumed to be as long as row 0, and an empty outer array throws.
        int rows = A.length;
        int cols = A[0].length;
        double[][] a = new double[cols][rows];
        for (int r = 0; r < rows; ++r) {
            for (int c = 0; c < cols; ++c) {
                a[c][r] = A[r][c];
            }
        }
        return a;
    }

    /**
     * multiply - matrix multiplication
     *
     * @throws Exception if the matrix sizes do not match
     */
    public static double[][] multiply(double[][] A, double[][] B) throws Exception {
        int ra = A.length;
        int ca = A[0].length;
        int rb = B.length;
        if (ca != rb) {
            throw new Exception("Matrix size mismatch");
        }
        int cb = B[0].length;
        double[][] C = new double[ra][cb];
        double v;
        for (int r = 0; r < ra; ++r) {
            for (int c = 0; c < cb; ++c) {
                v = 0.0;
                for (int i = 0; i < ca; ++i) {
                    v += A[r][i] * B[i][c];
                }
                C[r][c] = v;
            }
        }
        return C;
    }

    /**
     * leastSquareTransform
     */
    public static LinearEquationSystem leastSquareTransform(double[][] A, double[][] b) throws Exception {
        // Normal equations Aᵀ A x = Aᵀ b, whose solution is the least-squares fit of A x ≈ b.
        double[][] AT = GloiEquations.transposed(A);
        double[][] A_ = GloiEquations.multiply(AT, A);
        double[][] b_ = GloiEquations.multiply(AT, b);

        return new LinearEquationSystem(A_, b_);
    }

    /**
     * Works in place on a matrix with at least as many columns as rows, swapping rows by
     * reference. On success the left square is the identity and the remaining columns hold the
     * solution.
     */
    public static boolean gaussJordan(double[][] A) {
        int rows = A.length;
        int cols = A[0].length;

        for (int r=0; r<rows; ++r) {
            // Try to find a r2 >= r with A[r2][r] != 0 so we don't
            // divide zero.  It's ideal to use the one with largest
            // absolute value of A[r2][r],
            int r2 = r;
            // Partial pivoting keeps every elimination scale at magnitude 1 or less.
            for (int r3 = r+1; r3<rows; ++r3) {
                if (Math.abs(A[r3][r]) > Math.abs(A[r2][r])) {
                    r2 = r3;
                }
            }

            // Swap row r2 and row r.  now r2 is not used.
            double[] tmp = A[r];
            A[r] = A[r2];
            A[r2] = tmp;

            // The threshold is absolute, not relative to the size of the entries.
            if (Math.abs(A[r][r]) < 1e-10) {
                Log.w(TAG, "Gauss Jordan test failed, is singular " + A[r][r]);
                return false;
            }

            // Let me draw zeros for this column(r) under A[r][r]
            for (int r3=r+1; r3<rows; ++r3) {
                double scale = A[r3][r] / A[r][r];
                for (int c=r; c<cols; ++c) {
                    A[r3][c] -= A[r][c] * scale;
                }
            }
        }

        // At this point, the matrix A has the form:
        //
        // X X X X
        // 0 X X X
        // 0 0 X X
        // 0 0 0 X
        //
        // We need to make it look like:
        //
        // 1 0 0 0
        // 0 1 0 0
        // 0 0 1 0
        // 0 0 0 1
        //  the right bottom matrix becomes the solution.
        for (int r=rows-1; r>=0; --r) {
            double scale = A[r][r];
            for (int r2=0; r2<r; ++r2) {
                // Columns run right to left so A[r2][r], the factor's numerator, changes last.
                // Left to right would zero it before the other columns use it.
                for (int c=cols-1; c>=r; --c) {
                    A[r2][c] -= A[r][c] * A[r2][r] / scale;
                }
            }

            A[r][r] = 1.0;

            // Columns r+1 to rows−1 of this row were already cleared by the later rows, so only
            // the right-hand part needs scaling.
            for (int c=rows; c<cols; ++c) {
                A[r][c] = A[r][c] / scale;
            }
        }

        return true;
    }

    /**
     * Fits the values as a + b*cos(roll) + c*sin(roll) by least squares,
     * with the rolls given in degrees, and returns {a, b, c}.
     */
    public static RollInclinationResult calculateRollInclinationWithRollArray(double[] rolls, double[] distances) throws Exception {
        // Needs at least three distinct rolls (mod 360°). Otherwise the normal matrix is singular,
        // solveLinear returns null and x[0][0] throws NullPointerException.
        final int num = rolls.length;
        final int r = 3;

        double[][] A = new double[num][r];
        for (int i = 0; i < num; ++i) {
            double radian = rolls[i] / 180 * Math.PI;
            A[i] = new double[] {1, Math.cos(radian), Math.sin(radian)};
        }

        LinearEquationSystem eqs = GloiEquations.leastSquareTransform(
                A, GloiEquations.transposed(distances));
        double[][] x = GloiEquations.solveLinear(eqs.A, eqs.b);
        return new RollInclinationResult(x[0][0], x[1][0], x[2][0]);
    }

    /**
     * Least square method
     *
     * @param expectedValues measured values (encoders value)
     * @param outputValues   gauges values
     * @param power          power of polynom
     * @return coefficients a[0]...a[n] P(x) = a[n]*(x^n)+...+a[0]
     */
    public static double[][] polynomForFittingMeasuredValues(
            double[] expectedValues, double[][] outputValues, int power) {
        double[][] coefficients = null;

        // powersOfX returns power + 1 entries that replace these rows, so the fit has power + 1
        // coefficients, lowest order first.
        double[][] A = new double[outputValues.length][power];
        // Each column of outputValues is fitted separately, giving one column of coefficients per
        // output column.
        double[][] B = new double[outputValues.length][outputValues[0].length];

        for (int i = 0; i < outputValues.length; i++) {
            A[i] = GloiEquations.powersOfX(expectedValues[i], power);
            B[i] = outputValues[i];
        }

        LinearEquationSystem equations = null;
        try {
            equations = GloiEquations.leastSquareTransform(A, B);
        } catch (Exception e) {
            e.printStackTrace();
        }
        coefficients = GloiEquations.solveLinear(equations.A, equations.b);

        return coefficients;
    }

    /**
     * d[i] holds x^i. For example, x = 2 and power = 2 give {1, 2, 4}. Math.pow(0, 0) is 1, so the
     * constant term stays 1 at x = 0.
     */
    public static double[] powersOfX(double x, int power) {
        double[] d = new double[power + 1];
        for (int i = power; i > -1; --i) {
            d[i] = Math.pow(x, i);
        }
        return d;
    }

    /**
     * Coefficients are lowest order first, matching powersOfX. For example, {1, 2, 3} at x = 2
     * gives 1 + 4 + 12 = 17. An empty array gives 0.
     */
    public static double polynomValue(double[] polynomCoefficients, double x) {
        double retVal = 0;
        double xPower = 1;
        for (int i = 0; i < polynomCoefficients.length; ++i) {
            retVal += polynomCoefficients[i] * xPower;
            xPower *= x;
        }

        return retVal;
    }
}
