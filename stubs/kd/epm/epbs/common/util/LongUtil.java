// Stand-in for the base module's number helper (kd.epm.epbs): a missing or non-numeric value is 0.
package kd.epm.epbs.common.util;

public class LongUtil {

    /** Whether the value is a number other than 0. */
    public static boolean isvalidLong(Object value) {
        return D.l(value) != 0L;
    }

    public static Long toLong(Object value) {
        return D.l(value);
    }
}
