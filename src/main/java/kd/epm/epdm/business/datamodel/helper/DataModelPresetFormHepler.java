package kd.epm.epdm.business.datamodel.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * What importing ETL tasks and editing preset fields need of the data models: their fields and their tables in
 * the local database.
 */
public class DataModelPresetFormHepler {

    /** The tables of the data models (by id) are made, or given the columns they lack. */
    public static void initImportDataModel(Collection<Long> dataModelIds) {
        List<String> numbers = new ArrayList<>();
        QueryServiceHelper.query("epdm_dm", "number", new QFilter("id", "in", dataModelIds).toArray()).forEach(row -> numbers.add(row.getString("number")));
        if (!numbers.isEmpty()) {
            ResEditorUtil.buildResModel(selfLink(), numbers, null);
        }
    }

    /** The table of a preset data model (voucher, balance) is given the columns of the fields it lacks. */
    public static void updateTableModel(Long dataModelId) {
        DynamicObject model = QueryServiceHelper.queryOne("epdm_dm", "number", new QFilter("id", "=", dataModelId).toArray());
        if (model != null) {
            ResEditorUtil.buildResModel(selfLink(), Collections.singletonList(model.getString("number")), null);
        }
    }

    /**
     * The given fields ({field, label, data_type, is_required, is_primary_key} each) of a data model on the
     * integration platform are updated or added, its other fields kept, and its table gets the columns it
     * lacks; answers {id} of the model, or {msg} why not.
     */
    public static Map<String, Object> updateTableModel(Long dataModelId, List<Map<String, Object>> fields) {
        Map<String, Object> result = new HashMap<>(2);
        DynamicObject model = BusinessDataServiceHelper.loadSingle(dataModelId, "epdm_dm");
        if (model == null) {
            result.put("msg", String.format(ResManager.loadKDString("数据模型%s不存在。", "DataModelServiceHelper_1", "epm-epdm-business"), dataModelId));
            return result;
        }
        DynamicObjectCollection rows = model.getDynamicObjectCollection("fields");
        for (Map<String, Object> field : fields) {
            DynamicObject row = rows.stream().filter(r -> String.valueOf(field.get("field")).equals(r.getString("field"))).findFirst().orElseGet(rows::addNew);
            row.set("field", field.get("field"));
            row.set("name", field.get("label"));
            row.set("datatype", field.get("data_type"));
            row.set("isrequired", field.get("is_required"));
            row.set("isprimarykey", field.get("is_primary_key"));
        }
        SaveServiceHelper.save(new DynamicObject[]{model});
        updateTableModel(dataModelId);
        result.put("id", dataModelId);
        return result;
    }

    private static DynamicObject selfLink() {
        return EPDMConstant.getSelfLink(true);
    }
}
