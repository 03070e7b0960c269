package com.soltador.calculation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Couplings measured with ShaftCalculationAdv, handed to TrainCalculation the way
 * MachineTrainMeasurementManager does (setResultOffset with offsets and ratios, then
 * updateLockedFeetConditionally). Layout along the train (z):
 * component 0: feet at 0 and 0.4, coupling 0 at 0.6;
 * component 1: feet at 0.9 and 1.4, coupling 1 at 1.6;
 * component 2: feet at 1.85 and 2.35.
 */
public class TrainCalculationTest {

    private static final double EPS = 1e-8;
    private static final double HALF_PI = Math.PI / 2;

    /**
     * Coupling 0 (lds 0.1, ldm 0.15): horizontal 0.2 mm and 1 mm/m, vertical -0.1 mm and -0.5 mm/m;
     * readings as in ShaftCalculationAdvTest.
     */
    private static ShaftCalculationAdv coupling0() {
        ShaftCalculationAdv calculation = new ShaftCalculationAdv();
        calculation.setLDSOfs(0.1, 0.15, 0.15, 0.65);
        calculation.setValuesForSC(0.000409, -0.000659, HALF_PI, HALF_PI);
        calculation.setValuesForSC(0.0004545, -0.0004795, 0, 0);
        calculation.setValuesForSC(0.000591, 0.000059, -HALF_PI, -HALF_PI);
        return calculation;
    }

    /**
     * Coupling 1 (units 0.12 and 0.1, detectors 0.129 and 0.109, L = 0.238): horizontal -0.3 mm and
     * 0.4 mm/m, vertical 0.15 mm and 0.8 mm/m, zero points 0.
     * S: h = -0.0003 - 0.0004 * 0.129 = -0.0003516, v = 0.00015 - 0.0008 * 0.129 = 0.0000468
     * M: h = -0.0003 + 0.0004 * 0.109 = -0.0002564, v = 0.00015 + 0.0008 * 0.109 = 0.0002372
     */
    private static ShaftCalculationAdv coupling1() {
        ShaftCalculationAdv calculation = new ShaftCalculationAdv();
        calculation.setLDSOfs(0.12, 0.1, 0.15, 0.65);
        calculation.setValuesForSC(0.0003516, 0.0002564, HALF_PI, HALF_PI);
        calculation.setValuesForSC(0.0000468, 0.0002372, 0, 0);
        calculation.setValuesForSC(-0.0003516, -0.0002564, -HALF_PI, -HALF_PI);
        return calculation;
    }

    private static TrainCalculation train(int couplings) {
        TrainCalculation train = new TrainCalculation();
        train.setCouplingsCount(couplings);
        train.setLengthF1toF2(0, 0.4);
        train.setLengthF2toC(0, 0.2);
        train.setLengthCtoF1(1, 0.3);
        train.setLengthF1toF2(1, 0.5);
        if (couplings == 2) {
            train.setLengthF2toC(1, 0.2);
            train.setLengthCtoF1(2, 0.25);
            train.setLengthF1toF2(2, 0.5);
        }
        ShaftCalculationAdv[] measured = couplings == 2
                ? new ShaftCalculationAdv[]{coupling0(), coupling1()}
                : new ShaftCalculationAdv[]{coupling0()};
        for (int i = 0; i < couplings; i++) {
            train.setResultOffset(i, measured[i].getHorizontalOffset(), measured[i].getVerticalOffset(),
                    measured[i].getHorizontalRatio(), measured[i].getVerticalRatio());
        }
        train.updateLockedFeetConditionally();
        return train;
    }

    private static void assertFeet(TrainCalculation train, int component, double h1, double h2, double v1, double v2) {
        assertEquals(h1, train.getComponent(component).getFoot1().getX(), EPS);
        assertEquals(h2, train.getComponent(component).getFoot2().getX(), EPS);
        assertEquals(v1, train.getComponent(component).getFoot1().getY(), EPS);
        assertEquals(v2, train.getComponent(component).getFoot2().getY(), EPS);
    }

    @Test
    public void twoComponentsGetTheirFeetFromTheMeasuredCoupling() {
        TrainCalculation train = train(1);
        // Component 0 locked. Component 1 feet 0.3 and 0.8 behind the coupling:
        // h 0.0002 + 0.001 * 0.3 = 0.0005, 0.0002 + 0.001 * 0.8 = 0.001;
        // v -0.0001 - 0.0005 * 0.3 = -0.00025, -0.0001 - 0.0005 * 0.8 = -0.0005.
        assertFeet(train, 0, 0, 0, 0, 0);
        assertFeet(train, 1, 0.0005, 0.001, -0.00025, -0.0005);
        // The component's coupling end carries the coupling's offset.
        assertEquals(0.0002, train.getComponent(1).hOffset, EPS);
        assertEquals(-0.0001, train.getComponent(1).vOffset, EPS);
    }

    @Test
    public void lockedFeetOfTheLastComponentMoveTheOthers() {
        TrainCalculation train = train(2);
        train.setLockedFeet(4, 5);

        // Unlocked (component 0 fixed) component 1 feet are h 0.0005, 0.001, v -0.00025, -0.0005 and
        // component 2 feet h 0.00125, 0.00195, v -0.000375, -0.000225 (see TrainMeasurementTest).
        // Component 2's line: h 0.00125 + 0.0014 (z - 1.85), v -0.000375 + 0.0003 (z - 1.85).
        // Each foot's value is its position minus that line:
        // comp 0: h 0 - (0.00125 - 0.00259) = 0.00134, 0 - (0.00125 - 0.00203) = 0.00078
        //         v 0 - (-0.000375 - 0.000555) = 0.00093, 0 - (-0.000375 - 0.000435) = 0.00081
        // comp 1: h 0.0005 - (0.00125 - 0.00133) = 0.00058, 0.001 - (0.00125 - 0.00063) = 0.00038
        //         v -0.00025 - (-0.000375 - 0.000285) = 0.00041, -0.0005 - (-0.000375 - 0.000135) = 0.00001
        assertEquals(true, train.isMotorLocked(2));
        assertFeet(train, 2, 0, 0, 0, 0);
        assertFeet(train, 0, 0.00134, 0.00078, 0.00093, 0.00081);
        assertFeet(train, 1, 0.00058, 0.00038, 0.00041, 0.00001);

        // One foot of each end machine locked (feet 1 and 4): the line through
        // comp 0 foot 2 (0.4, 0, 0) and comp 2 foot 1 (1.85, 0.00125, -0.000375):
        // h slope 0.00125 / 1.45, v slope -0.000375 / 1.45.
        // comp 1 foot 1 (z 0.9): h 0.0005 - 0.5 * 0.00125 / 1.45, v -0.00025 + 0.5 * 0.000375 / 1.45
        train.setLockedFeet(1, 4);
        assertEquals(0, train.getComponent(0).getFoot2().getX(), EPS);
        assertEquals(0, train.getComponent(2).getFoot1().getY(), EPS);
        assertEquals(0.0005 - 0.5 * 0.00125 / 1.45, train.getComponent(1).getFoot1().getX(), EPS);
        assertEquals(-0.00025 + 0.5 * 0.000375 / 1.45, train.getComponent(1).getFoot1().getY(), EPS);
    }
    @Test
    public void anchoringTurnsTheTrainAsARigidBody() {
        // A large horizontal angle (0.2 rad) makes any error of the rotation show: after locking
        // component 1, its feet sit at 0 and both machines keep their feet distances 0.4 and 0.5.
        TrainCalculation train = new TrainCalculation();
        train.setCouplingsCount(1);
        train.setLengthF1toF2(0, 0.4);
        train.setLengthF2toC(0, 0.2);
        train.setLengthCtoF1(1, 0.3);
        train.setLengthF1toF2(1, 0.5);
        train.setResultOffset(0, 0.01, 0.02, 0.2, 0);
        train.setLockedFeet(2, 3);

        assertFeet(train, 1, 0, 0, 0, 0);
        assertEquals(0.4, distance(train.getComponent(0).getFoot1(), train.getComponent(0).getFoot2()), 1e-12);
        assertEquals(0.5, distance(train.getComponent(1).getFoot1(), train.getComponent(1).getFoot2()), 1e-12);
    }

    @Test
    public void fewerCouplingsAfterTheLastOneWasSelectedStillTakeLiveValues() {
        TrainCalculation train = train(2);
        train.setCoupling(1);
        train.setMotor(2);
        // The train shrinks to one coupling: the selection starts again at coupling 0 and motor 0
        train.setCouplingsCount(1);
        train.setLengthF1toF2(0, 0.4);
        train.setLengthF2toC(0, 0.2);
        train.setResultOffset(0, 0, 0, 0, 0);
        train.setLiveCouplingOffset(0, 0.001, 0, 0, 0);
        // Motor 0 moves against the live offset
        assertEquals(-0.001, train.getComponent(0).getFoot1Live().getX(), EPS);
    }

    private static double distance(Point3d a, Point3d b) {
        return Math.sqrt((b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y) + (b.z - a.z) * (b.z - a.z));
    }
}
