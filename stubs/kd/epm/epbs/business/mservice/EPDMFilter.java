// Stand-in for the base module's filter of data model rows (kd.epm.epbs): a field, a comparison and a
// value, and the filters it is joined with (all must pass); it reads as the host's filter.
package kd.epm.epbs.business.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class EPDMFilter {

    private final String field;

    private final String compare;

    private final Object value;

    private final List<EPDMFilter> ands = new ArrayList<>();

    public EPDMFilter(String field, String compare, Object value) {
        this.field = field;
        this.compare = compare;
        this.value = value;
    }

    public EPDMFilter and(EPDMFilter other) {
        ands.add(other);
        return this;
    }

    /** The filter as the host's filter. */
    public QFilter toQFilter() {
        QFilter filter = new QFilter(field, compare, value);
        ands.forEach(other -> filter.and(other.toQFilter()));
        return filter;
    }
}
