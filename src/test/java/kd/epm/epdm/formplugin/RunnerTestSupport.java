package kd.epm.epdm.formplugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.orm.MemoryStore;
import kd.bos.runner.HostLog;
import kd.bos.runner.HostRunner;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;

/**
 * Opens plug-ins the way the README's runner does, on the README's example data files.
 */
public final class RunnerTestSupport {

    private RunnerTestSupport() {
    }

    /** A fresh store with the value tree example rows, then the form opened with the given runner options. */
    public static HostRunner open(String... options) throws IOException {
        return openOn("examples/valuetree.json", options);
    }

    /** A fresh store (and cache) with the rows of an example data file, then the form opened. */
    public static HostRunner openOn(String dataFile, String... options) throws IOException {
        MemoryStore.clear();
        GlobalCacheServiceHelper.getTemporaryCache().invalidateStartsWithKey("");
        HostLog.drain();
        List<String> args = new ArrayList<>(Arrays.asList("--data", dataFile));
        args.addAll(Arrays.asList(options));
        return HostRunner.start(args.toArray(new String[0]));
    }

    /**
     * The form opened on the data file with the plug-ins (class names, comma-joined) and the options (up to
     * the first event), then the events played.
     */
    public static HostRunner play(String dataFile, String plugins, String form, String... optionsAndEvents) throws IOException {
        List<String> args = new ArrayList<>(Arrays.asList("--plugin", plugins, "--form", form));
        int i = 0;
        while (i < optionsAndEvents.length && optionsAndEvents[i].startsWith("--")) {
            args.add(optionsAndEvents[i++]);
            args.add(optionsAndEvents[i++]);
        }
        HostRunner runner = openOn(dataFile, args.toArray(new String[0]));
        while (i < optionsAndEvents.length) {
            runner.play(optionsAndEvents[i++]);
        }
        return runner;
    }

    /** The stored value of one field of one row. */
    public static Object stored(String entity, long id, String field) {
        return MemoryStore.find(entity, id).get(field);
    }
}
