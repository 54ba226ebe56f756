// Stand-in for the base module's filter builder (kd.epm.epbs): filters that all must pass.
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
    }

    public QFBuilder and(String property, String cp, Object value) {
        return add(new QFilter(property, cp, value));
    }

    /** The last filter, or the one given. */
    public QFBuilder or(String property, String cp, Object value) {
        filters.get(filters.size() - 1).or(property, cp, value);
        return this;
    }

    public QFBuilder add(String property, String cp, Object value) {
        return add(new QFilter(property, cp, value));
    }

    public QFBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    /** All the filters as one. */
    public QFilter toFilter() {
        QFilter all = new QFilter("1", "=", 1);
        filters.forEach(all::and);
        return all;
    }
}
