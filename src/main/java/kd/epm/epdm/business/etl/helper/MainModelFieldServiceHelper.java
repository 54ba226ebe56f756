package kd.epm.epdm.business.etl.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.etl.EtlFieldSelectFormPluginHelper;

/** The fields of a data model that a query over a database link cannot read. */
public class MainModelFieldServiceHelper {

    /**
     * The fields of the data model its table lacks (when it has a table: a field added to the model but not
     * yet to the table by a DDL); none when the model has no table yet or is not given.
     */
    public static List<String> getInvalidFields(long dataModelId, String link, List<String> fields) {
        List<String> invalid = new ArrayList<>();
        DynamicObject model = dataModelId == 0L ? null : DataModelServiceHelper.get().queryDataModel(dataModelId);
        if (model == null) {
            return invalid;
        }
        java.util.Set<String> columns = DataModelServiceHelper.get().queryTableColumns(DataModelServiceHelper.get().getTableName(model));
        if (columns.isEmpty()) {
            return invalid;
        }
        for (Map<String, Object> field : EtlFieldSelectFormPluginHelper.getFieldsByDataModel(dataModelId, null, fields)) {
            String code = D.s(field.get("field"));
            if (!columns.contains(code.toLowerCase(Locale.ROOT))) {
                invalid.add(code);
            }
        }
        return invalid;
    }
}
