/*
 * Rounds doubles through BigDecimal, so the decimal digits a double prints with decide the result.
 */
package com.renrilin.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounding in decimal, so 2.675 to two places gives 2.68 rather than the 2.67 that binary arithmetic gives.
 */
public class RoundSafe {

    /**
     * @return value rounded half-up to the given number of decimal places; NaN and infinities come back unchanged
     */
    public static double round(double value, int places) {
        // BigDecimal.valueOf throws NumberFormatException for these values, so they return first.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        // HALF_UP rounds away from zero, so -2.675 gives -2.68. Negative places round left of the
        // point, so 1234.5 with -2 gives 1200.0.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }
}
