/*
 * Emptiness checks that treat null and an empty array or collection alike, so callers need no
 * separate null test.
 */
package kd.occ.ocbase.common.util;

import java.util.Collection;

public class CommonUtils {

    public static boolean isNull(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNull(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
