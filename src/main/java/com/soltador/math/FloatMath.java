package com.soltador.math;

/**
 * Float versions of the circle constants, for roll angles kept in float radians.
 */
public final class FloatMath {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = (float) (Math.PI / 2.0);
    public static final float TWO_PI = (float) (Math.PI * 2.0);

    private FloatMath() {
    }
}
