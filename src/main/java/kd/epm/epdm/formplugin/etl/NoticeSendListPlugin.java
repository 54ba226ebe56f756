/*
 * Lists notice-send records. Clicking a record's number opens it in a modal edit form, and the
 * list is refreshed when that form closes. The default link handling is cancelled and replaced by
 * showBaseInfo, which takes the form id from the list's entity and tags the close callback with
 * MODIFY_CALLBACK. Before each operation the plugin checks the selection for modify and writes an
 * operation log entry.
 */
package kd.epm.epdm.formplugin.etl;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.epm.epbs.common.bean.OpCodeInfo;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

/**
 * 列表插件：通知推送
 */
public class NoticeSendListPlugin extends AbstractBaseListPlugin {

    /**
     * Links the callback of showBaseInfo to the refresh in closedCallBack.
     */
    private static final String MODIFY_CALLBACK = "modify_callback";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling turns off the platform's default link handling, so only the number column
        // opens the edit form and links in other columns do nothing.
        args.setCancel(true);
        String fieldName = args.getFieldName();
        if ("number".equals(fieldName)) {
            // 打开通知编辑
            this.showBaseInfo(this.getFocusRowPkId(), MODIFY_CALLBACK, OperationStatus.EDIT);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The list is refreshed whenever the modal edit form closes, whether or not it was saved.
        if (MODIFY_CALLBACK.equals(e.getActionId())) {
            // 刷新列表
            this.getView().invokeOperation("refresh");
        }
    }


    private void showBaseInfo(Object pkId, String actionId, OperationStatus operationStatus) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(pkId);
        showParameter.setStatus(operationStatus);
        // The form opens modally, so the close callback fires only when the user leaves it.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(this.getBillList().getEntityId());
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(showParameter);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        // 修改操作的校验：必须选择一行
        if ("modify".equals(operationKey) && this.getSelectedRows().size() > 1) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行进行编辑。",
                    "NoticeSendListPlugin_1", "epm-epml-formplugin", new Object[0]));
        }
        // 数据日志
        String operateName = ((AbstractOperate) args.getSource()).getOperateName().getLocaleValue();
        Object[] primaryKeyValues = null;
        // The selected primary keys go into the log only when a row has focus; otherwise null is
        // logged with the operation.
        if (null != this.getFocusRowPkId()){
            primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
        }
        this.writeLog("epdm_etl_notice_send", new OpCodeInfo(operationKey, operateName), primaryKeyValues);
    }


}
