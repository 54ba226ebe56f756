package kd.epm.epdm.common.util;

/**
 * Reads ids that arrive as numbers or as text (tree node ids, cache entries, custom params).
 */
public class LongUtil {

    /**
     * A missing or blank value is 0; a number keeps its value; any other text must be a whole number.
     */
    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        return Long.parseLong(value.toString().trim());
    }
}
