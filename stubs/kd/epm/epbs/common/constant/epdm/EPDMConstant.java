// Stand-in for the base module's data management constants (kd.epm.epbs): the local database link
// (isc_database_link numbered "self"), whether a link is to ClickHouse, the ClickHouse link and the route of
// the data warehouse, the id of the preset catalog of the ETL tasks' data models, and the most rows a data
// query reads.
package kd.epm.epbs.common.constant.epdm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class EPDMConstant {

    public static final String SELF_LINK = "self";

    public static final long ETL_CATALOG_ID = 1010L;

    /** The number of the ClickHouse link (the first), or null. */
    public static String getClickHouseLinkNoCheck() {
        DynamicObject link = QueryServiceHelper.queryOne("isc_database_link", "number", new QFilter("database_type", "=", "KD_ClickHouse").toArray());
        return link == null ? null : link.getString("number");
    }

    /** Whether the data of the preset data model is kept in ClickHouse: where there is a ClickHouse link. */
    public static boolean isClickHouseByPreset(Long presetId) {
        return getClickHouseLinkNoCheck() != null;
    }

    /** Whether ClickHouse is in use: where there is a ClickHouse link. */
    public static boolean enableClickHouse() {
        return getClickHouseLinkNoCheck() != null;
    }

    /** The route of the data warehouse. */
    public static DBRoute getDWRoute() {
        return new DBRoute("dw");
    }

    /** The local database link, loaded whole (whether all its properties are asked for or not), or null. */
    public static DynamicObject getSelfLink(boolean loadAll) {
        DynamicObject link = QueryServiceHelper.queryOne("isc_database_link", "id", new QFilter("number", "=", SELF_LINK).toArray());
        return link == null ? null : BusinessDataServiceHelper.loadSingle(link.getLong("id"), "isc_database_link");
    }

    /** Whether the link's database is ClickHouse. */
    public static boolean isClickHouse(DynamicObject link) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(link.getPkValue(), "isc_database_link");
        return stored != null && "KD_ClickHouse".equals(stored.getString("database_type"));
    }

    /** The most rows a data query reads (the host setting epdm.query.maxsize; 0 when not set). */
    public static int getQueryMaxSize() {
        return Integer.getInteger("epdm.query.maxsize", 0);
    }
}
