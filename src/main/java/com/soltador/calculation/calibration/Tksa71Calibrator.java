/*
 * Turns a PSD detector reading into a calibrated Y position. calibratedValue rejects out-of-range
 * y1/y2 readings. The chain then takes the normalized difference (y1 - y2)/(y1 + y2), multiplies
 * it by an amplitude-dependent factor and the device base factor mKs, and maps the result through
 * a piecewise-linear table from measured to reference values, restoring the sign at the end.
 * calculateConstants passes stored PSD calibration arrays to calculateKs and calculateOffset,
 * while the one-argument constructor sets the base factor directly.
 */
package com.soltador.calculation.calibration;

import com.soltador.utilities.Log;

public class Tksa71Calibrator extends ShaftLaserCalibrator {

    private final static String TAG = Tksa71Calibrator.class.getSimpleName();

    private static final double kDeviceScaleFactorAmp30 = Double.valueOf("1.00439577805037");
    private static final double kDeviceScaleFactorAmp180 = Double.valueOf("1.00350220430432");

    /**
     * Measured points of the correction curve, strictly ascending from 0; entry i pairs with
     * kCorrectionRef[i], so both tables must keep the same length because only this one sets
     * kNumberOfCorrectionValues.
     */
    private static final double kCorrectionRaw[] = {
            0.0000000000000000E+000,
            0.10069,
            0.20141,
            0.299382,
            0.397914,
            0.496816,
            0.598468,
            0.70295,
            0.80620,
            0.910386,
            1.011019,
            1.110194,
            1.208786,
            1.306871,
            1.401563,
            1.497065,
            1.592590,
            1.686157,
            1.780306,
            1.878614,
            1.977431,
            2.079553,
            2.185042,
            2.288469,
            2.392884,
            2.493628,
            2.5929,
            2.692106,
            2.79154,
            2.892659,
            2.993979,
            3.095464,
            3.195922,
            3.294124,
            3.393235,
            3.492523,
            3.596225,
            3.702729,
            3.808487,
            3.911323,
            4.011904,
            4.499417,
            4.991591
    };
    static final int kNumberOfCorrectionValues = kCorrectionRaw.length;

    private static final double kCorrectionRef[] = {
            0.000000000000,
            0.10001,
            0.20001,
            0.29999,
            0.39999,
            0.49999,
            0.60000,
            0.70000,
            0.80000,
            0.90000,
            1.00000,
            1.10000,
            1.20001,
            1.30001,
            1.39999,
            1.49999,
            1.59999,
            1.70000,
            1.80000,
            1.90000,
            2.00000,
            2.10000,
            2.20000,
            2.30001,
            2.40001,
            2.49999,
            2.59999,
            2.69999,
            2.80000,
            2.90000,
            3.00000,
            3.10000,
            3.20000,
            3.30000,
            3.40001,
            3.50001,
            3.59999,
            3.69999,
            3.79999,
            3.90000,
            4.00000,
            4.50001,
            5.00000
    };

    public Tksa71Calibrator(PsdData psdData, String firmwareVersion) {
        super(psdData, firmwareVersion);
    }

    public Tksa71Calibrator(double ks) {
        super();
        setKs(ks);
    }


    /**
     * Picks a curve by amplitude band. Below 30 it uses the first curve with no extra factor, from
     * 30 up to 180 and from 180 up to 2000 it uses that band's curve times its fixed device
     * factor, and 2000 or more, or a NaN amp, yields NaN. Example: amp 100 gives x = 0.01, curve
     * 2.05167941/2.045173767 ≈ 1.00318, times 1.0043958 ≈ 1.0076, then times
     * deviceBaseScaleFactor.
     */
    static double TKSA71CalibratorScaleFactorForAmp(double amp, double deviceBaseScaleFactor ){
        double ampScale = Double.NaN;
        double percentScale = 1;

        // The curves take the reciprocal, so dividing by x in them multiplies by amp; amp 0 gives
        // x = Infinity and the first curve then returns its constant term.
        double x = 1.0/amp;

        if( amp < 30 ){
            ampScale = scaleFactorAmp1ForPower(x);

        }else if(amp < 180 ){
            ampScale = scaleFactorAmp30ForPower(x);
            percentScale = kDeviceScaleFactorAmp30;

        }else if(amp < 2000 ){
            ampScale = scaleFactorAmp180ForPower(x);
            percentScale = kDeviceScaleFactorAmp180;
        }else {
            percentScale = Double.NaN;
        }

        return ampScale * deviceBaseScaleFactor * percentScale;
    }

    static double scaleFactorAmp1ForPower( double x) {
        return ( ( -0.0005969924106/x )+1.012507757 );
    }

    static double scaleFactorAmp30ForPower( double x) {
        return 2.05167941/( x+2.035173767 );
    }

    static double scaleFactorAmp180ForPower( double x ) {
        return ( 3.03402278e-05/x+0.9842821942000001 );
    }


    /**
     * Normalized difference of the two signals, between -1 and 1 for positive inputs; e.g. 30000
     * and 20000 give 0.2. calibratedValue requires a sum of at least 35000, so on that path the
     * division is never by zero.
     */
    private static double TKSA71CalibratorRawYFromDetectorValue( double rawY1, double rawY2){
        double d = (rawY1 + rawY2);
        return (rawY1 - rawY2) / d;
    }

    /**
     * Maps |scaledY| through the correction tables and reapplies the sign. Values above the last
     * measured point are extrapolated along the final segment, values inside are interpolated on
     * the first segment that contains them, and a NaN input matches no segment and comes back NaN.
     * Example: -0.25 falls between 0.20141 and 0.299382, interpolates to about 0.2496 on
     * 0.20001..0.29999, and returns about -0.2496.
     */
    static double TKSA71CalibratorPiecewiseLinearCorrectedYFromScaledY(double scaledY){
        double correctedY = scaledY;
        double scaleSign = 1;
        final double refWin[] = new double[2];
        final double rawWin[] = new double[2];

        //Handle positive/negative values by making absRawValue always positive, and multiplying absCorrectedY by -1 before return
        double absScaledY = scaledY;
        if( absScaledY < 0 ){
            scaleSign = -1;
            absScaledY = -absScaledY;
        }

        refWin[0] = kCorrectionRef[0];
        rawWin[0] = kCorrectionRaw[0];

        if( absScaledY < rawWin[0] ){
            //If scaledMeasurementY is less than value of the first measurement point (1)...
            //then do the best guess and leverage straight line equation through these two points
            refWin[1] = kCorrectionRef[1];
            rawWin[1] = kCorrectionRaw[1];

            correctedY = TKSA71CalibratorScaleValue( absScaledY, refWin[0],refWin[1], rawWin[0],rawWin[1]);

        }else if(absScaledY > kCorrectionRaw[kNumberOfCorrectionValues-1] ) {
            //If scaledMeasurementY is bigger than value of the last measurement point (kNumberOfCorrectionValues)...
            refWin[0] = kCorrectionRef[kNumberOfCorrectionValues-2];
            rawWin[0] = kCorrectionRaw[kNumberOfCorrectionValues-2];
            refWin[1] = kCorrectionRef[kNumberOfCorrectionValues-1];
            rawWin[1] = kCorrectionRaw[kNumberOfCorrectionValues-1];

            correctedY = TKSA71CalibratorScaleValue(absScaledY, refWin[0],refWin[1], rawWin[0],rawWin[1]);

        }else {
            //Else: find two measurement points between scaledMeasurementY lies and use straight line equation in between
            for (int i = 1; i < kNumberOfCorrectionValues; i++) {
                refWin[1] = kCorrectionRef[i];
                rawWin[1] = kCorrectionRaw[i];

                if( absScaledY >= rawWin[0] && absScaledY <= rawWin[1] ){
                    correctedY = TKSA71CalibratorScaleValue( absScaledY, refWin[0],refWin[1], rawWin[0],rawWin[1]);
                    break;
                }

                // Slides the window one point up; the NaN stays only if no later segment matches.
                refWin[0] = refWin[1];
                rawWin[0] = rawWin[1];
                correctedY = Double.NaN;
            }
        }
        return correctedY * scaleSign;
    }
    static double TKSA71CalibratorCalibratedYFromDetectorValue( ShaftlaserDetectorValue detectorValue , double deviceBaseScaleFactor ){
        double rawY = TKSA71CalibratorRawYFromDetectorValue(detectorValue.getY1(), detectorValue.getY2());
        double scaleFactor = TKSA71CalibratorScaleFactorForAmp( detectorValue.getAmp(), deviceBaseScaleFactor);
        return TKSA71CalibratorPiecewiseLinearCorrectedYFromScaledY( rawY * scaleFactor );
    }


    /**
     * Linear map of my from [MinKal, MaxKal] onto [MinRef, MaxRef]: my = MinKal gives MinRef and
     * my = MaxKal gives MaxRef; the ascending tables keep MaxKal - MinKal nonzero.
     */
    static double TKSA71CalibratorScaleValue( double my , double MinRef , double MaxRef , double MinKal , double MaxKal ){
        return ( ( my - MinKal ) / ( MaxKal - MinKal ) ) * ( MaxRef - MinRef ) + MinRef;
    }

    @Override
    public double calibratedValue(ShaftlaserDetectorValue detectorValue) {
        //Check for invalid y1 and y2 values
        if((detectorValue.y1 != detectorValue.y1) ||
           (detectorValue.y2 != detectorValue.y2) ||
           (detectorValue.y1 < 240) ||
           (detectorValue.y1 > 62976) ||
           (detectorValue.y2 < 240) ||
           (detectorValue.y2 > 62976) ||
           (detectorValue.y1 + detectorValue.y2) < 35000 ||
           (detectorValue.y1 + detectorValue.y2) > 73000 ) {
            // Any NaN signal ends here, because x != x is true only for NaN, as does a signal
            // outside 240..62976 or a sum outside 35000..73000.
            return Double.NaN;
        }

        // mKs is passed as the device base factor of the scale chain.
        return TKSA71CalibratorCalibratedYFromDetectorValue(detectorValue, mKs);
    }

    @Override
    protected void calculateConstants(float[] refValues, float[] rawValuesY1, float[] rawValuesY2) {
        // When any array is null, both constants are reset to 0 instead of computed; otherwise ks
        // and the zero offset both come from the same three arrays.
        if(refValues != null && rawValuesY1 != null && rawValuesY2 != null) {
            double ks = calculateKs(refValues, rawValuesY1, rawValuesY2);
            Log.d(TAG, "Ks " + ks);
            setKs(ks);
            double yZeroOffset = calculateOffset(refValues, rawValuesY1, rawValuesY2);
            Log.d(TAG, "Y Zero offset " + yZeroOffset);
            setYZeroOffset(yZeroOffset);
        }
        else {
            Log.w(TAG, "null arguments in calculateConstants()");
            setKs(0);
            setYZeroOffset(0);
        }
    }
}
