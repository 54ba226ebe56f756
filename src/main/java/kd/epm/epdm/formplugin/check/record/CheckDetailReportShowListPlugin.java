/*
 * Drives the detail-level reconciliation list, building on the summary report list it extends. On
 * creation it copies filter values from the form's custom parameters into the model. It defines
 * the columns shown and exported, and adds a toolbar dropdown that confirms selected detail rows
 * against a difference type. A dropdown item carrying a difference id starts an audit task
 * directly, while the "more" item opens a modal difference-type list whose close callback starts
 * the same task. Audit and unaudit tasks both report back under the action id "doBatchAudit",
 * which shows the result and refreshes the list. Each refresh rebuilds the dropdown so its items
 * follow the current difference types.
 */
package kd.epm.epdm.formplugin.check.record;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.control.BarItemAp;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epdm.business.check.model.column.CheckCreateColumnParam;
import kd.epm.epdm.business.check.model.column.Column;
import kd.epm.epdm.business.check.model.scene.VoucherModel;
import kd.epm.epdm.business.check.service.CheckElimService;
import kd.epm.epdm.business.check.servicehelper.CheckCreateColumnHelper;
import kd.epm.epdm.business.check.servicehelper.CheckDDLServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.enums.CheckTmplTypeEnum;
import kd.epm.epdm.common.check.enums.ReportType;
import kd.epm.epdm.common.check.model.CheckResult;
import kd.epm.epdm.formplugin.check.servicehelper.CheckRealTimeJobServiceHelper;

public class CheckDetailReportShowListPlugin extends CheckSumReportShowListPlugin {

    /**
     * Each dropdown item key is this prefix followed by a difference type id, for example
     * "btn_diff_123", so itemClick recovers the id by stripping the prefix; the button itself also
     * uses the bare prefix as key and id.
     */
    public static final String SIGN_BTN_DIFF = "btn_diff_";
    /**
     * This key also starts with SIGN_BTN_DIFF, so any prefix test must come after an exact test
     * for it.
     */
    public static final String SIGN_BTN_DIFF_MORE = "btn_diff_more";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Long scenarioId = IDUtils.toLong2(this.getFormCustomParam("scenarioId"));
        // Without a scenario parameter none of the other parameters are applied and no refresh
        // happens here.
        if(!IDUtils.isNotNull(scenarioId)){
            return;
        }
        Long periodId = IDUtils.toLong2(this.getFormCustomParam("periodId"));
        Long entityId = IDUtils.toLong2(this.getFormCustomParam("entityActiveId"));
        // Each id is applied only when nonzero.
        if(entityId != 0l) {
            this.setSelectNode(IDUtils.toString(entityId));
        }
        if(scenarioId != 0l) {
            this.getModel().setValue("checkscenario",scenarioId);
        }
        // The left tree is rebuilt only when a period is passed, after the scenario and period are
        // already in the model.
        if(periodId != 0l) {
            this.getModel().setValue("period", periodId);
            this.initLeftTree(false,this.getShowTypeEnum());
        }
        String checkTmplString = (String) this.getFormCustomParam("checkTmpls");
        if(checkTmplString != null) {
            // The template ids arrive as a serialized Set of Long and are written to the
            // multi-select field as an array.
            Set<Long> checkTmpls = (Set<Long>) ObjectSerialUtil.deSerializedBytes(checkTmplString);
            this.getModel().setValue("checktmpls", checkTmpls.toArray());
        }
        if(this.getFormCustomParam("checkType") != null){
            this.getModel().setValue("checktype", this.getFormCustomParam("checkType"));
        }
        // A single refresh runs after all filter values are set.
        this.refreshBillList(false);
    }

    @Override
    public CheckCreateColumnParam initCreateColumnParam() {
        // Columns are added in groups: fixed main columns, entry columns from
        // detailReportEntryKeys, scenario voucher fields, then source period and modifier columns;
        // the final sort moves the configured first and last columns to the ends whatever the add
        // order.
        CheckCreateColumnParam checkCreateColumnParam = new CheckCreateColumnParam();

        checkCreateColumnParam.addColumn(
                Column.newMainColumn("billno", new LocaleString(ResManager.loadKDString("编码", "CheckDetailReportShowListPlugin_1", "epm-epml-formplugin", new Object[0]))).setHyperlink(true)
        );
        checkCreateColumnParam.addColumn(
                Column.newMainColumn("checkstatus", new LocaleString(ResManager.loadKDString("对账状态", "CheckDetailReportShowListPlugin_2", "epm-epml-formplugin", new Object[0])))
        );
        checkCreateColumnParam.addColumn(
                Column.newMainColumn("confirmtype", new LocaleString(ResManager.loadKDString("确认方式", "CheckDetailReportShowListPlugin_3", "epm-epml-formplugin", new Object[0])))
        );

        checkCreateColumnParam.addColumn(
                Column.newMainBaseDataColumn("checktmpl", new LocaleString(ResManager.loadKDString("对账方案", "CheckDetailReportShowListPlugin_4", "epm-epml-formplugin", new Object[0])))
        );
        checkCreateColumnParam.addColumn(
                Column.newDecimalColumn("diffamount", ((MultiLangEnumBridge) CheckCreateColumnHelper.presetColumns.get("diffamount")).getLocaleString(), 20)
        );
        // 分录差异类型字段
        CheckCreateColumnHelper.detailReportEntryKeys.forEach((k,v)->{
            // The "diff" entry is the only one shown as a base-data column pointing at
            // epml_checkdifftype; every other key becomes a plain entry column.
            if("diff".equals(k)){
                checkCreateColumnParam.addColumn(Column.newEntryBaseDataColumn(k, new LocaleString(v.loadKDString()), "epml_checkdifftype"));
            }else {
                checkCreateColumnParam.addColumn(Column.newEntryColumn(k, new LocaleString(v.loadKDString())));
            }
        });

        // Voucher columns depend on the chosen scenario, whose id is held in p1; with no scenario
        // only the fixed columns are built.
        if(this.getScenario() != null) {
            // 表头
            VoucherModel voucher = CheckSceneServiceHelper.loadSceneInfo((Long) this.getScenario().p1).getVoucherModel();
            voucher.getHeadFieldMap().forEach((k,v)-> {
                if(DbFieldDateTypeEnum.DATETIME.getNumber().equals(v.getDataType()) || "fentity".equals(k) || "fnumber".equals(k) ){
                    // 只添加日期字段及 fentity、fnumber
                    checkCreateColumnParam.addColumn(
                            Column.newEntryColumn(k, v.getContent())
                    );
                }
            });
            // 分录字段
            boolean isCashFlowCheck = this.getCheckTmplType() == CheckTmplTypeEnum.cash;
            // Summary, debit and credit become decimal detail columns of width 20; a cash-flow
            // template therefore shows one amount column, other templates show debit and credit,
            // and every remaining line field is a plain entry column.
            voucher.getLineFieldMap().forEach((k,v)-> {
                if(BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField().equals(v.getField())){
                    // 摘要只有现金流量
                    if(isCashFlowCheck) {
                        checkCreateColumnParam.addColumn(Column.newDecimalColumn(k, v.getContent(), 20).setDetail(true));
                    }
                }else if(BaseDataFieldEnum.VOUCHER_FIELD_FDEBITLOCAL.getField().equals(v.getField())){
                    // 借方无现金流量
                    if(!isCashFlowCheck) {
                        checkCreateColumnParam.addColumn(Column.newDecimalColumn(k, v.getContent(), 20).setDetail(true));
                    }
                }else if(BaseDataFieldEnum.VOUCHER_FIELD_FCREDITLOCAL.getField().equals(v.getField())){
                    // 贷方无现金流量
                    if(!isCashFlowCheck) {
                        checkCreateColumnParam.addColumn(Column.newDecimalColumn(k, v.getContent(), 20).setDetail(true));
                    }
                }else {
                    checkCreateColumnParam.addColumn(Column.newEntryColumn(k, v.getContent()));
                }
            });
        }
        // 来源期间
        checkCreateColumnParam.addColumn(Column.newEntryColumn(BaseDataFieldEnum.SYSTEM_FIELD_FSRCPERIOD.getField(), new LocaleString(BaseDataFieldEnum.SYSTEM_FIELD_FSRCPERIOD.getContent().loadKDString())));
        checkCreateColumnParam.addColumn(Column.newEntryBaseDataColumn("checkmodifier",
                ((MultiLangEnumBridge) CheckCreateColumnHelper.presetColumns.get("checkmodifier.name")).getLocaleString(), "bos_user"
        ));
        checkCreateColumnParam.addColumn(Column.newDateTimeColumn(
                        "checkmodifytime",
                        ((MultiLangEnumBridge) CheckCreateColumnHelper.presetColumns.get("checkmodifytime")).getLocaleString(),
                        "yyyy-MM-dd HH:mm:ss")
        );

        // Sorting runs last so that columns added by the scenario are also placed by the first and
        // last lists.
        checkCreateColumnParam.sort(CheckCreateColumnHelper.DETAIL_FIRST_COLUMNS, CheckCreateColumnHelper.DETAIL_LAST_COLUMNS);

        return checkCreateColumnParam;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Tested before the prefix branch, otherwise "btn_diff_more" would be parsed as a
        // difference id. Every confirm and unconfirm action is gated by the btn_unaudit
        // permission.
        if(SIGN_BTN_DIFF_MORE.equals(evt.getItemKey())) {
            // 其它
            this.checkOperationPerm("btn_unaudit");
            this.doBatchAudit();
        } else if ("btn_unaudit".equals(evt.getItemKey())) {
            // 复用 取消确认
            if(!this.checkSelectParam(true)){
                return ;
            }
            if(this.getSelectedRows().length == 0){
                throw new KDBizException(ResManager.loadKDString("请至少选择一行进行操作。", "CheckDetailReportShowListPlugin_10", "epm-epml-formplugin", new Object[0]));
            }
            // The unaudit task uses the same callback id as the audit tasks, so closedCallBack
            // handles both results identically.
            CheckRealTimeJobServiceHelper.createBatchUnAuditDetailTask(this, (Long)this.getScenario().p1, (Long)this.getPeriod().p1, this.getSelectedDetailIds(), "doBatchAudit");
        } else if(evt.getItemKey().startsWith(SIGN_BTN_DIFF)) {
            this.checkOperationPerm("btn_unaudit");
            if(!this.checkSelectParam(true)){
                return ;
            }
            if(this.getSelectedRows().length == 0){
                throw new KDBizException(ResManager.loadKDString("请至少选择一行进行操作。", "CheckDetailReportShowListPlugin_10", "epm-epml-formplugin", new Object[0]));
            }
            // For "btn_diff_123" the replace leaves "123", giving diffId 123.
            long diffId = IDUtils.toLong2(evt.getItemKey().replace(SIGN_BTN_DIFF, ""));
            // The difference type may have been removed since the dropdown was built; in that case
            // no task starts and the dropdown is rebuilt from current data.
            if (CheckElimService.queryDiffById(diffId) != null) {
                CheckRealTimeJobServiceHelper.createBatchAuditDetailTask(this, (Long)this.getScenario().p1, (Long)this.getPeriod().p1, diffId, this.getSelectedDetailIds(), "doBatchAudit");
            } else {
                this.initDiffButton();
                this.getView().showTipNotification(ResManager.loadKDString("请选择有效的差异类型，或检查差异类型是否被删除。", "CheckDetailReportShowListPlugin_11", "epm-epml-formplugin", new Object[0]));
            }
        } else {
            // All other toolbar items keep the summary list's behavior.
            super.itemClick(evt);
        }
    }

    /**
     * Opens a required, single-select modal list of difference types sized 960x580; the choice
     * comes back through closedCallBack under "doBatchAudit_F7".
     */
    private void doBatchAudit() {
        if(!this.checkSelectParam(true)){
            return ;
        }
        // An empty selection throws before the dialog opens, so the callback can rely on selected
        // detail ids.
        if(this.getSelectedRows().length == 0){
            throw new KDBizException(ResManager.loadKDString("请至少选择一行进行操作。", "CheckDetailReportShowListPlugin_10", "epm-epml-formplugin", new Object[0]));
        }
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setBillFormId("epml_checkdifftype");
        formShowParameter.setFormId("bos_listf7");
        formShowParameter.setMultiSelect(false);
        formShowParameter.setMustInput(true);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        formShowParameter.setShowApproved(true);
        formShowParameter.setShowUsed(true);
        formShowParameter.setLookUp(true);
        formShowParameter.setShowFilter(false);
        formShowParameter.setShowQuickFilter(false);
        formShowParameter.setShowTitle(true);
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "doBatchAudit_F7"));
        formShowParameter.setCaption(ResManager.loadKDString("差异类型", "CheckDetailReportShowListPlugin_12", "epm-epml-formplugin", new Object[0]));
        this.getView().showForm(formShowParameter);
    }

    @Override
    protected void doRefresh(boolean isShowMsg) {
        super.doRefresh(isShowMsg);
        this.initDiffButton();
    }

    /**
     * Rebuilds the confirm dropdown at toolbar position 4 with at most 11 difference items, in the
     * map's iteration order, followed by the "more" item.
     */
    public void initDiffButton() {
        Toolbar toolbarap = this.getControl("toolbarap");
        BarItemAp barItemAp = new BarItemAp();
        barItemAp.setKey(SIGN_BTN_DIFF);
        barItemAp.setId(SIGN_BTN_DIFF);
        barItemAp.setName(new LocaleString(ResManager.loadKDString("差异确认", "CheckDetailReportShowListPlugin_13", "epm-epml-formplugin", new Object[0])));
        barItemAp.setOperationStyle(2);
        List<DropdownItem> dropdownItems = barItemAp.getDropdownItems();
        CheckElimService.queryAllDiffByIds().forEach((pkId, diff) -> {
            // The size is checked before adding, so a twelfth difference type and later ones are
            // reached only through the "more" dialog.
            if(dropdownItems.size() < 11) {
                DropdownItem dropdownItem = new DropdownItem();
                dropdownItem.setKey(SIGN_BTN_DIFF + pkId);
                dropdownItem.setId(SIGN_BTN_DIFF + pkId);
                dropdownItem.setTitle(new LocaleString(diff.getString("name")));
                dropdownItems.add(dropdownItem);
            }
        });
        DropdownItem dropdownItem = new DropdownItem();
        dropdownItem.setKey(SIGN_BTN_DIFF_MORE);
        dropdownItem.setId(SIGN_BTN_DIFF_MORE);
        dropdownItem.setTitle(new LocaleString(ResManager.loadKDString("其他差异类型", "CheckDetailReportShowListPlugin_14", "epm-epml-formplugin", new Object[0])));
        dropdownItems.add(dropdownItem);

        // Removing the existing button first keeps repeated refreshes from inserting duplicate
        // buttons.
        toolbarap.deleteControls(new String[]{barItemAp.getKey()});
        toolbarap.insertControls(4, Collections.singletonList(barItemAp.createControl()));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Return data is null when the dialog closes without a choice, and then no task is
        // started.
        if("doBatchAudit_F7".equals(e.getActionId())) {
            Object returnData = e.getReturnData();
            if (returnData != null) {
                // The list is single-select, so only the first row's primary key is used as the
                // difference id.
                Long diffId = IDUtils.toLong2(((ListSelectedRowCollection) e.getReturnData()).get(0).getPrimaryKeyValue());
                CheckRealTimeJobServiceHelper.createBatchAuditDetailTask(this, (Long) this.getScenario().p1, (Long) this.getPeriod().p1, diffId, this.getSelectedDetailIds(), "doBatchAudit");
            }
        } else if("doBatchAudit".equals(e.getActionId())) {
            // Task completion for audit and unaudit both arrive here.
            this.doBatchAuditClosedBack(e);
        }
    }

    private void doBatchAuditClosedBack(ClosedCallBackEvent e) {
        // A null task result ends handling with no message and no refresh.
        JSONObject data =  CheckRealTimeJobServiceHelper.getTaskInfoData((Map<String, String>) e.getReturnData());
        if(data == null){
            return ;
        }
        // The task stores its outcome as a serialized CheckResult under "checkResult".
        CheckResult result = (CheckResult) ObjectSerialUtil.deSerializedBytes(data.getString("checkResult"));
        if(result.isSuccess()){
            this.getView().showSuccessNotification(ResManager.loadKDString("处理成功。", "CheckDetailReportShowListPlugin_15", "epm-epml-formplugin", new Object[0]));
        } else {
            this.getView().showMessage(result.getMessageText());
        }
        // The list refreshes whether the task succeeded or failed.
        this.refreshBillList(false);
    }

    @Override
    protected List<String> getExportFields() {
        // Main fields come first, then detail columns mapped to their entry form names and ordered
        // with the same first and last lists used for display.
        List<String> fields = new ArrayList<>(Arrays.asList("billno", "checktmpl", "checkstatus", "confirmtype", "diffamount"));
        // 这里获取包括了自定义列
        List<String> entryFields = this.getCreateColumnParam().getDetailColumnList().stream().map(col->
                CheckDDLServiceHelper.convertEntryFormName(col.getFieldKey())
        ).collect(Collectors.toList());
        // 排序
        CheckCreateColumnHelper.dealFieldsOrder(entryFields, CheckCreateColumnHelper.DETAIL_FIRST_COLUMNS, CheckCreateColumnHelper.DETAIL_LAST_COLUMNS);
        fields.addAll(entryFields);
        return fields;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.checkDetailReport;
    }

    @Override
    public String getBillOrderBy() {
        // Newest bill numbers first, then template, then the detail sequence within each bill.
        return "billno desc,checktmpl,detail.d_dseq";
    }
}
