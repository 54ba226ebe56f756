/*
 * Opens check forms and tasks on the shared example data and reads rows back from MemoryStore for
 * the check tests. open builds the arguments: checkrun.json as data, the plug-in, the form and app
 * epml, then the caller's options. It plays the events in the given order and returns the runner
 * for further plays. task runs a task class the same way and returns the newest sch_task row.
 */
package kd.epm.epdm.formplugin.check;

import static kd.epm.epdm.formplugin.RunnerTestSupport.openOn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;

/**
 * The check runs on the README's data: examples/check.json and examples/checkrun.json.
 */
final class CheckRunSupport {

    private CheckRunSupport() {
    }

    /** The form opened with the plug-in and options, then the events played. */
    static HostRunner open(Class<?> plugin, String form, List<String> options, String... events) throws Exception {
        // A mutable ArrayList copy is needed because a fixed-size Arrays.asList list cannot take
        // the options appended next.
        List<String> args = new ArrayList<>(Arrays.asList("--data", "examples/checkrun.json", "--plugin", plugin.getName(), "--form", form, "--app", "epml"));
        args.addAll(options);
        HostRunner runner = openOn("examples/check.json", args.toArray(new String[0]));
        for (String event : events) {
            runner.play(event);
        }
        return runner;
    }

    static HostRunner open(Class<?> plugin, String form, String... events) throws Exception {
        return open(plugin, form, new ArrayList<>(), events);
    }

    /** Runs the task with the parameters; returns its stored task row. */
    static Map<String, Object> task(Class<?> task, String... params) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("--data", "examples/checkrun.json", "--task", task.getName()));
        for (String param : params) {
            // Each parameter becomes its own "--param" pair.
            args.addAll(Arrays.asList("--param", param));
        }
        openOn("examples/check.json", args.toArray(new String[0]));
        List<Map<String, Object>> tasks = MemoryStore.select("sch_task", null, null);
        // The last row is taken as the task just run; if no task row was stored, the index is -1
        // and get throws.
        return tasks.get(tasks.size() - 1);
    }

    static List<Map<String, Object>> rows(String entity, QFilter filter) {
        // A null filter selects every row of the entity, and the rows are ordered by id.
        return MemoryStore.select(entity, filter == null ? null : filter.toArray(), "id");
    }
}
