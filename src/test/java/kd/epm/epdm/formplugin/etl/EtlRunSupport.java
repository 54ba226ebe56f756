package kd.epm.epdm.formplugin.etl;

import static kd.epm.epdm.formplugin.RunnerTestSupport.openOn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.runner.HostRunner;

/**
 * The ETL screens on the README's data, examples/etl.json.
 */
final class EtlRunSupport {

    private EtlRunSupport() {
    }

    /** The form opened with the plug-in and the options (up to the first event), then the events played. */
    static HostRunner open(Class<?> plugin, String form, String... optionsAndEvents) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("--plugin", plugin.getName(), "--form", form, "--app", "epdm"));
        int i = 0;
        while (i < optionsAndEvents.length && optionsAndEvents[i].startsWith("--")) {
            args.add(optionsAndEvents[i++]);
            args.add(optionsAndEvents[i++]);
        }
        HostRunner runner = openOn("examples/etl.json", args.toArray(new String[0]));
        while (i < optionsAndEvents.length) {
            runner.play(optionsAndEvents[i++]);
        }
        return runner;
    }

    static FormShowParameter lastShown(HostRunner runner) {
        List<FormShowParameter> shown = runner.getView().getShownForms();
        return shown.get(shown.size() - 1);
    }

    static List<String> messages(HostRunner runner) {
        return runner.getView().getMessages();
    }
}
