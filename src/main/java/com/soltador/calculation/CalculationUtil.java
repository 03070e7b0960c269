/*
 * Static angle arithmetic: two methods squash small deviations into bounded values, three pick or
 * bound roll targets (in radians) for a second and third reading using the full-circle,
 * half-circle and diffAngles helpers, and one fits a circle through three readings taken at rolls
 * given in degrees.
 */
package com.soltador.calculation;

import com.soltador.math.FloatMath;

public class CalculationUtil {

    public static double convertAngleToVisualAngle(double angle, double tolerance) {
        // Zero until |angle| passes tolerance; the excess e then follows 1 − (1 − e/0.01)³,
        // saturating once e ≥ 0.01, so output stays within ±14 with the sign of angle. Example: e
        // = 0.005 gives 0.875 × 0.01 × 1400 = 12.25.
        double ratio = 1 - Math.max(0, Math.abs(angle) - tolerance) / 0.01;
        double visualRatio = (1 - Math.pow(Math.max(0, ratio), 3)) * 0.01;
        return (angle < 0 ? -visualRatio : visualRatio) * 1400d;
    }

    public static double convertOffsetToVisualOffset(double offset, double tolerance) {
        // Same cubic curve with a 0.001 span, saturating at ±20; an excess of 0.0005 gives 0.875 ×
        // 0.001 × 20000 = 17.5.
        double ratio = 1 - Math.max(0, Math.abs(offset) - tolerance) / 0.001;
        double visualRatio = (1 - Math.pow(Math.max(0, ratio), 3)) * 0.001;
        return (offset < 0 ? -visualRatio : visualRatio) * 20000d;
    }

    /**
     * Returns the calculated next target roll angle, in rad.
     */
    public static float calculateTargetRollForSecondMeasurement(float firstMeasuredRoll) {
        float fullCircleRoll = convertToFullCircle(firstMeasuredRoll);

        // A quarter turn is added, and any result in (π/2, 3π/2) is flipped half a turn, so the
        // converted target lands in [-π/2, π/2]. Example: first roll π/2 gives π, flipped to 0;
        // first roll 0 gives π/2, kept.
        float targetRoll = ((fullCircleRoll + FloatMath.HALF_PI) % FloatMath.TWO_PI);

        if (targetRoll > FloatMath.HALF_PI && targetRoll < 1.5f * FloatMath.PI) {
            targetRoll = (targetRoll + FloatMath.PI) % FloatMath.TWO_PI;
        }

        targetRoll = convertToHalfCircle(targetRoll);
        return targetRoll;
    }

    /**
     * Returns the third target roll angle, in rad.
     */
    public static float calculateTargetRollForThirdMeasurement(float firstMeasuredRoll, float secondMeasuredRoll) {
        float firstMeasuredRollFullCircle = convertToFullCircle(firstMeasuredRoll);
        float secondMeasuredRollFullCircle = convertToFullCircle(secondMeasuredRoll);
        float minMeasurement = Math.min(firstMeasuredRollFullCircle, secondMeasuredRollFullCircle);
        float maxMeasurement = Math.max(firstMeasuredRollFullCircle, secondMeasuredRollFullCircle);

        float difference = maxMeasurement - minMeasurement;
        float interval = difference;
        if (interval > FloatMath.PI) {
            interval = FloatMath.TWO_PI - interval;
        }

        float result;
        // The shorter arc decides the case. Below 3π/4 the target is half a turn from whichever
        // raw reading has the larger magnitude: 0.3 and 0.1 give 0.3 − π ≈ −2.84. Otherwise both
        // branches equal max + difference/2: rolls 0.1 and 3.9 give 5.8, wrapped to about −0.48.
        if (interval < (FloatMath.PI - (float) (Math.PI / 4))) {
            if (Math.abs(firstMeasuredRoll) > Math.abs(secondMeasuredRoll)) {
                result = interval > 0 ? firstMeasuredRollFullCircle - FloatMath.PI : firstMeasuredRollFullCircle + FloatMath.PI;
            } else {
                result = interval > 0 ? secondMeasuredRollFullCircle - FloatMath.PI : secondMeasuredRollFullCircle + FloatMath.PI;
            }
        } else if (interval < FloatMath.PI) {
            result = maxMeasurement + difference / 2f;
        } else {
            result = maxMeasurement - (minMeasurement - maxMeasurement) / 2f;
        }
        return convertToHalfCircle(result);
    }

    public static float calculateMaxDevianceForThirdMeasurement(float firstMeasuredRoll, float secondMeasuredRoll, float thirdMeasuredRoll) {
        // The window reaches from the third target to 0.111 × π ≈ 0.349 rad short of the nearer
        // of the two measured rolls, so the third reading stays clear of both.
        final float tolerance = 0.111f;

        // diffAngles keeps both distances in [0, π], so the result goes negative when the third
        // roll is within 0.349 rad of either reading; distances 1.0 and 2.0 give about 0.651.
        float nearest = Math.min(diffAngles(thirdMeasuredRoll, firstMeasuredRoll),
                diffAngles(thirdMeasuredRoll, secondMeasuredRoll));
        return nearest - FloatMath.PI * tolerance;
    }

    public static float convertToHalfCircle(float roll) {
        // One shift only, so inputs in [-3π, 3π] end in [-π, π], with exactly ±π left as is.
        if (roll > FloatMath.PI) {
            roll -= FloatMath.TWO_PI;
        } else if (roll < -FloatMath.PI) {
            roll += FloatMath.TWO_PI;
        }
        return roll;
    }

    public static float convertToFullCircle(float roll) {
        // Negative rolls are lifted by 2π first because Java's % keeps the dividend's sign; inputs
        // from -2π upward end in [0, 2π).
        if (roll < 0) {
            roll = FloatMath.TWO_PI + roll;
        }
        roll = roll % FloatMath.TWO_PI;
        return roll;
    }


    public static float diffAngles(float first, float second) {
        // Folds to the shorter arc in [0, π]: 6.0 and 0.2 differ by 5.8, giving 2π − 5.8 ≈ 0.48.
        float result = Math.abs(convertToFullCircle(first) - convertToFullCircle(second));
        if (result > FloatMath.PI) {
            result = FloatMath.TWO_PI - result;
        }
        return result;
    }

    public static double[] calculateOffsetsAndAnglesWithRoll(double[] results, double[] roll) {
        // Each reading plus 1 becomes a vector length at (90 − roll) degrees, so roll 0 points
        // along +y. Both arrays need three entries; results is overwritten and returned.
        double pointOneX = (results[0] + 1) * Math.cos((90 - roll[0]) * FloatMath.PI / 180);
        double pointOneY = (results[0] + 1) * Math.sin((90 - roll[0]) * FloatMath.PI / 180);
        double pointTwoX = (results[1] + 1) * Math.cos((90 - roll[1]) * FloatMath.PI / 180);
        double pointTwoY = (results[1] + 1) * Math.sin((90 - roll[1]) * FloatMath.PI / 180);
        double pointThreeX = (results[2] + 1) * Math.cos((90 - roll[2]) * FloatMath.PI / 180);
        double pointThreeY = (results[2] + 1) * Math.sin((90 - roll[2]) * FloatMath.PI / 180);

        double valueOneSquare = pointOneX * pointOneX + pointOneY * pointOneY;
        double valueTwoSquare = pointTwoX * pointTwoX + pointTwoY * pointTwoY;
        double valueThreeSquare = pointThreeX * pointThreeX + pointThreeY * pointThreeY;

        // Circumcenter of the three points
        double b = valueOneSquare * (pointThreeY - pointTwoY) + valueTwoSquare * (pointOneY - pointThreeY)
                + valueThreeSquare * (pointTwoY - pointOneY);
        double denominatorX = (pointThreeY - pointTwoY) * pointOneX + (pointOneY - pointThreeY) * pointTwoX
                + (pointTwoY - pointOneY) * pointThreeX;
        double c = valueOneSquare * (pointThreeX - pointTwoX) + valueTwoSquare * (pointOneX - pointThreeX)
                + valueThreeSquare * (pointTwoX - pointOneX);
        double denominatorY = (pointThreeX - pointTwoX) * pointOneY + pointTwoY * (pointOneX - pointThreeX)
                + pointThreeY * (pointTwoX - pointOneX);

        // Collinear points make both denominators zero, so these double divisions yield infinite
        // or NaN values instead of throwing.
        double centerX = b * 0.5 / denominatorX;
        double centerY = c * 0.5 / denominatorY;

        double radius = Math.sqrt((pointOneX - centerX) * (pointOneX - centerX) + (pointOneY - centerY) * (pointOneY - centerY)) - 1;

        // Example: zero readings at rolls 0, 90, 180 give points (0,1), (1,0), (0,−1), center
        // (0,0), radius 1 − 1 = 0, so all outputs are 0.
        final double pointOne = radius - centerX;
        final double pointTwo = radius + centerY;
        final double pointThree = radius + centerX;

        results[0] = pointOne;
        results[1] = pointTwo;
        results[2] = pointThree;

        return results;
    }

    @Deprecated
    public static double convertRadianToRatio(double rad) {
        return rad;
    }
}
