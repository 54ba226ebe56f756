// Stand-in for the base module's number helper (kd.epm.epbs): a missing or non-numeric value is 0.
package kd.epm.epbs.common.util;

public class LongUtil {

    public static Long toLong(Object value) {
        return D.l(value);
    }
}
