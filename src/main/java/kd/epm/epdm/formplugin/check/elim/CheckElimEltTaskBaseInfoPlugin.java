/*
 * Creates an empty ETL task and a linked elimination ETL task record from a modal form. When the
 * form opens, the "orgstructplan" custom parameter is copied into the model. Clicking "btnok"
 * validates the number, asks CheckElimServiceHelper to create the empty task, and saves an
 * "epml_elimetltask" row that points at it. The new row's id goes back to the parent as "pkid" and
 * the form closes. The caller must pass "scenarioId" as a Long custom parameter.
 */
package kd.epm.epdm.formplugin.check.elim;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.utils.PlatUtil;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.check.servicehelper.CheckElimServiceHelper;

/**
 * 创建空的采集任务
 */
public class CheckElimEltTaskBaseInfoPlugin extends AbstractBaseListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The list plugin passes its current org structure plan filter here, so the new task
        // inherits it.
        getModel().setValue("orgstructplan",getFormCustomParam("orgstructplan"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only "btnok" is registered, so click dispatches on that single key.
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String eventKey = control.getKey();
        if ("btnok".equals(eventKey)){
            btnok();
        }
    }

    private void btnok() {
        String number= (String) getModel().getValue("number");
        // validityNumber already shows its own notification, so a failed check just leaves the
        // form open.
        if(!validityNumber(number)){
            return;
        }
        Long scenarioId = (Long) getFormCustomParam("scenarioId");

        Long orgstructplanId = (Long) getModel().getValue("orgstructplan_id");
        // The remote task is created first; on failure nothing is saved locally and the form stays
        // open with the service message.
        EPDMDataResponse<Long> result= CheckElimServiceHelper.createEmptyEntryEtlTask(scenarioId, orgstructplanId, number, getModel().getValue("name"));
        if (!result.isSuccess()){
            getView().showTipNotification(String.format(ResManager.loadKDString("采集任务创建失败，失败原因为：%s。","CheckElimEltTaskBaseInfoPlugin_1","epm-epml-formplugin",new Object[0]), result.getMessage()));
            return;
        }
        DynamicObject eltTask= BusinessDataServiceHelper.newDynamicObject("epml_elimetltask");
        eltTask.set("number",number);
        eltTask.set("name",getModel().getValue("name"));
        eltTask.set("orgstructplan",getModel().getValue("orgstructplan_id"));
        eltTask.set("etltask",result.getData());
        eltTask.set("scene",scenarioId);
        // The save runs inside a transaction; the id read on the next line is taken from eltTask
        // after this save.
        PlatUtil.executeWithTX(tx -> SaveServiceHelper.save(new DynamicObject[]{eltTask}));
        // The list's closedCallBack reads "pkid" to open the new task.
        getView().returnDataToParent(MapInitHelper.ofMap("pkid",eltTask.getLong("id")));
        getView().close();
    }

    private boolean validityNumber(String number){
        // Uniqueness is checked against "epdm_etl_task", the entity the service creates, not
        // against "epml_elimetltask".
        if (QueryServiceHelper.exists("epdm_etl_task",new QFBuilder("number", "=", number).toArray())) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("任务编码%s已经存在。","CheckElimEltTaskBaseInfoPlugin_2","epm-epml-formplugin",new Object[0]), number));
            return false;
        }
        // The duplicate check runs first, so a number that is both taken and malformed reports
        // only the duplicate error.
        if (!NumberRuleUtils.checkNumber(number)) {
            getView().showTipNotification(NumberRuleUtils.getMessage());
            return false;
        }
        return true;
    }
}
