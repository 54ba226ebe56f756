// Stand-in for the host platform's string helper (kd.bos).
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /** The text without leading and trailing blanks; null stays null. */
    public static String trim(String text) {
        return text == null ? null : text.trim();
    }
}
