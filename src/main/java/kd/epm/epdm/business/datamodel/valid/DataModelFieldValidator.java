package kd.epm.epdm.business.datamodel.valid;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;

/**
 * The check of a field row of a data table model {field, content, datatype, datalen}: a plain column name
 * (a letter, then letters, digits, "_"), a description of Chinese, letters, digits, "_" and "-", a data type,
 * and for a text field a length of 1 to 1000 (when lengths are checked).
 */
public class DataModelFieldValidator {

    private final boolean checkLength;

    public DataModelFieldValidator(boolean checkLength) {
        this.checkLength = checkLength;
    }

    /** Why the row (from 0) is not right; empty when it is. */
    public String validate(DynamicObject row, int index) {
        String field = row.getString("field");
        String line = String.format(ResManager.loadKDString("“字段”分录第%s行：", "DataModelFieldValidator_1", "epm-epdm-business"), index + 1);
        if (field == null || !field.matches("[A-Za-z][A-Za-z0-9_]*")) {
            return line + ResManager.loadKDString("字段名只能以字母开头，由字母、数字、下划线组成。", "DataModelFieldValidator_2", "epm-epdm-business");
        }
        if (!DataModelPresetHelper.checkContentCode(row.getString("content"))) {
            return line + ResManager.loadKDString("字段描述仅支持：中文、英文、数字、下划线、横线。", "DataModelFieldValidator_3", "epm-epdm-business");
        }
        String type = row.getString("datatype");
        if (type == null || type.isEmpty()) {
            return line + ResManager.loadKDString("请选择数据类型。", "DataModelFieldValidator_4", "epm-epdm-business");
        }
        if (checkLength && "varchar".equalsIgnoreCase(type) && (row.getLong("datalen") < 1 || row.getLong("datalen") > 1000)) {
            return line + ResManager.loadKDString("文本字段的长度须在1到1000之间。", "DataModelFieldValidator_5", "epm-epdm-business");
        }
        return "";
    }
}
