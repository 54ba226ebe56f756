// Stand-in for the host platform's basedata controller event (kd.bos): the field whose F7 opens, and its list.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.list.ListShowParameter;

public class BaseDataCustomControllerEvent extends EventObject {

    private final ListShowParameter listShowParameter;

    public BaseDataCustomControllerEvent(Object source, ListShowParameter listShowParameter) {
        super(source);
        this.listShowParameter = listShowParameter;
    }

    public ListShowParameter getListShowParameter() {
        return listShowParameter;
    }
}
