package kd.occ.ocepfp.common.enums;

import java.math.RoundingMode;

/**
 * A unit's precisionaccount as a rounding mode: 2 round down, 3 round up, 1 (and any other) round half up.
 */
public class PrecisionAccountEnum {

    public static RoundingMode getEnumByVal(int value) {
        switch (value) {
            case 2:
                return RoundingMode.DOWN;
            case 3:
                return RoundingMode.UP;
            default:
                return RoundingMode.HALF_UP;
        }
    }
}
