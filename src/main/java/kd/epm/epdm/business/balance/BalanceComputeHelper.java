package kd.epm.epdm.business.balance;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Balance computation: compute plans (epml_balance_plan) and the logs of their runs
 * (epml_balance_computelog, one per batch).
 */
public class BalanceComputeHelper {

    /**
     * For rows a compute batch saved into another data model: each field of that model mapped to the
     * balance field it was saved from, from the plan's save-as mapping. Empty when the batch saved
     * nothing into that model.
     */
    public static Map<String, String> getModelAndBalanceFieldMap(String batchNo, Long datamodelId) {
        Map<String, String> fields = new LinkedHashMap<>();
        DynamicObject log = QueryServiceHelper.queryOne("epml_balance_computelog", "plan", new QFilter("batchno", "=", batchNo).toArray());
        DynamicObject plan = log == null ? null : BusinessDataServiceHelper.loadSingle(log.getLong("plan"), "epml_balance_plan");
        if (plan == null || !plan.getBoolean("saveas") || plan.getDynamicObject("tarmodel") == null
                || !datamodelId.equals(plan.getDynamicObject("tarmodel").getPkValue())) {
            return fields;
        }
        for (DynamicObject mapping : plan.getDynamicObjectCollection("mapping_entries")) {
            DynamicObject tar = mapping.getDynamicObject("tar_column");
            DynamicObject src = mapping.getDynamicObject("src_column");
            if (tar != null && src != null) {
                fields.put(tar.getString("field"), src.getString("field"));
            }
        }
        return fields;
    }
}
