package kd.epm.epdm.business.integratedmode;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.business.etl.EtlFieldSelectFormPluginHelper;

/**
 * Combination models of the integrated mode: a data model of type "combo" that joins other data models
 * (its members, rows of epdm_dm_combo {combo, datamodel}); it is deployed (status "deployed") before its
 * own fields exist.
 */
public class DataQueryIMUtils {

    public static boolean isCombo(long dataModelId) {
        return QueryServiceHelper.exists("epdm_dm", new QFilter("id", "=", dataModelId).and("type", "=", "combo").toArray());
    }

    public static boolean isDeploy(long dataModelId) {
        return QueryServiceHelper.exists("epdm_dm", new QFilter("id", "=", dataModelId).and("status", "=", "deployed").toArray());
    }

    /** The fields of a combination not yet deployed: those of the models it joins, added to the list. */
    public static void getFields(long dataModelId, List<Map<String, Object>> fields) {
        for (DynamicObject member : QueryServiceHelper.query("epdm_dm_combo", "datamodel", new QFilter("combo", "=", dataModelId).toArray())) {
            fields.addAll(EtlFieldSelectFormPluginHelper.getFieldsByDataModel(member.getLong("datamodel"), null, null));
        }
    }
}
