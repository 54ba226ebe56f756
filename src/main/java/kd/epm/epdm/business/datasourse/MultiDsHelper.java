package kd.epm.epdm.business.datasourse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.Tuple;

/**
 * The multidimensional data sources (epdm_dsmulti {app, bizmodelid}) and the business models of the apps
 * they read (epbs_bizmodel {number, name, domain: epbs_domain {number, name}}).
 */
public class MultiDsHelper {

    private static final MultiDsHelper INSTANCE = new MultiDsHelper();

    public static MultiDsHelper get() {
        return INSTANCE;
    }

    /** The key of a business model of an app. */
    public String getBizModelInfoKey(String app, Long bizModelId) {
        return app + "_" + bizModelId;
    }

    /**
     * Of each data source row with an app and a business model: the model's name, and the number and name of
     * its domain, by the key of the business model.
     */
    public Map<String, Tuple<String, String, String>> getBizModelInfo(DynamicObjectCollection rows) {
        Map<Long, Set<String>> apps = new HashMap<>(16);
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : rows) {
            if (row.getString("app") != null && row.getLong("bizmodelid") != 0L) {
                apps.computeIfAbsent(row.getLong("bizmodelid"), k -> new HashSet<>()).add(row.getString("app"));
                ids.add(row.getLong("bizmodelid"));
            }
        }
        Map<String, Tuple<String, String, String>> infos = new HashMap<>(16);
        if (ids.isEmpty()) {
            return infos;
        }
        for (DynamicObject model : QueryServiceHelper.query("epbs_bizmodel", "id,name,domain.number,domain.name", new QFilter("id", "in", ids).toArray())) {
            for (String app : apps.get(model.getLong("id"))) {
                infos.put(getBizModelInfoKey(app, model.getLong("id")),
                        Tuple.create(model.getString("name"), model.getString("domain.number"), model.getString("domain.name")));
            }
        }
        return infos;
    }
}
