/*
 * Drives the quota list page through several steps. On add_new it opens a resource-type selector.
 * When a type comes back, it opens that type's edit form in a new tab, passing the type number and
 * the focused tree category. Clicking a record's number opens the same kind of edit form in edit
 * status. Both forms report back under the ADD_NEW action so the list refreshes when they close.
 * Deploy moves selected records from QUOTA_STATUS_1 to QUOTA_STATUS_2, and cancel sets them to
 * QUOTA_STATUS_3; both save and then refresh.
 */
package kd.epm.epdm.formplugin.quota;

import java.util.HashMap;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.quota.enums.QuotaResTypeEnum;
import kd.epm.epdm.business.quota.enums.QuotaStatusEnum;

/**
 * <b> 指标管理列表插件 </b>
 */
public class QuotaListPlugin  extends AbstractBaseListPlugin {

    /**
     * Action id for the selector dialog's close callback; closedCallBack matches on it to read the
     * chosen type.
     */
    private static final String RES_TYPE = "res_type";
    /**
     * Used both as the operation key that starts a new quota and as the close-callback action id
     * of every edit form opened here, so closing any of them triggers the refresh branch.
     */
    private static final String ADD_NEW = "add_new";
    private static final String DEPLOY = "deploy";
    private static final String CANCEL = "cancel";

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Only the number column is handled here; cancelling the default link handling stops the
        // framework from opening its own form.
        if ("number".equals(args.getFieldName())) {
            args.setCancel(true);
            openQuotaForm();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (ADD_NEW.equals(operateKey)) {
            openResourceTypeForm();
        }
        else if (DEPLOY.equals(operateKey)) {
            deploy();
        }
        else if (CANCEL.equals(operateKey)) {
            cancel();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // returnData is null when the selector closes without returning anything; the cast relies
        // on the selector returning a QuotaResTypeEnum.
        if (RES_TYPE.equals(actionId) && returnData != null) {
            QuotaResTypeEnum resType = (QuotaResTypeEnum) returnData;
            HashMap<String, Object> params = new HashMap<>(8);
            params.put("quotatype", resType.getNumber());
            params.put("category", this.getCategoryId());
            FormOpener.showForm(this, resType.getEditFormId(),
                    ResManager.loadKDString("新增指标", "QuotaListPlugin_2", "epm-epml-formplugin"),
                    params,
                    ADD_NEW,
                    ShowType.MainNewTabPage);
        }
        else if (ADD_NEW.equals(actionId)) {
            // An edit form opened from this list has closed, so the list is reloaded to show saved
            // changes.
            this.getView().invokeOperation("refresh");
        }
    }

    private Long getCategoryId() {
        // Fallback category returned only when reading the tree focus throws, for example when the
        // tree control is absent.
        Long categoryId = 2144364210610563072L;
        try {
            String focusNodeId = ((TreeView)this.getView().getControl("treeviewap")).getTreeState().getFocusNodeId();
            return D.l(focusNodeId);
        } catch (Exception e) {
            return categoryId;
        }
    }

    private void openResourceTypeForm() {
        FormOpener.showForm(this, "epdm_quota_type_select",
                ResManager.loadKDString("资源类型选择", "QuotaListPlugin_1", "epm-epml-formplugin"),
                null,
                RES_TYPE);
    }

    /**
     * The check is all-or-nothing: the first record not in QUOTA_STATUS_1 shows a tip and returns
     * before save. For example, with three records selected where the third is already deployed,
     * nothing is saved, even though the first two were changed in memory.
     */
    private void deploy() {
        DynamicObject[] quotaArray = this.qrySelectedQuota();
        for (DynamicObject quota : quotaArray) {
            String status = quota.getString("status");
            if (!QuotaStatusEnum.QUOTA_STATUS_1.getCode().equals(status)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选记录须为待发布状态，请重新选择。",
                        "QuotaListPlugin_4", "epm-epml-formplugin"));
                return;
            }
            quota.set("status", QuotaStatusEnum.QUOTA_STATUS_2.getCode());
        }
        // Reached only when every selected record passed the check.
        SaveServiceHelper.save(quotaArray);
        this.getView().showSuccessNotification(ResManager.loadKDString("发布成功", "QuotaListPlugin_5",
                "epm-epml-formplugin"));
        this.getView().invokeOperation("refresh");
    }

    /**
     * No status check is made, so every selected record is set to QUOTA_STATUS_3 whatever its
     * current status.
     */
    private void cancel() {
        DynamicObject[] quotaArray = this.qrySelectedQuota();
        for (DynamicObject quota : quotaArray) {
            quota.set("status", QuotaStatusEnum.QUOTA_STATUS_3.getCode());
        }
        SaveServiceHelper.save(quotaArray);
        this.getView().showSuccessNotification(ResManager.loadKDString("作废成功",
                "QuotaListPlugin_6", "epm-epml-formplugin"));
        this.getView().invokeOperation("refresh");
    }

    /**
     * Loads full epdm_quota objects for the selected primary keys. If the load yields null or an
     * empty array, it throws a KDBizException, which ends deploy or cancel before any save.
     */
    private DynamicObject[] qrySelectedQuota() {
        Object[] ids = this.getSelectedRows().getPrimaryKeyValues();
        DynamicObject[] quotaArray = BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType("epdm_quota"));
        if (quotaArray != null && quotaArray.length != 0) {
            return quotaArray;
        }
        throw new KDBizException(ResManager.loadKDString("所选数据可能已被删除，请重新选择。",
                "QuotaListPlugin_3", "epm-epml-formplugin"));
    }

    private void openQuotaForm() {
        // Loads the record of the focused row so its quotatype can pick the edit form.
        DynamicObject quota = BusinessDataServiceHelper.loadSingle(this.getFocusRowPkId(), "epdm_quota");
        QuotaResTypeEnum resType = QuotaResTypeEnum.get(quota.getString("quotatype"));
        // An unknown quotatype opens nothing and shows no message.
        if (resType == null) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), this.getBizAppId());
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId(resType.getEditFormId());
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCustomParam("id", quota.getLong("id"));
        formShowParameter.setCustomParam("quotatype", resType.getNumber());
        formShowParameter.setCustomParam("category", this.getCategoryId());
        // ADD_NEW here routes the close through the refresh branch of closedCallBack, the same as
        // for new quotas.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, ADD_NEW));
        this.getView().showForm(formShowParameter);
    }
}
