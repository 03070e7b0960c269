package com.soltador.calculation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The three-position measurement of one coupling with two laser units. The readings are made up
 * from a known misalignment with the model of ShaftCalculationAdv: S reads cS + (d - a * lds) . w,
 * M reads cM + (d + a * ldm) . w, w = (-sin(roll), cos(roll)) for (horizontal, vertical), with
 * lds and ldm the distances plus the detector depth 0.009.
 */
public class ShaftCalculationAdvTest {

    private static final double EPS = 1e-9;
    private static final double HALF_PI = Math.PI / 2;

    /**
     * Units 0.1 and 0.15 from the coupling, detectors at lds = 0.109, ldm = 0.159 (L = 0.268);
     * horizontal d = 0.2 mm, a = 1 mm/m; vertical d = -0.1 mm, a = -0.5 mm/m; cS = 0.5 mm, cM = -0.3 mm.
     * S: h = 0.0002 - 0.001 * 0.109 = 0.000091, v = -0.0001 + 0.0005 * 0.109 = -0.0000455
     * M: h = 0.0002 + 0.001 * 0.159 = 0.000359, v = -0.0001 - 0.0005 * 0.159 = -0.0001795
     * Readings: roll +90 (9 o'clock, w = (-1, 0)): S 0.000409, M -0.000659;
     * roll 0 (w = (0, 1)): S 0.0004545, M -0.0004795; roll -90 (w = (1, 0)): S 0.000591, M 0.000059.
     */
    private static ShaftCalculationAdv measuredCoupling() {
        ShaftCalculationAdv calculation = new ShaftCalculationAdv();
        // Feet 0.2 and 0.6 from the movable unit.
        calculation.setLDSOfs(0.1, 0.15, 0.2, 0.6);
        calculation.setValuesForSC(0.000409, -0.000659, HALF_PI, HALF_PI);
        calculation.setValuesForSC(0.0004545, -0.0004795, 0, 0);
        calculation.setValuesForSC(0.000591, 0.000059, -HALF_PI, -HALF_PI);
        return calculation;
    }

    @Test
    public void threePositionsGiveOffsetAngleAndFeet() {
        ShaftCalculationAdv calculation = measuredCoupling();

        assertEquals(3, calculation.getMeasureState());
        // ratio = (0.000359 - 0.000091) / 0.268 = 0.001; offset = (0.000091 * 0.159 + 0.000359 * 0.109) / 0.268 = 0.0002
        assertEquals(0.001, calculation.getHorizontalRatio(), EPS);
        assertEquals(0.0002, calculation.getHorizontalOffset(), EPS);
        assertEquals(Math.atan(0.001), calculation.getHorizontalAngle(), EPS);
        // ratio = (-0.0001795 + 0.0000455) / 0.268 = -0.0005;
        // offset = (-0.0000455 * 0.159 - 0.0001795 * 0.109) / 0.268 = -0.0001
        assertEquals(-0.0005, calculation.getVerticalRatio(), EPS);
        assertEquals(-0.0001, calculation.getVerticalOffset(), EPS);
        // Feet at 0.15 + 0.2 = 0.35 and 0.15 + 0.6 = 0.75 from the coupling center:
        // move 0.0002 + 0.001 * 0.35 = 0.00055 and 0.0002 + 0.001 * 0.75 = 0.00095,
        // shims -0.0001 - 0.0005 * 0.35 = -0.000275 and -0.0001 - 0.0005 * 0.75 = -0.000475.
        assertEquals(0.00055, calculation.getFrontFootMove(), EPS);
        assertEquals(0.00095, calculation.getBackFootMove(), EPS);
        assertEquals(-0.000275, calculation.getFrontFootShims(), EPS);
        assertEquals(-0.000475, calculation.getBackFootShims(), EPS);
        // The live values start at the result.
        assertEquals(0.0002, calculation.getHorizontalOffsetLive(), EPS);
        assertEquals(-0.000475, calculation.getBackFootShimsLive(), EPS);
    }

    @Test
    public void anyThreeRollsAtTheMeanOfBothUnitsRolls() {
        // Same misalignment measured at 60, -10 and -120 degrees; the units' rolls differ by
        // 2 degrees and their mean is what counts.
        ShaftCalculationAdv calculation = new ShaftCalculationAdv();
        calculation.setLDSOfs(0.1, 0.15, 0.2, 0.6);
        for (double deg : new double[]{60, -10, -120}) {
            double roll = Math.toRadians(deg);
            double s = 0.0005 - 0.000091 * Math.sin(roll) - 0.0000455 * Math.cos(roll);
            double m = -0.0003 - 0.000359 * Math.sin(roll) - 0.0001795 * Math.cos(roll);
            calculation.setValuesForSC(s, m, roll + Math.toRadians(1), roll - Math.toRadians(1));
        }
        assertEquals(0.001, calculation.getHorizontalRatio(), EPS);
        assertEquals(0.0002, calculation.getHorizontalOffset(), EPS);
        assertEquals(-0.0005, calculation.getVerticalRatio(), EPS);
        assertEquals(-0.0001, calculation.getVerticalOffset(), EPS);
        assertEquals(Math.toRadians(-10), calculation.getRoll(1), EPS);
    }

    @Test
    public void targetValuesAreSubtracted() {
        // Targets equal to the misalignment: the machine is where it should be, all results 0.
        ShaftCalculationAdv calculation = new ShaftCalculationAdv();
        calculation.setTargetValues(Math.atan(0.001), 0.0002, Math.atan(-0.0005), -0.0001);
        calculation.setLDSOfs(0.1, 0.15, 0.2, 0.6);
        calculation.setValuesForSC(0.000409, -0.000659, HALF_PI, HALF_PI);
        calculation.setValuesForSC(0.0004545, -0.0004795, 0, 0);
        calculation.setValuesForSC(0.000591, 0.000059, -HALF_PI, -HALF_PI);

        assertEquals(0, calculation.getHorizontalRatio(), EPS);
        assertEquals(0, calculation.getHorizontalOffset(), EPS);
        assertEquals(0, calculation.getBackFootMove(), EPS);
        assertEquals(0, calculation.getFrontFootShims(), EPS);
    }

    @Test
    public void liveValuesFollowTheAdjustmentInThePlaneOfTheRoll() {
        ShaftCalculationAdv calculation = measuredCoupling();

        // At 9 o'clock (+90) the movable shaft has been moved to a horizontal offset of 0.1 mm
        // with no angle: both amplitudes 0.0001, S reads 0.0005 - 0.0001, M -0.0003 - 0.0001.
        calculation.setLiveValuesForS(0.0004, -0.0004, HALF_PI, HALF_PI);
        assertEquals(0.0001, calculation.getHorizontalOffsetLive(), EPS);
        assertEquals(0, calculation.getHorizontalRatioLive(), EPS);
        assertEquals(0.0001, calculation.getFrontFootMoveLive(), EPS);
        // The vertical plane keeps its values.
        assertEquals(-0.0001, calculation.getVerticalOffsetLive(), EPS);
        assertEquals(-0.000475, calculation.getBackFootShimsLive(), EPS);

        // At 12 o'clock the shims made it vertically aligned: both units read their zero points.
        calculation.setLiveValuesForS(0.0005, -0.0003, 0, 0);
        assertEquals(0, calculation.getVerticalOffsetLive(), EPS);
        assertEquals(0, calculation.getFrontFootShimsLive(), EPS);
        assertEquals(0.0001, calculation.getHorizontalOffsetLive(), EPS);
        // The measured result stays as measured.
        assertEquals(0.0002, calculation.getHorizontalOffset(), EPS);
    }
    @Test
    public void positionTargetsKeepTheThirdReadingClearOfTheOthers() {
        float half = (float) HALF_PI;
        // Started at 9 o'clock: second target 12 (0), third 3 o'clock (-90); the third window reaches
        // 0.111 pi (20 degrees) short of the 12 o'clock reading: 0.5 pi - 0.111 pi = 0.389 pi.
        assertEquals(0, CalculationUtil.calculateTargetRollForSecondMeasurement(half), 1e-6);
        assertEquals(-half, CalculationUtil.calculateTargetRollForThirdMeasurement(half, 0), 1e-6);
        assertEquals(0.389 * Math.PI, CalculationUtil.calculateMaxDevianceForThirdMeasurement(half, 0, -half), 1e-5);
        // Started at 3 o'clock the same, mirrored.
        assertEquals(0, CalculationUtil.calculateTargetRollForSecondMeasurement(-half), 1e-6);
        assertEquals(half, CalculationUtil.calculateTargetRollForThirdMeasurement(-half, 0), 1e-6);
        assertEquals(0.389 * Math.PI, CalculationUtil.calculateMaxDevianceForThirdMeasurement(-half, 0, half), 1e-5);
    }
}
