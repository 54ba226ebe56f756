// Stand-in for the base module's member of a dimension in a data role's permission (kd.epm.epbs): its id,
// number (dimnumber), name, entity and scope (the member alone, or with those below it).
package kd.epm.epbs.business.permission.bean;

public class PermDimMemberBean extends PermMemberBean {

    private static final long serialVersionUID = 1L;

    private String memberid;

    private String dimnumber;

    private String name;

    private String entityNumber;

    private Integer scope;

    public String getMemberid() {
        return memberid;
    }

    public void setMemberid(String memberid) {
        this.memberid = memberid;
    }

    public String getDimnumber() {
        return dimnumber;
    }

    public void setDimnumber(String dimnumber) {
        this.dimnumber = dimnumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Integer getScope() {
        return scope;
    }

    public void setScope(Integer scope) {
        this.scope = scope;
    }
}
