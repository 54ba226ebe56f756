// Stand-in for the base module's date helper (kd.epm.epbs).
package kd.epm.epbs.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtils {

    /** The date as "yyyy-MM-dd HH:mm:ss"; no date is empty. */
    public static String format(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
