// Stand-in for the base module's logger (kd.epm.epbs): errors go to the standard error stream; the
// rest (infos, warnings, the watch of a step's time) is not kept.
package kd.epm.epbs.common.log;

public class WatchLogger {

    private final String name;

    public WatchLogger(String name) {
        this.name = name;
    }

    public void startWatch() {
    }

    public void info(String message) {
    }

    public void infoEnd(String message) {
    }

    public void warn(String message) {
    }

    public void error(Object message) {
        System.err.println(name + ": " + message);
    }

    public void error(String message, Throwable error) {
        System.err.println(name + ": " + message + ": " + error);
    }
}
