// Stand-in for the base module's show parameter helper (kd.epm.epbs): the parameter of a form shown from a
// page, its caption, callback, opener page and custom parameters.
package kd.epm.epbs.common.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class FormShowParameterUtil {

    public static FormShowParameter getFormShowParameter(IFormView view, String formId, ShowType showType, String caption, CloseCallBack callBack,
                                                         String parentPageId, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCloseCallBack(callBack);
        parameter.setParentPageId(parentPageId);
        parameter.setAppId(view.getFormShowParameter().getAppId());
        if (params != null) {
            params.forEach(parameter::setCustomParam);
        }
        return parameter;
    }
}
