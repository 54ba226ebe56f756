// Stand-in for the host platform's F7 event (kd.bos): the list about to open, extra filters, cancel.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {

    private final FormShowParameter formShowParameter;

    private final List<QFilter> customQFilters = new ArrayList<>();

    private boolean cancel;

    public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter) {
        super(source);
        this.formShowParameter = formShowParameter;
    }

    /** The property of the field whose F7 opens. */
    public IDataEntityProperty getProperty() {
        Control field = (Control) getSource();
        IDataEntityProperty property = field.getView().getModel().getDataEntityType().getProperty(field.getKey());
        return property != null ? property : new DynamicProperty(field.getKey());
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    /** The filters in place of those there are. */
    public void setCustomQFilters(List<QFilter> filters) {
        customQFilters.clear();
        customQFilters.addAll(filters);
    }

    /** What opens the list: the F7 button ("click"; a lookup of typed text is not played here). */
    public String getSourceMethod() {
        return "click";
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
