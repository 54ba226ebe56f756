package kd.epm.epdm.business.etl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * The fields of a data model as the field picker (epdm_etl_field_select) offers them: {id, pid, field,
 * fullnumber, label, data_type, is_required, is_primary_key, is_candidate_key, isLeaf}.
 */
public class EtlFieldSelectFormPluginHelper {

    public static final String FIELD_SELECT_FORM = "epdm_etl_field_select";

    /**
     * The fields of the data model: only those of filterList when it is given, and not those already
     * used (selectList).
     */
    public static List<Map<String, Object>> getFieldsByDataModel(long dataModelId, List<String> selectList, List<String> filterList) {
        List<Map<String, Object>> fields = new ArrayList<>();
        for (Object item : DataModelServiceHelper.get().getDataModelFields(dataModelId)) {
            JSONObject field = (JSONObject) item;
            String name = field.getString("field");
            if (filterList != null && !filterList.contains(name) || selectList != null && selectList.contains(name)) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", (long) fields.size() + 1);
            row.put("pid", 0L);
            row.put("field", name);
            row.put("fullnumber", name);
            row.put("label", field.getString("label"));
            row.put("data_type", field.getString("data_type"));
            row.put("is_required", field.getBooleanValue("is_required"));
            row.put("is_primary_key", field.getBooleanValue("is_primary_key"));
            row.put("is_candidate_key", field.getBooleanValue("is_primary_key"));
            row.put("isLeaf", true);
            fields.add(row);
        }
        return fields;
    }

    /** Fills the rows of the picker's tree entry, one per field, in order. */
    public static void fillData(List<Map<String, Object>> fields, DynamicObjectCollection rows) {
        for (int i = 0; i < fields.size() && i < rows.size(); i++) {
            Map<String, Object> field = fields.get(i);
            DynamicObject row = rows.get(i);
            row.set("pid", field.get("pid"));
            row.set("fullnumber", field.get("fullnumber"));
            row.set("label", field.get("label"));
            row.set("data_type", field.get("data_type"));
            row.set("is_required", field.get("is_required"));
            row.set("is_leaf", !Boolean.FALSE.equals(field.get("isLeaf")));
        }
    }

    /**
     * Opens the picker of the data model's fields for a row of an entry; it calls back with the entry's name.
     * The fields already in the entry's column fieldKey and the invalid ones are not offered; with a column
     * chooseField of an entry chooseEntry, only the fields that column holds are.
     */
    public static void showFieldSelectorForm(AbstractFormPlugin plugin, IDataModel model, long dataModelId, String fieldKey, String entry,
                                             String chooseField, String chooseEntry, int row, List<String> invalidFields) {
        List<String> selectList = new ArrayList<>();
        if (invalidFields != null) {
            selectList.addAll(invalidFields);
        }
        if (fieldKey != null) {
            selectList.addAll(IDataModelUtils.getEntryColValueList(model, entry, fieldKey));
        }
        Map<String, Object> params = new LinkedHashMap<>();
        Map<String, Object> customData = new LinkedHashMap<>();
        customData.put("$row", row);
        params.put("customData", customData);
        params.put("resourceId", dataModelId);
        params.put("selectList", selectList);
        params.put("filterList", chooseField == null ? null : IDataModelUtils.getEntryColValueList(model, chooseEntry, chooseField));
        FormOpener.showForm(plugin, FIELD_SELECT_FORM, null, params, entry);
    }

    /** The same, for the data model the basedata field modelKey of the page holds. */
    public static void showFieldSelectorForm(AbstractFormPlugin plugin, IDataModel model, String modelKey, String fieldKey, String entry,
                                             String chooseField, String chooseEntry, int row, List<String> invalidFields) {
        showFieldSelectorForm(plugin, model, IDataModelUtils.getDynamicObjectId(modelKey, model), fieldKey, entry, chooseField, chooseEntry, row, invalidFields);
    }
}
