/*
 * Keeps one movable and one stationary measuring unit in static fields shared by the whole
 * process. Callers set and read each slot on its own, and clearUnits empties both together.
 */
package com.soltador.common.helper;

import com.soltador.common.measuringunit.MeasuringUnit;

import java.util.HashMap;
import java.util.Map;

public class MeasuringUnitManager {

    private static MeasuringUnit movable;
    private static MeasuringUnit stationary;
    private static final Map<String, MeasuringUnit> store = new HashMap<>();

    public static void storeUnit(MeasuringUnit unit) {
        // not implemented
    }
    public static void setMovable(MeasuringUnit unit) {
        movable = unit;
    }
    public static void setStationary(MeasuringUnit unit) {
        stationary = unit;
    }

    public static MeasuringUnit getMovable() {
        return movable;
    }

    public static MeasuringUnit getStationary() {
        return stationary;
    }

    /**
     * Afterwards both getters return null until new units are set.
     */
    public static void clearUnits() {
        movable = null;
        stationary = null;
    }
}
