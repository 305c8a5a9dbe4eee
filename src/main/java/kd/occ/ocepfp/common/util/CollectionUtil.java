/*
 * Collection helpers: id conversion to Long and null-or-empty checks.
 */
package kd.occ.ocepfp.common.util;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class CollectionUtil {

    /**
     * Ids given as numbers or numeric text, as Longs.
     */
    public static List<Long> convertToLong(Collection<?> values) {
        // Both 42 and "42" become 42L; a null element or non-numeric text throws
        // NumberFormatException.
        return values.stream().map(v -> Long.valueOf(String.valueOf(v))).collect(Collectors.toList());
    }

    public static boolean isNull(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotNull(Collection<?> collection) {
        return !isNull(collection);
    }
}
