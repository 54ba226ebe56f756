// Stand-in for the base module's business of an authorisation set (kd.epm.epbs): its number (the entity it
// grants rows of), its name, and its row groups by id.
package kd.epm.epbs.business.permission.data;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class AuthBizBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;

    private final String name;

    private final Map<Long, AuthSetRowBean> datas = new LinkedHashMap<>();

    public AuthBizBean(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Map<Long, AuthSetRowBean> getDatas() {
        return datas;
    }

    /** Adds a column to the row group (made when new), at its start when asked, else at its end. */
    public void addData(Long groupId, AuthSetDetailBean detail, boolean first) {
        AuthSetRowBean row = datas.computeIfAbsent(groupId, AuthSetRowBean::new);
        row.getDetails().add(first ? 0 : row.getDetails().size(), detail);
    }
}
