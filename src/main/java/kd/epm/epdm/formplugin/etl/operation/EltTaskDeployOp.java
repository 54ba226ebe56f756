/*
 * Deploys every selected ETL task in a background job, using the localized operation name as the
 * job title and in the success text.
 */
package kd.epm.epdm.formplugin.etl.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.formplugin.etl.util.DataQueryUtil;

public class EltTaskDeployOp extends AsyncEtlTaskOperation {

    @Override
    protected void action(OperationAgs operationAgs) {
        super.action(operationAgs);
        // Each object whose deployOneWithRetry call returns non-null is collected for saving in
        // afterAction; objects that fail are skipped without a message.
        if(getResult().isSuccess()) {
            DynamicObject[] objects = operationAgs.getObjects();
            for(DynamicObject obj :objects){
                if(null != DataQueryUtil.deployOneWithRetry(obj, ETLStatusEnum.Deployed,iscxService,5)){
                    getResult().getUpdatedObjs().add(obj);
                }
            }
        }

    }

    @Override
    protected String getOperationName() {
        return ResManager.loadKDString("部署任务","EltTaskDeployOp_1","epm-epml-formplugin",new Object[0]);
    }
    
}
