// Stand-in for the base module's authorisation set helper (kd.epm.epbs): the reference models of an app, the
// catalogs of data models it authorises by reference (the "refmodel" of its rows of epbs_authset {app}).
package kd.epm.epbs.business.permission.util;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AuthSetUtils {

    public static Collection<Long> queryRefModelId(String appNum) {
        Collection<Long> ids = new ArrayList<>();
        QueryServiceHelper.query("epbs_authset", "refmodel", new QFilter("app", "=", appNum).and("refmodel", "is not null", null).toArray())
                .forEach(row -> ids.add(row.getLong("refmodel")));
        return ids;
    }
}
