/*
 * Runs the voucher template list and opens every template form from it. A click on a row link
 * opens that template for editing and writes a lookup log entry. The btn_newadd operation first
 * opens a modal base form for the focused tree category. The btn_copy operation opens the focused
 * row as a copy. When the base form closes with data under the newadd_back action, closedCallBack
 * opens the full template form pre-filled with that data. All template forms go through
 * showVoucherTemplate, which sets defaults before the caller's consumer adjusts them.
 */
package kd.epm.epdm.formplugin.voucher;

import java.util.Optional;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class EPDMVoucherTemplateListPlugin extends AbstractBaseListPlugin {
    private static final String BTN_NEWADD = "btn_newadd";
    private static final String BTN_COPY = "btn_copy";
    /**
     * Action id that links the modal base form's close back to closedCallBack, so only that form's
     * returned data opens a template.
     */
    private static final String BACK_NEWADD = "newadd_back";

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancels the default hyperlink handling, so the only form that opens is the one requested
        // below.
        args.setCancel(true);
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        Object primaryKeyValue = currentRow.getPrimaryKeyValue();
        this.showVoucherTemplate((showParameter) -> {
            showParameter.setPkId(primaryKeyValue);
            // The consumer runs after showVoucherTemplate sets ADDNEW, so this EDIT status
            // replaces it and the existing record opens under its primary key.
            showParameter.setStatus(OperationStatus.EDIT); // 查看功能单据状态改为可编辑的3个状态之一即可
        });

        // The log text is filled with the clicked row's number through the %1$s placeholder.
        MultiLangEnumBridge tip = new MultiLangEnumBridge("查看成功，查看编码：%1$s。",
                "EPDMVoucherTemplateListPlugin_1", "epm-epml-formplugin", currentRow.getNumber());
        OperationLogUtil.writeLog(this.getModel().getDataEntityType().getName(),
                OperationTypeEnum.LOOKUP, tip);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String itemKey = eventArgs.getOperateKey();
        if (BTN_NEWADD.equals(itemKey)) {
            this.showVoucherTemplateBase();
        } else if (BTN_COPY.equals(itemKey)) {
            // Reads the focused row's primary key from the billlistap list control; the result is
            // null when the control is absent or no row has focus.
            Object id = Optional.ofNullable(getControl("billlistap")).map(BillList.class::cast)
                    .map(BillList::getFocusRowPkId).orElseGet(() -> null);
            if ( id == null ) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "EPDMVoucherTemplateListPlugin_2", "epm-epml-formplugin"));
                // Without a focused row the copy stops after the tip, and no form opens.
                return ;
            }
            showVoucherTemplate((showParameter) -> {
                showParameter.setCustomParam("CopyEmptyRow", false);
                showParameter.setCustomParam("isCopyRelateEntity", false);
                // The iscopy flag makes the template form open as a copy of record id, with empty
                // rows and related entities left out of the copy.
                showParameter.setCustomParam("iscopy", true);
                showParameter.setPkId(id);
            });
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();
        String actionId = event.getActionId();
        // A null returnData means the base form closed without returning data, for example when
        // the user dismisses it, so no template opens.
        if (BACK_NEWADD.equals(actionId) && returnData != null) {
            DynamicObject rt = (DynamicObject)returnData;
            showVoucherTemplate((showParameter) -> {
                showParameter.setCustomParam("number", rt.get("number"));
                showParameter.setCustomParam("name", rt.getLocaleString("name").getLocaleValue());
                // Passes only the category's primary key, matching the category id that
                // showVoucherTemplateBase gave the base form.
                showParameter.setCustomParam("category", rt.getDynamicObject("category").getPkValue());
                showParameter.setCustomParam("tmpdescription", rt.get("tmpdescription"));
            });
        }
    }

    private void showVoucherTemplate(Consumer<BillShowParameter> consumer) {
        BillShowParameter showParameter = new BillShowParameter();
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(showParameter,this.getView(),this.getBizAppId());
        showParameter.setFormId("epdm_vouchertemplate");
        // ADDNEW is the default status; the consumer may still change it, as the hyperlink path
        // does with EDIT.
        showParameter.setStatus(OperationStatus.ADDNEW);
        FormViewPluginProxy proxy = getView().getService(FormViewPluginProxy.class);
        // For each EPMDVoucherTreeBillListPlugin found among the view's plugins, sets a close
        // callback with action refresh_back that targets that plugin.
        proxy.getPlugIns().stream().filter(EPMDVoucherTreeBillListPlugin.class::isInstance)
                .forEach(p -> showParameter.setCloseCallBack(new CloseCallBack(p,"refresh_back")));
        // The consumer is applied last, so its primary key, status or custom parameters override
        // the defaults set above.
        consumer.accept(showParameter);
        this.getView().showForm(showParameter);
    }

    private void showVoucherTemplateBase() {
        TreeView tv = (TreeView)this.getView().getControl("treeviewap");
        // A focus node id of "root", or no focus at all, becomes null; any other id is parsed as a
        // Long, so "1024" becomes 1024L.
        Long focusNodeId = (Long) Optional.ofNullable(tv.getTreeState().getFocusNodeId()).filter(nodeId -> !"root".equals(nodeId))
                .map(Long::valueOf).orElseGet(() -> null);
        // A null or zero id means no concrete category is selected, so the user is asked to pick a
        // category node.
        if (focusNodeId != null && focusNodeId != 0) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("epdm_vouchertemplatebase");
            showParameter.setStatus(OperationStatus.ADDNEW);
            // Closing the base form calls back into this plugin with BACK_NEWADD, and
            // closedCallBack then opens the full template.
            showParameter.setCloseCallBack(new CloseCallBack(this, BACK_NEWADD));
            showParameter.setCustomParam("category", focusNodeId);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择具体分类节点。",
                "EPDMVoucherTemplateListPlugin_3","epm-epml-formplugin"));
        }
    }

}
