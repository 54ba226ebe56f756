// Stand-in for the host platform's object helper (kd.bos).
package kd.bos.dataentity.utils;

import java.util.Objects;

public class ObjectUtils {

    public static boolean nullSafeEquals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
