// Stand-in for the host platform's log (kd.bos): each line goes to standard error.
package kd.bos.logging;

/**
 * Lines read LEVEL name: message; throwables print via toString, without stack traces.
 */
public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        System.err.println("INFO " + name + ": " + message);
    }

    public void warn(String message) {
        System.err.println("WARN " + name + ": " + message);
    }

    public void warn(Throwable error) {
        System.err.println("WARN " + name + ": " + error);
    }

    public void error(String message) {
        System.err.println("ERROR " + name + ": " + message);
    }

    public void error(String message, Throwable error) {
        System.err.println("ERROR " + name + ": " + message + ": " + error);
    }
}
