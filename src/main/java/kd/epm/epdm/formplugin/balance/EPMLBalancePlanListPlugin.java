/*
 * Lists balance calculation plans and starts their calculation. btn_new and the "number" link open
 * the plan entity in a modal form, and the list refreshes when that form closes. After a
 * successful btn_compute, several plans go straight to BalanceComputeHelper.createTask. A single
 * plan first opens the "epml_balance_periodset" form, and its returned periods and orgs feed
 * createTaskByPeriod. Both paths use the callback id "CallBack_BalanceCompute". Task results
 * return through that id and are shown as an operation result when several rows ran and some
 * failed.
 */
package kd.epm.epdm.formplugin.balance;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.balance.BalanceComputeHelper;
import kd.epm.epdm.formplugin.datamodel.IOperationResult;

public class EPMLBalancePlanListPlugin extends AbstractBaseListPlugin implements IOperationResult {
    private static final String BTN_NEW = "btn_new";
    private static final String REFRESH = "refresh";

    private static final String BTN_COMPUTE = "btn_compute";
    //弹出窗【期间设置】的返回函数标识
    private static final String CallBack_PeriodSet = "CallBack_PeriodSet";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate fop = (FormOperate)args.getSource();

        String itemKey = fop.getOperateKey();
        switch (itemKey){
            case BTN_COMPUTE:
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String itemKey = eventArgs.getOperateKey();
        switch (itemKey) {
            case BTN_NEW:
                //新增计算方案
                showBaseInfo(null, itemKey);
                break;
            case BTN_COMPUTE:
                if(eventArgs.getOperationResult().isSuccess()){
                    // For example, three selected plans give one task for all three with no period
                    // choice; one plan opens the period-set form instead.
                    if(eventArgs.getOperationResult().getSuccessPkIds().size() > 1){
                        BalanceComputeHelper.createTask(this, "CallBack_BalanceCompute", eventArgs.getOperationResult().getSuccessPkIds());
                    }else{
                        FormOpener.showForm(this, "epml_balance_periodset", null, this.openPeriodSetParams(eventArgs.getOperationResult().getSuccessPkIds()), CallBack_PeriodSet);
                    }
                }
                break;
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // When this list is shown as an F7 selection list, the number column is not a link, so a
        // click selects the row instead of opening the plan.
        if ("bos_listf7".equals(this.getView().getFormShowParameter().getFormId())) {
            args.getListColumn("number").setHyperlink(false);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        if ("number".equals(args.getFieldName())) {
            BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            this.showBaseInfo(event.getCurrentRow().getPrimaryKeyValue(), BTN_NEW);
            // Cancelling stops the default link handling so the plan opens only through
            // showBaseInfo.
            args.setCancel(true);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        String actionId = event.getActionId();
        switch (actionId) {
            case BTN_NEW:
                //刷新列表
                this.getView().invokeOperation(REFRESH);
                break;
            // Results of a task created by either compute path arrive here.
            case "CallBack_BalanceCompute":
                this.balanceComputeTaskCloseCallBack(event.getReturnData());
                break;
            case CallBack_PeriodSet:
                this.createTaskByPeriod(event.getReturnData());
                break;
        }
    }

    /**
     * A non-null pkId opens that plan in EDIT status, null opens ADDNEW; the close callback
     * returns actionId to closedCallBack.
     */
    private void showBaseInfo(Object pkId, String actionId) {
        BillShowParameter showParameter = new BillShowParameter();

        if (null != pkId) {
            showParameter.setPkId(pkId);
            showParameter.setStatus(OperationStatus.EDIT);
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
        }

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(this.getBillList().getEntityId());
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(showParameter);
    }

    protected void balanceComputeTaskCloseCallBack(Object returnData) {
        // Used as an out-parameter: the helper may set an operation result, and null means there
        // is nothing to show.
        AtomicReference<OperationResult> multiResult = new AtomicReference<>();
        BalanceComputeHelper.balanceComputeTaskCloseCallBack(getView(), returnData, multiResult);
        if(null != multiResult.get()){
            // Only the first validation error group is examined; its validator key becomes the
            // operation name.
            ValidateResult validateResult = (ValidateResult) multiResult.get().getValidateResult().getValidateErrors().get(0);
            String opName = validateResult.getValidatorKey();
            // Errors plus successes gives the rows processed; for example, 1 error and 2 successes
            // gives 3, so each error is titled with opName and the result is shown.
            int size = validateResult.getAllErrorInfo().size() + validateResult.getSuccessPkIds().size();
            if(size > 1 && CollectionUtils.isNotEmpty(validateResult.getAllErrorInfo())){
                validateResult.getAllErrorInfo().stream().forEach( e -> e.setTitle(opName));
                this.showOperationResult(opName, multiResult.get(), this.getPageCache(), this.getView());
            }
        }
    }

    /**
     * Only the first id is passed as the plan id; an empty or null list gives an empty map.
     */
    protected Map<String, Object> openPeriodSetParams(List<Object> pkIds) {
        Map<String, Object> params = new HashMap<>(4);
        if (CollectionUtils.isNotEmpty(pkIds)) {
            params.put(EPMLBalancePeriodSetPlugin.p_planId, (Long) pkIds.get(0));
        }
        return params;
    }

    protected void createTaskByPeriod(Object returnData){
        // Anything other than a Map, including null, creates no task.
        if(returnData instanceof Map){
            Map<String, Object> retData = (Map<String, Object>)returnData;
            Long planId = (Long)retData.get(EPMLBalancePeriodSetPlugin.p_planId);
            // The whole returned map, with its periods, plan id and org id-to-number map, is
            // passed keyed by the plan id for this single-plan task.
            BalanceComputeHelper.createTask( this, "CallBack_BalanceCompute", Collections.singletonList(planId), Collections.singletonMap(planId, retData));
        }
    }
}
