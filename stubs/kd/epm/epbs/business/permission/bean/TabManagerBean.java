// Stand-in for the base module's tab of a data role's permission of a business (kd.epm.epbs): its kind
// (AuthTypeEnum), its row group of the authorisation set (the columns) and the rows of the role.
package kd.epm.epbs.business.permission.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.business.permission.data.AuthSetRowBean;

public class TabManagerBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int authType;

    private final AuthSetRowBean authSetRowBean;

    private final List<TabRowBean> tabRowBeans = new ArrayList<>();

    public TabManagerBean(int authType, AuthSetRowBean authSetRowBean) {
        this.authType = authType;
        this.authSetRowBean = authSetRowBean;
    }

    public int getAuthType() {
        return authType;
    }

    public AuthSetRowBean getAuthSetRowBean() {
        return authSetRowBean;
    }

    public Long getGroupId() {
        return authSetRowBean.getGroupId();
    }

    public List<TabRowBean> getTabRowBeans() {
        return tabRowBeans;
    }

    public void addTabRowBean(TabRowBean row) {
        tabRowBeans.add(row);
    }
}
