// Stand-in for the host platform's proxy of a page's plug-ins (kd.bos): the plug-ins of the request.
package kd.bos.form.plugin;

import java.util.List;

public class FormViewPluginProxy {

    private final List<IFormPlugin> plugIns;

    public FormViewPluginProxy(List<IFormPlugin> plugIns) {
        this.plugIns = plugIns;
    }

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }
}
