package kd.epm.epdm.formplugin.datamodel;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.list.BillList;
import kd.bos.runner.HostRunner;
import kd.epm.epdm.formplugin.RunnerTestSupport;

/**
 * The data model screens on the README's data, examples/datamodel.json.
 */
public final class DataModelRunSupport {

    private DataModelRunSupport() {
    }

    /** The form opened with the plug-ins and the options (up to the first event), then the events played. */
    public static HostRunner run(String form, Class<?> plugin, String... optionsAndEvents) throws Exception {
        return RunnerTestSupport.play("examples/datamodel.json", plugin.getName(), form, optionsAndEvents);
    }

    /** The same, as the user of the id. */
    public static HostRunner runAs(long user, String form, Class<?> plugin, String... optionsAndEvents) throws Exception {
        System.setProperty("host.userId", String.valueOf(user));
        try {
            return run(form, plugin, optionsAndEvents);
        } finally {
            System.clearProperty("host.userId");
        }
    }

    /** The numbers of the rows the list shows. */
    public static List<Object> shown(HostRunner runner) {
        return ((BillList) runner.getView().getControl("billlistap")).getRows().stream().map(row -> row.get("number")).collect(Collectors.toList());
    }

    public static List<String> messages(HostRunner runner) {
        return runner.getView().getMessages();
    }
}
