// Stand-in for the base module's selection list helper (kd.epm.epbs): the modal selection list of an entity.
package kd.epm.epbs.common.member.f7;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

public class BosListF7Utils {

    public static ListShowParameter createListShowParameter(String entityNumber, boolean multiSelect, CloseCallBack callBack) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(entityNumber);
        parameter.setMultiSelect(multiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(callBack);
        return parameter;
    }
}
