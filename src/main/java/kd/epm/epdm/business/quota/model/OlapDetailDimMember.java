package kd.epm.epdm.business.quota.model;

import java.io.Serializable;

/**
 * A member of a dimension picked for an OLAP quota, with the scope it takes in (0: itself, 1: itself and
 * its children, 2: itself and all below it, 3: its children, 4: all below it) and the view it was picked in.
 */
public class OlapDetailDimMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String name;

    private int scope;

    private Long viewId;

    public OlapDetailDimMember() {
    }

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

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }
}
