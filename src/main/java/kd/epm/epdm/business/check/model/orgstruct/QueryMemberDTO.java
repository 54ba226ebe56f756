package kd.epm.epdm.business.check.model.orgstruct;

import java.io.Serializable;

/**
 * A query of the org members of a plan's system at a year and period, with a permission ("R" read, "A"
 * all).
 */
public class QueryMemberDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long model;

    private final String dimension;

    private final String year;

    private final String period;

    private final String permission;

    public QueryMemberDTO(long model, String dimension, String year, String period, String permission) {
        this.model = model;
        this.dimension = dimension;
        this.year = year;
        this.period = period;
        this.permission = permission;
    }

    public long getModel() {
        return model;
    }

    public String getDimension() {
        return dimension;
    }
}
