// Stand-in for the base module's array helper (kd.epm.epbs).
package kd.epm.epbs.common.util;

public class ArrayUtils {

    public static boolean isNotEmpty(Object[] array) {
        return array != null && array.length > 0;
    }
}
