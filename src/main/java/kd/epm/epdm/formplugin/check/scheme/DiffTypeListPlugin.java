/*
 * Backs the list of check difference types: it calls CheckRecordHelper.initDiffType when the list
 * data is created, and opens the epml_checkdifftype form as a modal dialog. That dialog opens from
 * the add button in ADDNEW status, or from a click on a row's number in EDIT status. When the
 * dialog closes, the "refreshBill" callback reloads the list. A delete runs only if
 * doDeleteDiffType passes: rows are selected, every selected row still exists and none is a
 * built-in type. It writes the operation log before the platform carries out the delete.
 */
package kd.epm.epdm.formplugin.check.scheme;

import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.check.servicehelper.CheckRecordHelper;
import kd.epm.epdm.common.check.enums.CheckDiffTypeEnum;

public class DiffTypeListPlugin extends AbstractBaseListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        CheckRecordHelper.initDiffType();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only btn_add is handled here; it passes a null id, so openDiffTypeEditForm opens an
        // empty form in ADDNEW status.
        switch (itemKey) {
            case "btn_add":
                openDiffTypeEditForm(null);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opType = ((FormOperate) args.getSource()).getType();
        // The check runs only for delete operations, because the && short-circuits. Cancelling the
        // args stops the platform delete, so no rows are removed when a check fails.
        if ("delete".equals(opType) && !doDeleteDiffType()) {
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opType = ((FormOperate) args.getSource()).getType();
        if ("delete".equals(opType)) {

        }
    }

    /**
     * Returns true only when all three checks pass, in this order: something is selected, every
     * selected id still exists, and no selected number is a built-in code. Each failure shows a
     * tip and returns false.
     */
    private boolean doDeleteDiffType() {
        if (getSelectedIds().isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条差异类型数据进行删除。", "DiffTypeListPlugin_1", "epm-epml-formplugin", new Object[0]));
            return false;
        }
        // Reads the current numbers of the selected ids from the database; rows deleted elsewhere
        // since the list was loaded are simply missing from the result.
        Set<String> collect = QueryServiceHelper.query("epml_checkdifftype", "id,number", new QFilter[]{
                        new QFilter("id", "in", getSelectedIds())}).stream()
                .map(e -> e.getString("number"))
                .collect(Collectors.toSet());
        // Example: three rows selected but only two found, so 2 != 3 and the user is told to
        // refresh instead of deleting a partial set.
        if (collect.size() != getSelectedIds().size()) {
            getView().showTipNotification(ResManager.loadKDString("数据已被删除，请刷新后重试。", "DiffTypeListPlugin_2", "epm-epml-formplugin", new Object[0]));
            return false;
        }
        // A number that CheckDiffTypeEnum.getByCode resolves marks a built-in type, and a single
        // such row blocks the whole batch.
        if (collect.stream().anyMatch(e -> CheckDiffTypeEnum.getByCode(e) != null)) {
            getView().showTipNotification(ResManager.loadKDString("系统内置数差异类型，不允许删除。", "DiffTypeListPlugin_3", "epm-epml-formplugin", new Object[0]));
            return false;
        }
        // 记录操作日志
        OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), "epml_checkdifftype", OperationTypeEnum.DELETE,
                OperationMsgUtil.getDeleteSucWithNumber(String.join(",", collect)), "");
        return true;
    }

    /**
     * A null id opens a blank form in ADDNEW status; a non-null id opens that record in EDIT
     * status after an existence check.
     */
    private void openDiffTypeEditForm(Long id) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("epml_checkdifftype");
        OperationStatus oprStr = OperationStatus.ADDNEW;
        if (id != null) {
            oprStr = OperationStatus.EDIT;
        }
        showParameter.setStatus(oprStr);
        // The action id "refreshBill" must match the string tested in closedCallBack, or the list
        // will not reload after the dialog closes.
        CloseCallBack callBack = new CloseCallBack(this, "refreshBill");
        showParameter.setCloseCallBack(callBack);
        if (id != null) {
            // Throwing here aborts before showForm, so no dialog opens for a record that no longer
            // exists.
            boolean isOk = QueryServiceHelper.exists("epml_checkdifftype", id);
            if (!isOk) {
                throw new KDBizException(ResManager.loadKDString("所选差异类型已被删除，请先刷新数据后再操作。", "DiffTypeListPlugin_6", "epm-epml-formplugin", new Object[0]));
            }
            showParameter.setPkId(id);
        }
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("refreshBill".equals(actionId)) {
            refreshBill();
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Only the number column is intercepted; cancelling suppresses the default hyperlink
        // behaviour so the modal edit form with its refresh callback is used instead.
        if ("number".equals(args.getFieldName())) {
            args.setCancel(true);
            BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            ListSelectedRow currentRow = event.getCurrentRow();
            Long id = IDUtils.toLong2(currentRow.getPrimaryKeyValue());
            this.openDiffTypeEditForm(id);
        }
    }

    public void refreshBill() {
        BillList billList = this.getBillList();
        billList.refresh();
        // Clearing after the refresh leaves no row selected once the list has reloaded.
        billList.clearSelection();
    }
}
