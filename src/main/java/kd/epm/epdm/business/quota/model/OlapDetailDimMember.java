package kd.epm.epdm.business.quota.model;

import java.io.Serializable;

/** A member picked of a dimension: its id, number, name, range (scope) and view. */
public class OlapDetailDimMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;

    private final String number;

    private final String name;

    private final int scope;

    private final Long viewId;

    public OlapDetailDimMember(Long id, String number, String name, int scope, Long viewId) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.scope = scope;
        this.viewId = viewId;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public int getScope() {
        return scope;
    }

    public Long getViewId() {
        return viewId;
    }
}
