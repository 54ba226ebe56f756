/*
 * Post-processes data model imports: initialize marks the target entity as epdm_dm, and after
 * btn_import the successfully imported data model ids are mapped through epdm_dm_preset to their
 * main model ids. That set is then passed to DataModelPresetFormHepler.initImportDataModel.
 */
package kd.epm.epdm.formplugin.datamodel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetFormHepler;

public class DataModelImportPlugin extends AbstractFormPlugin {
    @Override
    public void initialize() {
        super.initialize();
        this.getView().getFormShowParameter().setCustomParam("entityName", "epdm_dm");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();

        //导入
        if ("btn_import".equals(operateKey)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            List<Object> successPkIds = operationResult.getSuccessPkIds();

            // Drops a null id before the ids are used in the "in" filter.
            successPkIds.remove(null);
            Set<Long> mainModelIdList =  qryMainModelId(successPkIds);

            DataModelPresetFormHepler.initImportDataModel(mainModelIdList);



        }
    }

    /**
     * 查询导入数据模型对应的主模型ID
     */
    private Set<Long> qryMainModelId(List<Object> dataModelIdList) {
        // Returns an empty set, without querying, for a null or empty id list; duplicate main
        // model ids collapse into one entry through the set.
        Set<Long> mainModelIdList = new HashSet<>(10);
        if (CollectionUtils.isNotEmpty(dataModelIdList)) {
            DynamicObjectCollection mainModelColl = QueryServiceHelper.query("epdm_dm_preset", "mainmodel",
                    new QFilter[]{new QFilter("datamodel", "in", dataModelIdList)});
            for (DynamicObject dy : mainModelColl) {
                mainModelIdList.add(dy.getLong("mainmodel"));
            }

        }

        return mainModelIdList;
    }
}
