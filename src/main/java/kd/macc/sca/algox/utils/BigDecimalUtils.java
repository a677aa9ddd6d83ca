package kd.macc.sca.algox.utils;

import java.math.BigDecimal;

/**
 * BigDecimal helpers for the report row functions.
 */
public final class BigDecimalUtils {

    private BigDecimalUtils() {
    }

    /**
     * Returns the value, or zero when it is null.
     */
    public static BigDecimal getBigDecimalOrZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
