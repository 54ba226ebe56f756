// Stand-in for the base module's value conversions (kd.epm.epbs).
package kd.epm.epbs.common.util;

import java.sql.Timestamp;
import java.util.Date;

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

    /** Whether a value is true: true, "1" or "true". */
    public static boolean x(Object value) {
        return value instanceof Boolean ? (Boolean) value : "1".equals(s(value)) || "true".equalsIgnoreCase(s(value));
    }

    /** The time of a value (a time, its milliseconds, or "yyyy-MM-dd HH:mm:ss"); a missing value is null. */
    public static Timestamp t(Object value) {
        if (value == null || "".equals(value)) {
            return null;
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        return value instanceof Number ? new Timestamp(((Number) value).longValue()) : Timestamp.valueOf(s(value).trim());
    }

    /** The long of a value; a missing or non-numeric value is 0. */
    public static long l(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = s(value).trim();
        return text.matches("-?\\d+") ? Long.parseLong(text) : 0L;
    }

    /** The date in the pattern (SimpleDateFormat). */
    public static String format(Date date, String pattern) {
        return date == null ? "" : new java.text.SimpleDateFormat(pattern).format(date);
    }

    /** The text repeated n times, joined by the separator. */
    public static String repeat(int n, String text, String separator) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < n; i++) {
            out.append(i == 0 ? "" : separator).append(text);
        }
        return out.toString();
    }
}
