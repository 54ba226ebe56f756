// Stand-in for the base module's model caches (kd.epm.epbs): a model of "epbs_model" by id, or by its
// show number in an app (srcappnum); null when there is none.
package kd.epm.epbs.common.model.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.ModelBean;

public class EpbsModelCacheHelper {

    public static EpbsModelCache get(long modelId) {
        return cache(new QFilter("id", "=", modelId));
    }

    public static EpbsModelCache get(String showNumber, String appNum) {
        return cache(new QFilter("shownumber", "=", showNumber).and("srcappnum", "=", appNum));
    }

    private static EpbsModelCache cache(QFilter filter) {
        DynamicObject row = QueryServiceHelper.queryOne("epbs_model", "id,shownumber,name", filter.toArray());
        return row == null ? null : new EpbsModelCache(new ModelBean(row.getLong("id"), row.getString("shownumber"), row.getString("name")));
    }
}
