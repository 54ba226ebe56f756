// Stand-in for the base module's row group of an authorisation set (kd.epm.epbs): its id and its columns.
package kd.epm.epbs.business.permission.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AuthSetRowBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long groupId;

    private final List<AuthSetDetailBean> details = new ArrayList<>();

    public AuthSetRowBean(Long groupId) {
        this.groupId = groupId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public List<AuthSetDetailBean> getDetails() {
        return details;
    }
}
