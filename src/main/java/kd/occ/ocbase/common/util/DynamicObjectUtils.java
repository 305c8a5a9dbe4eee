package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Null-safe reads: a null object gives null, 0 or false.
 */
public class DynamicObjectUtils {

    public static String getString(DynamicObject obj, String prop) {
        return obj == null ? null : obj.getString(prop);
    }

    public static long getPkValue(DynamicObject obj) {
        return obj == null ? 0L : obj.getLong("id");
    }

    /**
     * The id of the reference held in prop, 0 when there is none.
     */
    public static long getPkValue(DynamicObject obj, String prop) {
        return obj == null ? 0L : obj.getLong(prop + "_id");
    }

    public static boolean getBoolean(DynamicObject obj, String prop) {
        return obj != null && obj.getBoolean(prop);
    }
}
