/*
 * Drives the query-designer analysis list: it restricts the records shown, then handles the
 * confirm, publish, execution-log and delete buttons. beforeDoOperation checks input before the
 * platform runs an operation, and afterDoOperation carries out confirm, publish and execution-log
 * once it has run. Delete is split into two steps. checkDelete checks permission, asks the user to
 * confirm and cancels the platform's own delete. confirmCallBack then deletes only when the answer
 * carries the "btndelete" callback id and is Yes.
 */
package kd.epm.epdm.formplugin.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.analytics.QueryDesignerControlHelper;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;
import kd.epm.epdm.common.enums.form.EpdmAnalysisEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisLogEnum;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * 查询设计器的分析列表入口
 */
public class ViewAnalysisListPlugin extends AbstractBaseListPlugin {

    @Override
    public void initialize() {
        // The helper's filters are set during initialize, so the list is restricted from its first
        // load.
        this.getBillList().getFilterParameter().setQFilters(QueryDesignerControlHelper.listFilter());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        String operation = ((FormOperate) args.getSource()).getOperateKey();

        //选择设计器
        if ("btnok".equals(operation)) {
            // Only more than one row is rejected. With zero rows selected the operation goes on,
            // and the parent then receives an empty selection.
            int selected = getBillList().getSelectedRows().size();
            if (selected > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一条记录。", "ViewAnalysisListPlugin_1", "epm-epml-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }

        // Called for every operation; checkDelete does nothing unless the key is "btndelete".
        checkDelete(args, operation);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        switch (opKey) {
            case "btnok": // 确定
                // Hands the selected rows back to the opening form and closes the list.
                // beforeDoOperation has already limited this to at most one row.
                this.getView().returnDataToParent(this.getBillList().getSelectedRows());
                this.getView().close();
                break;

            case "deploy": // 发布
                ListSelectedRowCollection selectedRows = getBillList().getSelectedRows();
                if (selectedRows.size() < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条纪录。", "ViewAnalysisListPlugin_6", "epm-epml-formplugin", new Object[0]));
                    return;
                }
                // When the helper's check fails, publishing stops here and nothing is saved.
                if(!IntegratedModeHelper.executeComboTypeCheck(this.getView(), selectedRows)) {
                    return;
                }
                // Each row is loaded, flagged as deployed and saved in its own call. For example,
                // three selected rows mean three loads and three separate saves.
                for (ListSelectedRow listSelectedRow : selectedRows) {
                    DynamicObject dy = EpdmAnalysisEnum.get().loadSingle(listSelectedRow.getPrimaryKeyValue(), true);
                    dy.set(EpdmAnalysisEnum.isdeploy.s(), true);
                    SaveServiceHelper.save(new DynamicObject[]{dy});
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("发布数据服务成功。", "ViewAnalysisListPlugin_2", "epm-epml-formplugin", new Object[0]));
                // The selection is cleared before the refresh, so the reloaded list shows the new
                // deploy state with nothing selected.
                this.getBillList().clearSelection();
                this.getBillList().refresh();
                break;

            case "execlog": // 执行日志
                selectedRows = getBillList().getSelectedRows();
                // The log view needs exactly one record: both zero and several rows are rejected.
                if (selectedRows.size() != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "ViewAnalysisListPlugin_4", "epm-epml-formplugin", new Object[0]));
                    return;
                }
                if(!IntegratedModeHelper.executeComboTypeCheck(this.getView(), selectedRows)) {
                    return;
                }
                // Checks that the log form exists before opening it; otherwise the user only gets
                // a tip.
                if (! IDataModelUtils.entryExists(EpdmAnalysisLogEnum.getFormId())) {
                    this.getView().showTipNotification(ResManager.loadKDString("此功能还未发布。", "ViewAnalysisListPlugin_3", "epm-epml-formplugin", new Object[0]));
                    return;
                }

                List<QFilter> qFilters = new ArrayList<>(4);
                DynamicObject dy = EpdmAnalysisEnum.get().loadSingle(selectedRows.get(0).getPrimaryKeyValue(), true);
                // Matches log entries that point at the selected analysis by primary key, or that
                // store its number. Entries linked either way are both listed.
                QFilter filter = new QFilter(EpdmAnalysisLogEnum.analysis.s(),
                        "=", selectedRows.get(0).getPrimaryKeyValue());
                filter.or(EpdmAnalysisLogEnum.anumber.s(), "=", EpdmAnalysisEnum.number.getString(dy));
                qFilters.add(filter);

                Map<String, Object> cfg = new HashMap<>(4);
                cfg.put("showTitle", Boolean.TRUE);
                cfg.put("caption", ResManager.loadKDString("执行记录", "ViewAnalysisListPlugin_5", "epm-epml-formplugin", new Object[0]));
                // Opens the log list in a 1080px by 530px window, filtered as above, and passes
                // the operation key along with it.
                FormOpener.openBaseList(this, EpdmAnalysisLogEnum.getFormId(), cfg, new HashMap(), "1080px", "530px",
                        qFilters, opKey);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        String callBackId = event.getCallBackId();

        //删除
        if ("btndelete".equals(callBackId)
                && event.getResult() == MessageBoxResult.Yes) {

            // The selected ids are read again when the user answers, so the rows selected at that
            // moment are deleted.
            QueryDesignerControlHelper.deleteAnalysis(getSelectedIds());

            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ViewAnalysisListPlugin_8", "epm-epml-formplugin", new Object[0]));
            // The log is written before clearSelection, so getSelectedIds still returns the
            // deleted ids here.
            this.writeLog(this.getBizEntityNumber(), getBillList().getEntityId(), OperationTypeEnum.DELETE, getSelectedIds().toArray());
            this.getBillList().clearSelection();
            this.getBillList().refresh();
        }
    }

    protected void checkDelete(BeforeDoOperationEventArgs args, String opKey) {
        if ("btndelete".equals(opKey)) {

            // 删除权限
            boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                    getBizAppId(), getBillList().getEntityId(),"4715e1f1000000ac");
            if (!permission) {
                throw new KDBizException(String.format(ResManager.loadKDString("无“查询方案”的“删除”权限，请联系管理员。", "ViewAnalysisListPlugin_9", "epm-epml-formplugin", new Object[0])));
            }

            if (CollectionUtils.isEmpty(getSelectedIds())) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条纪录。", "ViewAnalysisListPlugin_6", "epm-epml-formplugin", new Object[0]));
            } else {
                this.getView().showConfirm(ResManager.loadKDString("是否删除查询方案？", "ViewAnalysisListPlugin_7", "epm-epml-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(opKey));
            }
            // Cancelled whether the user got a tip or a confirmation, so the platform's own delete
            // never runs. Records are removed only in confirmCallBack.
            args.setCancel(true);
        }
    }
}
