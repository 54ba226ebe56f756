// Stand-in for the base module's picker of the members of a dimension of another app's model (kd.epm.epbs):
// a modal page (epbs_dimmemberf7) of the model, dimension and view; it answers its opener with a message of
// the callback id (IPluginProviderService.MESSAGE_CALLBACKS), its data the JSON of what was picked
// ({entityNumber, key_values: [{id, number, name, scope}]}).
package kd.epm.epbs.formplugin.common.reportform;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.DimMemF7Bean;

public class SkipAppF7ClickHelper {

    public static void clickDimMemberF7(AbstractFormPlugin plugin, DimMemF7Bean bean, String callbackId, boolean onlyLeaf) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epbs_dimmemberf7");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("model", bean.getModelId());
        parameter.setCustomParam("dimension", bean.getDimNumber());
        parameter.setCustomParam("view", bean.getViewNumber());
        parameter.setCustomParam("multiselect", bean.isMultiSelect());
        parameter.setCustomParam("onlyleaf", onlyLeaf);
        parameter.setCloseCallBack(new CloseCallBack(plugin, callbackId));
        String callbacks = plugin.getPageCache().get(IPluginProviderService.MESSAGE_CALLBACKS);
        plugin.getPageCache().put(IPluginProviderService.MESSAGE_CALLBACKS, (callbacks == null ? "" : callbacks + ",") + callbackId);
        plugin.getView().showForm(parameter);
    }
}
