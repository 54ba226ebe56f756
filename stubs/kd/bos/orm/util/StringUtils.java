// Stand-in for the host platform's string helper of the ORM layer (kd.bos).
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
