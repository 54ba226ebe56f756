// Stand-in for the host platform's helper that makes show parameters (kd.bos).
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class CoreShowFormHelper {

    /** The selection list of the entity's rows. */
    public static ListShowParameter createShowListForm(String entityNumber, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(entityNumber);
        parameter.setMultiSelect(multiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
