// Stand-in for the base module's error helper (kd.epm.epbs): an error as its class and message.
package kd.epm.epbs.common.util;

public class ThrowableHelper {

    public static String toString(Throwable error) {
        return error.getClass().getName() + ": " + error.getMessage();
    }
}
