package com.soltador.common.helper;

public class MathHelper {
    /**
     * Re-maps a number from one range to another. That is, a value of fromLow would get
     * mapped to toLow, a value of fromHigh to toHigh, values in-between to
     * values in-between, etc.
     * @param value The number to map.
     * @param fromLow The lower bound of the value's current range.
     * @param fromHigh The upper bound of the value's current range.
     * @param toLow The lower bound of the value's target range.
     * @param toHigh The upper bound of the value's target range.
     * @return The mapped value.
     */
    public static int map(final int value, final int fromLow, final int fromHigh, final int toLow,
            final int toHigh)
    {
        // Uses float arithmetic and truncates toward zero, with no clamping. map(5, 0, 10, 0, 255)
        // is 127.5, giving 127. map(20, 0, 10, 0, 255) gives 510.
        return (int) ((value - fromLow) * (toHigh - (float) toLow) / (fromHigh - fromLow) + toLow);
    }
}
