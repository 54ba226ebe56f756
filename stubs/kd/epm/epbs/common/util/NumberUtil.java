// Stand-in for the base module's number helper (kd.epm.epbs).
package kd.epm.epbs.common.util;

import java.math.BigDecimal;

public class NumberUtil {

    /** Whether the text is a decimal number. */
    public static boolean isBigDecimal(String text) {
        try {
            new BigDecimal(text.trim());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
