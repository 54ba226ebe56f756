// Stand-in for the host platform's log factory (kd.bos): a log named by its class.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }
}
