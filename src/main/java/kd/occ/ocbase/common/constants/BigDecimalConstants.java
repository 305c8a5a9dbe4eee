/*
 * Shared BigDecimal values: zero, one, a hundred, and the upper bound for amounts.
 */
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

public class BigDecimalConstants {

    public static final BigDecimal ZERO = BigDecimal.ZERO;

    public static final BigDecimal ONE = BigDecimal.ONE;

    /**
     * Built from text, so its scale is 0.
     */
    public static final BigDecimal ONEHUNDRED = new BigDecimal("100");

    /** The largest amount the host's amount fields hold. */
    public static final BigDecimal MAX_BIGDECIMAL_VALUE = new BigDecimal("9999999999999");
}
