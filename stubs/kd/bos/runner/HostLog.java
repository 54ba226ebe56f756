// Part of the example host runner: what a user would see, line by line, until the runner prints it.
package kd.bos.runner;

import java.util.ArrayList;
import java.util.List;

public class HostLog {

    private static final List<String> LINES = new ArrayList<>();

    public static synchronized void add(String line) {
        LINES.add(line);
    }

    /** The lines since the last call, which are then forgotten. */
    public static synchronized List<String> drain() {
        List<String> lines = new ArrayList<>(LINES);
        LINES.clear();
        return lines;
    }
}
