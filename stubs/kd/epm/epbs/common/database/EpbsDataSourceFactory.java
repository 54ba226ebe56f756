// Stand-in for the base module's data sources (kd.epm.epbs): every route leads to the one embedded H2
// database here, which is not ClickHouse.
package kd.epm.epbs.common.database;

import kd.bos.db.DBRoute;

public class EpbsDataSourceFactory {

    public static boolean isClickhouse(DBRoute route) {
        return false;
    }
}
