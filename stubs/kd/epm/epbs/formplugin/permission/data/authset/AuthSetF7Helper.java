// Stand-in for the base module's picker of the businesses of an authorisation set (kd.epm.epbs): a modal
// list of the businesses (epbs_authbiz {number, name}), those in the set already given ("selected"), shaped
// by the caller; it returns the numbers picked to the callback "bizset".
package kd.epm.epbs.formplugin.permission.data.authset;

import java.util.Collection;
import java.util.function.Consumer;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class AuthSetF7Helper {

    public static void showBizSetF7(AbstractFormPlugin plugin, Collection<String> selected, Consumer<ListShowParameter> customizer) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId("epbs_authbiz");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setMultiSelect(true);
        parameter.setCustomParam("selected", selected);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "bizset"));
        customizer.accept(parameter);
        plugin.getView().showForm(parameter);
    }
}
