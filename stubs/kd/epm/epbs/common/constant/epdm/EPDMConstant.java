// Stand-in for the base module's data management constants (kd.epm.epbs): the local database link
// (isc_database_link numbered "self") and whether a link is to ClickHouse.
package kd.epm.epbs.common.constant.epdm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class EPDMConstant {

    public static final String SELF_LINK = "self";

    /** The local database link: its id, or its data object. */
    public static Object getSelfLink(boolean idOnly) {
        DynamicObject link = QueryServiceHelper.queryOne("isc_database_link", "id", new QFilter("number", "=", SELF_LINK).toArray());
        if (link == null) {
            return null;
        }
        return idOnly ? (Object) link.getLong("id") : BusinessDataServiceHelper.loadSingle(link.getLong("id"), "isc_database_link");
    }

    /** Whether the link's database is ClickHouse. */
    public static boolean isClickHouse(DynamicObject link) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(link.getPkValue(), "isc_database_link");
        return stored != null && "KD_ClickHouse".equals(stored.getString("database_type"));
    }
}
