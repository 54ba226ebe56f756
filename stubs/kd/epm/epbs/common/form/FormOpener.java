// Stand-in for the base module's form opener (kd.epm.epbs): opens a form with a caption and custom
// parameters, modal unless told otherwise, calling the plug-in back on close when an action is given.
package kd.epm.epbs.common.form;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormOpener {

    public static void showForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params, String actionId) {
        showForm(plugin, formId, caption, params, actionId, ShowType.Modal);
    }

    public static void showForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params, String actionId, ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(showType);
        params.forEach(parameter::setCustomParam);
        if (actionId != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        }
        plugin.getView().showForm(parameter);
    }
}
