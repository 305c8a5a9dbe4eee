/*
 * Gives the current host time moved back one calendar month.
 */
package kd.occ.ocepfp.common.util;

import java.util.Calendar;
import java.util.Date;

import kd.bos.servicehelper.TimeServiceHelper;

public class DateUtil {

    /**
     * The same time one month before now.
     */
    public static Date getPastMonthOfDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(TimeServiceHelper.now());
        // Calendar clamps the day, so the 31st becomes the last day of a shorter previous month.
        calendar.add(Calendar.MONTH, -1);
        return calendar.getTime();
    }
}
