// Stand-in for the base module's row of a data role's permission (kd.epm.epbs): its group and id, the
// permission it gives (perm value) and the members it names.
package kd.epm.epbs.business.permission.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TabRowBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long groupId;

    private final Long id;

    private int permVal;

    private final List<PermMemberBean> permMemberBeanList = new ArrayList<>();

    public TabRowBean(Long groupId, Long id) {
        this.groupId = groupId;
        this.id = id;
    }

    public List<PermMemberBean> getPermMemberBeanList() {
        return permMemberBeanList;
    }

    public void addPermMemberBean(PermMemberBean bean) {
        permMemberBeanList.add(bean);
    }

    public void setPermVal(int permVal) {
        this.permVal = permVal;
    }
}
