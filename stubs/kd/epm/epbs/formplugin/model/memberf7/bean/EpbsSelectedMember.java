// Stand-in for the base module's member picked in a member picker (kd.epm.epbs): id, number, name, the
// scope it takes in (0: itself) and the view it was picked in.
package kd.epm.epbs.formplugin.model.memberf7.bean;

import java.io.Serializable;

public class EpbsSelectedMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String name;

    private int scope;

    private Long viewId;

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
