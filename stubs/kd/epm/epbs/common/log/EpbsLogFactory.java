// Stand-in for the base module's log factory (kd.epm.epbs).
package kd.epm.epbs.common.log;

public class EpbsLogFactory {

    public static WatchLogger getWatchLogInstance(Class<?> type) {
        return new WatchLogger(type.getSimpleName());
    }

    public static WatchLogger getWatchLogInstance(boolean watch, Class<?> type) {
        return new WatchLogger(type.getSimpleName());
    }
}
