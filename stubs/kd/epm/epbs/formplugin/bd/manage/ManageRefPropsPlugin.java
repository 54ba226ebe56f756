// Stand-in for the base module's picker of the fields a reference shows (kd.epm.epbs): a modal form
// (epbs_managerefprops) offering the fields of an entity or of a data model's table, the ones given already
// selected; it returns {RefProps: [field, ...]} to the callback.
package kd.epm.epbs.formplugin.bd.manage;

import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ManageRefPropsPlugin {

    /** The picker of the fields of a data model's table (field to name). */
    public static void openEpdmDataModel(AbstractFormPlugin plugin, String caption, String table, Map<String, String> fields, List<String> selected,
                                         String callbackId, boolean multiSelect) {
        FormShowParameter parameter = parameter(plugin, caption, callbackId, selected, multiSelect);
        parameter.setCustomParam("table", table);
        parameter.setCustomParam("fields", fields);
        plugin.getView().showForm(parameter);
    }

    /** The picker of the fields of an entity. */
    public static void openF7(AbstractFormPlugin plugin, String caption, String entityNumber, List<String> selected, String callbackId, boolean multiSelect) {
        FormShowParameter parameter = parameter(plugin, caption, callbackId, selected, multiSelect);
        parameter.setCustomParam("entity", entityNumber);
        plugin.getView().showForm(parameter);
    }

    private static FormShowParameter parameter(AbstractFormPlugin plugin, String caption, String callbackId, List<String> selected, boolean multiSelect) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epbs_managerefprops");
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("selected", selected);
        parameter.setCustomParam("multiselect", multiSelect);
        parameter.setCloseCallBack(new CloseCallBack(plugin, callbackId));
        return parameter;
    }
}
