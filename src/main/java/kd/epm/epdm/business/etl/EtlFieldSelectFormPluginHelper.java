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

    /** Opens the picker of the data model's fields for a row of an entry; it calls back with the callback id. */
    public static void showFieldSelectorForm(AbstractFormPlugin plugin, IDataModel model, long dataModelId, List<String> selectList, String callBackId,
                                             List<String> filterList, List<String> chooseList, int row, String caption) {
        Map<String, Object> params = new LinkedHashMap<>();
        Map<String, Object> customData = new LinkedHashMap<>();
        customData.put("$row", row);
        params.put("customData", customData);
        params.put("resourceId", dataModelId);
        params.put("selectList", selectList);
        params.put("filterList", filterList);
        params.put("chooseList", chooseList);
        FormOpener.showForm(plugin, FIELD_SELECT_FORM, caption, params, callBackId);
    }

    /**
     * Opens the picker of the data model's fields for a row of an entry (the callback id), the values of the field
     * in the entry picked already; with a field and an entry to choose from, only the values of that entry's field.
     */
    public static void showFieldSelectorForm(AbstractFormPlugin plugin, IDataModel model, Long dataModelId, String fieldKey, String entryKey,
                                             String chooseField, String chooseEntry, int row, List<String> filterList) {
        List<String> selectList = fieldKey == null ? null : IDataModelUtils.getEntryColValueList(model, entryKey, fieldKey);
        List<String> chooseList = chooseField == null ? null : IDataModelUtils.getEntryColValueList(model, chooseEntry, chooseField);
        showFieldSelectorForm(plugin, model, dataModelId, selectList, entryKey, filterList, chooseList, row, null);
    }
}
