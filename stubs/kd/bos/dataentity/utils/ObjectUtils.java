// Stand-in for the host platform's object helper (kd.bos).
package kd.bos.dataentity.utils;

import java.util.Objects;

public class ObjectUtils {

    public static boolean nullSafeEquals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** Null, an empty text, collection, map or array. */
    public static boolean isEmpty(Object value) {
        return value == null || value instanceof CharSequence && ((CharSequence) value).length() == 0
                || value instanceof java.util.Collection && ((java.util.Collection<?>) value).isEmpty()
                || value instanceof java.util.Map && ((java.util.Map<?, ?>) value).isEmpty()
                || value instanceof Object[] && ((Object[]) value).length == 0;
    }
}
