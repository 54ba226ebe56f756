// Stand-in for the base module's database routes (kd.epm.epbs).
package kd.epm.epbs.common.enums;

import kd.bos.db.DBRoute;

public enum AppDBRouteEnum {
    EPM("epm");

    private final String routeKey;

    AppDBRouteEnum(String routeKey) {
        this.routeKey = routeKey;
    }

    public DBRoute getDbRoute() {
        return new DBRoute(routeKey);
    }
}
