// Stand-in for the base module's logger (kd.epm.epbs): errors go to the standard error stream.
package kd.epm.epbs.common.log;

public class WatchLogger {

    private final String name;

    public WatchLogger(String name) {
        this.name = name;
    }

    public void error(Object message) {
        System.err.println(name + ": " + message);
    }

    public void error(String message, Throwable error) {
        System.err.println(name + ": " + message + ": " + error);
    }
}
