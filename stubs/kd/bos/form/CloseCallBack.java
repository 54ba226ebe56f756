// Stand-in for the host platform's close callback (kd.bos): the plug-in (or an object of a class) told when a
// form it opened closes.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {

    private final IFormPlugin plugin;

    private final String actionId;

    private final String className;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
        this.className = null;
    }

    /** A callback of an object the host makes of the class (an ICloseCallBack) when the form closes. */
    public CloseCallBack(String className, String actionId) {
        this.plugin = null;
        this.actionId = actionId;
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
