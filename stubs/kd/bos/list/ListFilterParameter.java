// Stand-in for the host platform's list filter parameter (kd.bos): filters and order a list opens with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private final List<QFilter> qFilters = new ArrayList<>();

    private String orderBy;

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    private boolean set;

    /** The filters in place of those there are; a list's plug-in setting them makes them the list's own filters for its next load. */
    public void setQFilters(List<QFilter> filters) {
        qFilters.clear();
        qFilters.addAll(filters);
        set = true;
    }

    /** The filters set since the list last loaded (once), or none. */
    public List<QFilter> takeSetQFilters() {
        List<QFilter> taken = set ? new ArrayList<>(qFilters) : new ArrayList<>();
        set = false;
        return taken;
    }

    /** Filters the list by this one filter, in place of the others. */
    public void setFilter(QFilter filter) {
        qFilters.clear();
        qFilters.add(filter);
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
