// Stand-in for the base module's data role helper (kd.epm.epbs): the member of a column of a row of a data
// role's permission entry (id_dimN, number_dimN, name_dimN, entity_dimN, scope_dimN of the N-th column).
package kd.epm.epbs.business.permission.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.permission.bean.PermDimMemberBean;

public class DataRoleUtils {

    public static PermDimMemberBean transformMemberBean(DynamicObject row, int index) {
        PermDimMemberBean bean = new PermDimMemberBean();
        bean.setMemberid(row.getString("id_dim" + index));
        bean.setDimnumber(row.getString("number_dim" + index));
        bean.setName(row.getString("name_dim" + index));
        bean.setEntityNumber(row.getString("entity_dim" + index));
        bean.setScope(row.get("scope_dim" + index) == null ? null : row.getInt("scope_dim" + index));
        return bean;
    }
}
