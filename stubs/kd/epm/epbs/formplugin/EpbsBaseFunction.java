// Stand-in for the base module's plug-in functions contract (kd.epm.epbs): the plug-in and its page.
package kd.epm.epbs.formplugin;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

public interface EpbsBaseFunction {

    IFormView getView();

    default AbstractFormPlugin getPlugin() {
        return (AbstractFormPlugin) this;
    }
}
