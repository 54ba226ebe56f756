// Stand-in for the base module's ETL helper (kd.epm.epbs): a duration as text.
package kd.epm.epbs.common.util.epdm;

public class EtlUtil {

    /** A duration in milliseconds as days, hours, minutes and seconds, e.g. 90000 as "1分30秒". */
    public static String formatDuring(long millis) {
        long seconds = millis / 1000;
        long days = seconds / 86400;
        long hours = seconds % 86400 / 3600;
        long minutes = seconds % 3600 / 60;
        StringBuilder text = new StringBuilder();
        if (days > 0) {
            text.append(days).append("天");
        }
        if (days > 0 || hours > 0) {
            text.append(hours).append("小时");
        }
        if (days > 0 || hours > 0 || minutes > 0) {
            text.append(minutes).append("分");
        }
        return text.append(seconds % 60).append("秒").toString();
    }
}
