// Stand-in for the host platform's list filter event (kd.bos): filters the plug-ins add before a list loads.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private final List<QFilter> qFilters = new ArrayList<>();

    public SetFilterEvent(Object source) {
        super(source);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The filters in place of those there are. */
    public void setQFilters(List<QFilter> filters) {
        if (filters != qFilters) {
            qFilters.clear();
            qFilters.addAll(filters);
        }
    }

    public void addCustomQFilter(QFilter filter) {
        qFilters.add(filter);
    }
}
