/*
 * Builds two calibration polynomials, one per raw channel, that map the channel readings of a
 * ProximityData onto its reference values, and evaluates them. The fit runs once in the
 * constructor; calibratedValue then converts each pair of raw readings, and isCalibrationValid
 * tells whether both polynomials exist and the data carries a timestamp.
 */
package com.soltador.calculation.calibration;

import com.soltador.calculation.GloiEquations;
import com.soltador.utilities.Log;

public class ProximityCalibrator {
    private static final String TAG = ProximityCalibrator.class.getSimpleName();

    public class CalibratedData {
        private double a;
        private double b;

        public CalibratedData() { }

        public CalibratedData(double a, double b) {
            this.a = a;
            this.b = b;
        }

        public void setA(double a) {
            this.a = a;
        }

        public void setB(double b) {
            this.b = b;
        }

        public double getA() {
            return a;
        }

        public double getB() {
            return b;
        }
    }

    private GloiEquations mGloiEquations;
    private ProximityData mCalibrationData;

    private double[] mCalibrationPolynomA;
    private double[] mCalibrationPolynomB;

    public ProximityCalibrator(ProximityData calibrationData) {
        mGloiEquations = new GloiEquations();
        mCalibrationData = calibrationData;

        calculatePolynoms();
    }


    /**
     * A null holder gets a new object; otherwise the given one is overwritten and returned. The
     * polynomials used are whatever the constructor produced.
     */
    public CalibratedData calibratedValue(float a, float b, CalibratedData holder) {
        if (holder == null) {
            holder = new CalibratedData();
        }

        holder.setA(GloiEquations.polynomValue(mCalibrationPolynomA, a));
        holder.setB(GloiEquations.polynomValue(mCalibrationPolynomB, b));

        return holder;
    }


    private double[][] transposedPolynomFromSolution(double[][] solution) {
        // The solver result is transposed so that its first row is the coefficient array taken by
        // calculatePolynoms.
        if ((solution.length > 0) && (solution[0].length > 0)) {
            return GloiEquations.transposed(solution);
        }
        return null;
    }

    private void calculatePolynoms() {
        // The reference array sets the sample count; both raw arrays must be at least that long.
        int length = mCalibrationData.getRefValues().length;

        double[][] measuredRef = new double[length][1];

        for (int i = 0; i < length; ++i) {
            measuredRef[i] = new double[]{mCalibrationData.getRefValues()[i]};
        }

        double[] measuredValuesX1 = new double[length];
        for (int i = 0; i < length; ++i) {
            measuredValuesX1[i] = mCalibrationData.getRawValuesA()[i];
        }
        double[] measuredValuesX2 = new double[length];
        for (int i = 0; i < length; ++i) {
            measuredValuesX2[i] = mCalibrationData.getRawValuesB()[i];
        }

        // Both channels are fitted with the same order against the same reference column.
        int order = 7;
        double[][] polynomA = GloiEquations.polynomForFittingMeasuredValues(measuredValuesX1, measuredRef, order);
        double[][] polynomB = GloiEquations.polynomForFittingMeasuredValues(measuredValuesX2, measuredRef, order);

        if (polynomA != null && polynomB != null) {
            mCalibrationPolynomA = transposedPolynomFromSolution(polynomA)[0];
            mCalibrationPolynomB = transposedPolynomFromSolution(polynomB)[0];
        } else {
            // On failure both coefficient arrays stay null from construction, and
            // isCalibrationValid returns false.
            Log.w(TAG, "Could not solve equation system for indushaft sensor calibration");
        }
    }

    public boolean isCalibrationValid() {
        // A timestamp of 0, the default of a fresh ProximityData, fails this check, as does a
        // missing or empty polynomial.
        return mCalibrationData.getTimestamp() > 1000 && mCalibrationPolynomA != null && mCalibrationPolynomB != null
                && mCalibrationPolynomA.length > 0 && mCalibrationPolynomB.length > 0;
    }
}
