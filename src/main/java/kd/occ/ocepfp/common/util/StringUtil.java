/*
 * Tells a string with at least one character apart from null or empty.
 */
package kd.occ.ocepfp.common.util;

public class StringUtil {

    public static boolean isNotNull(String value) {
        return value != null && !value.isEmpty();
    }
}
