// Stand-in for the base module's value conversions (kd.epm.epbs).
package kd.epm.epbs.common.util;

public class D {

    /** The text of a value; a missing value is empty. */
    public static String s(Object value) {
        return value == null ? "" : value.toString();
    }

    /** The int of a value; a missing or non-numeric value is 0. */
    public static int i(Object value) {
        return (int) l(value);
    }

    /** Whether a number breaks the number rule: it must be letters, digits and "_" only. */
    public static boolean validityNumber(String number) {
        return number == null || !number.matches("[A-Za-z0-9_]+");
    }

    /** The long of a value; a missing or non-numeric value is 0. */
    public static long l(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = s(value).trim();
        return text.matches("-?\\d+") ? Long.parseLong(text) : 0L;
    }
}
