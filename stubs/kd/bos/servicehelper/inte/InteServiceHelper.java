// Stand-in for the host platform's internationalisation service (kd.bos): the date format of a user
// (every user here has the default one).
package kd.bos.servicehelper.inte;

public class InteServiceHelper {

    public static String getDateFormat(Long userId) {
        return "yyyy-MM-dd";
    }
}
