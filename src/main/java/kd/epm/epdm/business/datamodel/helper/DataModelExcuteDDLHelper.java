package kd.epm.epdm.business.datamodel.helper;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.DataModelMsErHelper;

/**
 * The DDL of data models over a database link: the table of each model is made, or given the columns of the
 * fields it lacks (see ResEditorUtil.buildResModel); a model without fields has no table to make.
 */
public class DataModelExcuteDDLHelper {

    private final boolean markTableExists;

    /** With markTableExists, a model whose table is made is marked so (tableexists), which locks its fields' structure. */
    public DataModelExcuteDDLHelper(boolean markTableExists) {
        this.markTableExists = markTableExists;
    }

    /**
     * Runs the DDL of each model (by id) over the link (by number), telling the ER model of each table; the
     * result has one validate result, keyed by the operation's name, with the error of each model that failed.
     */
    public OperationResult doDDl(List<Long> dataModelIds, String linkNumber, DataModelMsErHelper erHelper) {
        ValidateResult errors = new ValidateResult();
        errors.setValidatorKey(ResManager.loadKDString("执行DDL", "DataModelExcuteDDLHelper_1", "epm-epdm-business"));
        DynamicObject link = BusinessDataServiceHelper.loadSingle("isc_database_link", "id,number", new QFilter("number", "=", linkNumber).toArray());
        for (Long id : dataModelIds) {
            DynamicObject model = BusinessDataServiceHelper.loadSingle(id, "epdm_dm");
            try {
                ResEditorUtil.buildResModel(link, Collections.singletonList(model.getString("number")), null);
                if (DataModelServiceHelper.get().queryTableColumns(DataModelServiceHelper.get().getTableName(model)).isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("没有字段，不能建表。", "DataModelExcuteDDLHelper_3", "epm-epdm-business"));
                }
                erHelper.tableChanged(DataModelServiceHelper.get().getTableName(model));
                if (markTableExists) {
                    model.set("tableexists", true);
                    model.set("databaselink", link.getPkValue());
                    SaveServiceHelper.save(new DynamicObject[]{model});
                }
            } catch (KDBizException | IllegalStateException e) {
                errors.getAllErrorInfo().add(new OperateErrorInfo(id, errors.getValidatorKey(),
                        String.format(ResManager.loadKDString("数据模型%1$s：%2$s", "DataModelExcuteDDLHelper_2", "epm-epdm-business"), model.getString("number"), e.getMessage())));
            }
        }
        OperationResult result = new OperationResult(errors.getAllErrorInfo().isEmpty(), Collections.emptyList());
        result.getValidateResult().getValidateErrors().add(errors);
        return result;
    }
}
