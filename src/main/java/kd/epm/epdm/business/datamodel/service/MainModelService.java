package kd.epm.epdm.business.datamodel.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;

/**
 * The data model service of this app (epdm.MainModelService), as a combined model's deploy calls it: the
 * fields of a data model (epdm_dm.fields {field, name, datatype, isrequired, isprimarykey}) read, deleted
 * and added. Each takes its parameters in a map, the model's id under "model".
 */
public class MainModelService {

    private static final String MODEL = "epdm_dm";

    /** The model's fields, each {field, name, datatype, isrequired, isprimarykey}. */
    public EPDMDataResponse<List<Map<String, Object>>> fields(Map<String, Object> params) {
        List<Map<String, Object>> fields = new ArrayList<>();
        for (DynamicObject row : load(params).getDynamicObjectCollection("fields")) {
            Map<String, Object> field = new LinkedHashMap<>();
            for (String key : new String[]{"field", "name", "datatype", "isrequired", "isprimarykey"}) {
                field.put(key, row.get(key));
            }
            fields.add(field);
        }
        return EPDMDataResponse.success(fields);
    }

    /** The fields named ("field": their names) leave the model; its fields left. */
    public EPDMDataResponse<List<Map<String, Object>>> delField(Map<String, Object> params) {
        DynamicObject model = load(params);
        Collection<?> names = (Collection<?>) params.get("field");
        model.getDynamicObjectCollection("fields").removeIf(row -> names.contains(row.getString("field")));
        SaveServiceHelper.save(new DynamicObject[]{model});
        return fields(params);
    }

    /** A field ("field": {field, content, datatype, required Y/N, isprimary Y/N}) is added to the model; the field. */
    public EPDMDataResponse<Map<String, Object>> addField(Map<String, Object> params) {
        DynamicObject model = load(params);
        Map<?, ?> field = (Map<?, ?>) params.get("field");
        DynamicObject row = model.getDynamicObjectCollection("fields").addNew();
        row.set("field", field.get("field"));
        row.set("name", field.get("content"));
        row.set("datatype", field.get("datatype"));
        row.set("isrequired", "Y".equals(field.get("required")));
        row.set("isprimarykey", "Y".equals(field.get("isprimary")));
        SaveServiceHelper.save(new DynamicObject[]{model});
        return EPDMDataResponse.success((Map<String, Object>) field);
    }

    private static DynamicObject load(Map<String, Object> params) {
        return BusinessDataServiceHelper.loadSingle(params.get("model"), MODEL);
    }
}
