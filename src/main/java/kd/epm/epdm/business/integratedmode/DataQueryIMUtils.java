package kd.epm.epdm.business.integratedmode;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.database.ModelUtils;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epdm.common.integratedmode.IMColumn;
import kd.epm.epdm.common.integratedmode.TableField;
import kd.epm.epdm.common.integratedmode.UiData;

/**
 * Combined models in queries: a data model of the type DataComb, whose design (IntegratedModeHelper) joins
 * other data models; until it is deployed (status "deployed") it has no fields of its own, and a query of it
 * runs its design. A data structure (type datastruct) needs no database link.
 */
public class DataQueryIMUtils {

    /** The rows a query of a combined model not deployed reads at most. */
    private static final int COMBO_ROWS = 100000;

    public static boolean isCombo(long dataModelId) {
        return QueryServiceHelper.exists("epdm_dm", new QFilter("id", "=", dataModelId).and("type", "=", ResourceTypeEnum.DataComb.getNumber()).toArray());
    }

    public static boolean isDeploy(long dataModelId) {
        return QueryServiceHelper.exists("epdm_dm", new QFilter("id", "=", dataModelId).and("status", "=", "deployed").toArray());
    }

    public static boolean isStruct(long dataModelId) {
        return QueryServiceHelper.exists("epdm_dm", new QFilter("id", "=", dataModelId).and("type", "=", ResourceTypeEnum.DataStruct.getNumber()).toArray());
    }

    /** The fields of a combination not yet deployed: those its design gives out, added to the list. */
    public static void getFields(long dataModelId, List<Map<String, Object>> fields) {
        UiData data = IntegratedModeHelper.getUiData(dataModelId);
        if (data == null || IntegratedModeHelper.endNode(data) == null) {
            return;
        }
        for (TableField field : IntegratedModeHelper.getFields(IntegratedModeHelper.endNode(data), data.getFlowNodes(), data.getFlowEdges())) {
            if (!Boolean.TRUE.equals(field.getChecked())) {
                continue;
            }
            String output = IntegratedModeConverter.getRenameMapOutputNumber(field, IntegratedModeHelper.getFieldUniqueName(field), IntegratedModeHelper.endNode(data).getFieldRenames());
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", (long) fields.size() + 1);
            row.put("pid", 0L);
            row.put("field", output);
            row.put("fullnumber", output);
            row.put("label", field.getName() == null ? output : field.getName());
            row.put("data_type", field.getDataType());
            row.put("isLeaf", true);
            fields.add(row);
        }
    }

    /** The rows of the plan's combined model (not deployed): its design's, each value under its field's label (the plan's fields only). */
    public static List<Map<String, Object>> query(DynamicObject plan) {
        UiData data = IntegratedModeHelper.getUiData(plan.getLong("model_id"));
        EPDMDataResponse<Tuple<List<IMColumn>, List<JSONObject>>> response = IntegratedModeHelper.query(data, null, COMBO_ROWS, 1);
        if (!response.isSuccess()) {
            throw new KDBizException(response.getMessage());
        }
        List<String> planned = new ArrayList<>();
        for (DynamicObject field : plan.getDynamicObjectCollection("fields")) {
            planned.add(ModelUtils.validityASLabel(field.getString("label") == null ? field.getString("field") : field.getString("label")).toLowerCase(Locale.ROOT));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JSONObject values : response.getData().item2) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (IMColumn column : response.getData().item1) {
                String label = ModelUtils.validityASLabel(column.getName() == null ? column.getNumber() : column.getName()).toLowerCase(Locale.ROOT);
                if (planned.isEmpty() || planned.contains(label)) {
                    row.put(label, values.get(column.getNumber().toLowerCase(Locale.ROOT)));
                }
            }
            rows.add(row);
        }
        return rows;
    }

    /** The designer of a plan over the model: a data structure or combined model reads no database link, which then hides. */
    public static void componentsInitialize(IFormView view, Long dataModelId) {
        long id = dataModelId == null ? 0L : dataModelId;
        view.setVisible(!(isStruct(id) || isCombo(id)), "link");
    }
}
