// Stand-in for the base module's cache of the data models and their catalogs (kd.epm.epbs): nothing is
// cached here, each is read from the store (the catalogs of the app: iscx_catalog rows under the root
// numbered "epm", by their long numbers).
package kd.epm.epbs.common.cache.model.epdm;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EpdmDataModelCacheHelper {

    private static final EpdmDataModelCacheHelper INSTANCE = new EpdmDataModelCacheHelper();

    public static EpdmDataModelCacheHelper get() {
        return INSTANCE;
    }

    /** Drops the cached data models: none are cached here. */
    public static void invalidateModelKeyById() {
    }

    /** The app's catalogs on the integration platform. */
    public static QFilter getIscCategoryCommonQFilter() {
        return new QFilter("long_number", "like", "epm%");
    }

    /** The app's catalogs by id, each knowing its parent. */
    public Map<Long, EpdmDataModelCateBean> getDataModelCateMap() {
        Map<Long, EpdmDataModelCateBean> catalogs = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("iscx_catalog", "id,parent", getIscCategoryCommonQFilter().toArray())) {
            catalogs.put(row.getLong("id"), new EpdmDataModelCateBean(row.getLong("id"), row.getLong("parent"), catalogs));
        }
        return catalogs;
    }
}
