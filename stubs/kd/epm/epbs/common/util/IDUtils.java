// Stand-in for the base module's id helper (kd.epm.epbs): an id that is missing or not a number is 0.
package kd.epm.epbs.common.util;

public class IDUtils {

    public static Long toLong(Object id) {
        return D.l(id);
    }

    /** The id as a Long; a missing or non-numeric id is 0. */
    public static Long toLong2(Object id) {
        return D.l(id);
    }

    public static boolean isNull(Object id) {
        return id == null || D.l(id) == 0L;
    }

    public static boolean isNotNull(Object id) {
        return !isNull(id);
    }

    public static boolean isEmptyLong(Long id) {
        return isNull(id);
    }

    public static boolean isNotEmptyLong(Long id) {
        return !isNull(id);
    }

    public static String toString(Long id) {
        return String.valueOf(id);
    }
}
