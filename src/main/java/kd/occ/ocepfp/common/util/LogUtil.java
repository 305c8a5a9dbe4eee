/*
 * Passes any object's String.valueOf text, so null logs as "null", to the info log of the given
 * class.
 */
package kd.occ.ocepfp.common.util;

import kd.bos.logging.LogFactory;

public class LogUtil {

    public static void info(Class<?> clazz, Object message) {
        LogFactory.getLog(clazz).info(String.valueOf(message));
    }
}
