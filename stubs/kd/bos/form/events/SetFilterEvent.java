// Stand-in for the host platform's list filter event (kd.bos): filters the plug-ins add before a list loads,
// and the order they may set.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private final List<QFilter> qFilters = new ArrayList<>();

    private String orderBy;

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

    /** The filters the plug-ins add: the list's filters here. */
    public List<QFilter> getCustomQFilters() {
        return qFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        qFilters.add(filter);
    }

    /** The order the list's rows take, in place of the list's own; null keeps it. */
    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
