package kd.epm.epdm.business.datamodel.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The entity through which a data table model's rows are listed (epdm_dm.entity): it reads the columns of
 * the model's table, one per field of the model.
 */
public class DataModelMetadataOp {

    private final Long datamodelId;

    public DataModelMetadataOp(Long datamodelId) {
        this.datamodelId = datamodelId;
    }

    /** Refuses a model whose table is missing or lacks a column for one of its fields. */
    public void checkUpdate() {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(datamodelId, "epdm_dm");
        DataModelServiceHelper.get().checkTableExist(datamodelId);
        Set<String> columns = DataModelServiceHelper.get().queryTableColumns(DataModelServiceHelper.get().getTableName(model));
        List<String> missing = new ArrayList<>();
        for (DynamicObject field : model.getDynamicObjectCollection("fields")) {
            if (!columns.contains(field.getString("field").toLowerCase(Locale.ROOT))) {
                missing.add(field.getString("field"));
            }
        }
        if (!missing.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据模型“%1$s”的数据表缺少字段：%2$s。", "DataModelMetadataOp_1", "epm-epdm-business"),
                    model.getString("name"), String.join(",", missing)));
        }
    }
}
