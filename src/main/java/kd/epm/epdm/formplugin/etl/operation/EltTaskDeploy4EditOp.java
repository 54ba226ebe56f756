/*
 * Deploys the ETL task being edited on a form, as a background operation. beforeAction prepares
 * the resource model of the target data model from the form's values. action deploys only the
 * first task, and only when its status is to-be-deployed. On success, the inherited afterAction
 * saves the task. After the notification, afterExecute marks the form's model as changed.
 */
package kd.epm.epdm.formplugin.etl.operation;

import java.util.Collections;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epdm.business.datamodel.helper.ResEditorUtil;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.formplugin.etl.util.DataQueryUtil;

public class EltTaskDeploy4EditOp extends EltTaskDeployOp {

    @Override
    protected void beforeAction(OperationAgs operationAgs) {
        super.beforeAction(operationAgs);
        // Without a form view, no resource model is built and deployment goes on.
        IFormView formView = operationAgs.getFormView();
        if (formView != null) {
            IDataModel dataModel = formView.getModel();
            DynamicObject linktar = (DynamicObject) dataModel.getValue("linktar");
            DynamicObject tarModel = (DynamicObject) dataModel.getValue("datamodetar");

            // Skipped when the target model or the link is missing, or when the form has a
            // multi-datasource target.
            if (tarModel != null && linktar != null && !EPDMETLTaskHelper.isMultiDsTarget(dataModel)) {
                Long datamodelId = tarModel.getLong("id");
                String tarNum = tarModel.getString("number");

                Long catalogId = tarModel.getLong("catalog.id");

                DataModelPresetEnum presetEnum = DataModelPresetEnum.getDataModelPreset(datamodelId);
                // Any non-ClickHouse link builds the model; a ClickHouse link builds it only when
                // the target has no preset or its preset has no reference entity id.
                if (!EPDMConstant.isClickHouse(linktar) || null == presetEnum || !IDUtils.isNotNull(presetEnum.getRefEntityId())) {
                    // For ClickHouse the number is cut at the first @ and lowercased, so Sales@ods
                    // becomes sales; other links keep the full number.
                    tarNum = EPDMConstant.isClickHouse(linktar) ? tarNum.split("@")[0].toLowerCase(Locale.ROOT) : tarNum;
                    ResEditorUtil.buildResModel(linktar, Collections.singletonList(tarNum),catalogId);
                }
            }

        }

    }

    @Override
    protected void action(OperationAgs operationAgs) {
        // Replaces the parent action without calling it, so only objects[0] is considered, and a
        // failure already recorded in beforeAction skips deployment.
        DynamicObject[] objects = operationAgs.getObjects();
        String errorMes = null;
        if (objects != null && objects.length > 0 && objects[0] != null && getResult().isSuccess()) {
            DynamicObject task = objects[0];
            if (ETLStatusEnum.ToBeDeployed.getNumber().equals(task.getString("status"))) {
                // A null from deployOneWithRetry, called with 5 as the retry argument, counts as a
                // failure.
                if (null == DataQueryUtil.deployOneWithRetry(task, ETLStatusEnum.Deployed, new IscxService(), 5)) {
                    errorMes = ResManager.loadKDString("部署失败，请稍后再试。","EltTaskDeploy4EditOp_1","epm-epml-formplugin",new Object[0]);
                }
            } else {
                ETLStatusEnum etlStatusEnum = ETLStatusEnum.getByNumber(task.getString("status"));
                // Status numbers that match no enum value are reported as Unknown.
                String statusName = null == etlStatusEnum ? "Unknown" : etlStatusEnum.getName();
                errorMes = ResManager.loadKDString("当前任务状态为%s，不满足部署条件。","EltTaskDeploy4EditOp_2","epm-epml-formplugin",new Object[]{statusName});
            }
            if (errorMes != null) {
                getResult().setMessage(errorMes);
                getResult().setSuccess(false);
            } else {
                // Adding the task to the updated objects makes afterAction save it and set the
                // success message.
                getResult().getUpdatedObjs().add(task);
            }
        }

    }

    @Override
    public void afterAction(OperationAgs operationAgs) {
        super.afterAction(operationAgs);
    }

    @Override
    protected void afterExecute() {
        super.afterExecute();
        OperationResult result = getResult();
        if(result != null && result.getFormView() != null){
            // Runs after the notification from super, and sets the edit form's data-changed flag
            // whenever a view is attached, on success or failure.
            result.getFormView().getModel().setDataChanged(true);
        }
    }
}
