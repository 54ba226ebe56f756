/*
 * Backs the reconciliation summary list: it defines the report columns, filters summary records
 * down to the selected organizations, templates, period and scene, and handles toolbar buttons and
 * hyperlinks. Each toolbar action starts with checkSelectParam from the base plugin, and most read
 * the same selection state through getScenario, getPeriod, getSelectedNode and getCheckTmpls.
 * Actions that open child pages or start background work register a callback id. closedCallBack
 * picks up the results by that id: it records check outcomes and launches voucher collection ETL
 * runs once the collection dialog returns its parameters.
 */
package kd.epm.epdm.formplugin.check.record;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.check.model.column.CheckCreateColumnParam;
import kd.epm.epdm.business.check.model.column.Column;
import kd.epm.epdm.business.check.model.column.GroupColumn;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelMultParam;
import kd.epm.epdm.business.check.model.orgstruct.OrgOrientGraphTaskNode;
import kd.epm.epdm.business.check.model.orgstruct.VoucherCollectOrgOrientGraphTaskNode;
import kd.epm.epdm.business.check.model.record.CheckParam;
import kd.epm.epdm.business.check.model.record.CheckTmpl;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.business.check.servicehelper.CheckCommonServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckCreateColumnHelper;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckDiffProcessHelper;
import kd.epm.epdm.business.check.servicehelper.CheckMsServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckRecordHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckTmplHelper;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.enums.CheckStatusEnum;
import kd.epm.epdm.common.check.enums.ReportType;
import kd.epm.epdm.common.check.model.CheckResult;
import kd.epm.epdm.formplugin.check.AbstractCheckReportFormPlugin;
import kd.epm.epdm.formplugin.check.servicehelper.CheckRealTimeJobServiceHelper;

/**
 * @Description 对账汇总列表插件
 */

public class CheckSumReportShowListPlugin extends AbstractCheckReportFormPlugin {

    @Override
    public CheckCreateColumnParam initCreateColumnParam() {
        CheckCreateColumnParam checkCreateColumnParam = new CheckCreateColumnParam();
        checkCreateColumnParam.addColumn(
                Column.newMainColumn("billno", new LocaleString(ResManager.loadKDString("编码", "CheckSumReportShowListPlugin_1", "epm-epml-formplugin", new Object[0])))
                        .setHyperlink(true));
        checkCreateColumnParam.addColumn(
                Column.newMainBaseDataColumn("checktmpl", new LocaleString(ResManager.loadKDString("对账方案", "CheckSumReportShowListPlugin_2", "epm-epml-formplugin", new Object[0]))));
        checkCreateColumnParam.addColumn(
                Column.newMainColumn("checkstatus", new LocaleString(ResManager.loadKDString("对账状态", "CheckSumReportShowListPlugin_3", "epm-epml-formplugin", new Object[0]))));
        checkCreateColumnParam.addColumn(
                Column.newMainColumn("confirmtype", new LocaleString(ResManager.loadKDString("确认方式", "CheckSumReportShowListPlugin_4", "epm-epml-formplugin", new Object[0]))));

        // The three decimal columns below attach to this group through setGroupKey with the same
        // "mygroup" string, so the group key and the child keys must be renamed together.
        checkCreateColumnParam.addColumn(
                GroupColumn.newGroupColumn("mygroup", new LocaleString(ResManager.loadKDString("我方组织", "CheckSumReportShowListPlugin_5", "epm-epml-formplugin", new Object[0]))));
        checkCreateColumnParam.addColumn(
                Column.newDecimalColumn("myconfamount", new LocaleString(ResManager.loadKDString("已确认金额", "CheckSumReportShowListPlugin_6", "epm-epml-formplugin", new Object[0])), 20)
                        .setGroupKey("mygroup"));
        checkCreateColumnParam.addColumn(
                Column.newDecimalColumn("myunconfamount", new LocaleString(ResManager.loadKDString("未确认金额", "CheckSumReportShowListPlugin_7", "epm-epml-formplugin", new Object[0])), 20)
                        .setGroupKey("mygroup"));
        checkCreateColumnParam.addColumn(
                Column.newDecimalColumn("myamount", new LocaleString(ResManager.loadKDString("合计金额", "CheckSumReportShowListPlugin_8", "epm-epml-formplugin", new Object[0])), 20)
                        .setGroupKey("mygroup"));

        // Reuses the same label resource ids as the "mygroup" block, so both groups show identical
        // sub-headers under different parents.
        checkCreateColumnParam.addColumn(
                GroupColumn.newGroupColumn("opgroup", new LocaleString(ResManager.loadKDString("对方组织", "CheckSumReportShowListPlugin_9", "epm-epml-formplugin", new Object[0]))));
        checkCreateColumnParam.addColumn(
                Column.newDecimalColumn("opconfamount", new LocaleString(ResManager.loadKDString("已确认金额", "CheckSumReportShowListPlugin_6", "epm-epml-formplugin", new Object[0])), 20)
                        .setGroupKey("opgroup"));
        checkCreateColumnParam.addColumn(
                Column.newDecimalColumn("opunconfamount", new LocaleString(ResManager.loadKDString("未确认金额", "CheckSumReportShowListPlugin_7", "epm-epml-formplugin", new Object[0])), 20)
                        .setGroupKey("opgroup"));
        checkCreateColumnParam.addColumn(
                Column.newDecimalColumn("opamount", new LocaleString(ResManager.loadKDString("合计金额", "CheckSumReportShowListPlugin_8", "epm-epml-formplugin", new Object[0])), 20)
                        .setGroupKey("opgroup"));
        checkCreateColumnParam.addColumn(
                Column.newDecimalColumn("diffamount", CheckCreateColumnHelper.presetColumns.get("diffamount").getLocaleString(), 20));
        // Without a scenario no dimension columns are added, and the list falls back to the fixed
        // columns plus the modifier columns.
        if (getScenario() != null) {
            // fcurrency is always a candidate; entity, counterparty and template check dimensions
            // are only added when getCheckTmpls(true) returns at least one entry.
            List<String> fields = new ArrayList<>(Collections.singletonList("fcurrency"));
            List<Pair<Long, String>> checkTmpls = this.getCheckTmpls(true);
            if (!checkTmpls.isEmpty()) {
                fields.add(BaseDataFieldEnum.VOUCHER_FIELD_FENTITY.getField());
                fields.add(BaseDataFieldEnum.VOUCHER_FIELD_FLCP.getField());
                fields.addAll(this.getCheckTmplCheckDims(checkTmpls.stream().map(e -> e.p1).collect(Collectors.toSet())));
            }
            // 对账数据表的对账维度
            CheckSceneServiceHelper.loadSceneInfo(getScenario().p1).getBalanceModel().getDimFieldMap().forEach((k, v) -> {
                if (fields.contains(k)) {
                    checkCreateColumnParam.addColumn(Column.newMainColumn(v.getField(), v.getContent()));
                }
            });
        }
        checkCreateColumnParam.addColumn(Column.newMainColumn("checkmodifier", CheckCreateColumnHelper.presetColumns.get("checkmodifier.name").getLocaleString()));
        checkCreateColumnParam.addColumn(Column.newDateTimeColumn("checkmodifytime", CheckCreateColumnHelper.presetColumns.get("checkmodifytime").getLocaleString(), "yyyy-MM-dd HH:mm:ss"));
        // 对账列表的列排序
        checkCreateColumnParam.sort(CheckCreateColumnHelper.SUMREPORT_FIRST_COLUMNS, CheckCreateColumnHelper.SUMREPORT_LAST_COLUMNS);
        return checkCreateColumnParam;
    }

    @Override
    protected QFilter getBillFilter() {
        // The filter is only built when the selection check passes and templates are available;
        // any other case falls through to the empty-result filter at the end.
        if (this.checkSelectParam(false)) {
            List<Pair<Long, String>> orgList = this.getOrgList(this.getSelectedNode(), this.getRangeEnum());
            Set<String> orgNums = orgList.stream().map(o -> o.p2).collect(Collectors.toSet());
            List<Pair<Long, String>> checkTmpls = this.getCheckTmpls(true);
            if (!checkTmpls.isEmpty()) {
                // A record qualifies when its entity field or its counterparty field is among
                // orgNums. For example, with orgs A and B selected, a record with entity C and
                // counterparty A is still listed.
                QFilter qFilter = new QFilter(BaseDataFieldEnum.VOUCHER_FIELD_FENTITY.getField(), "in", orgNums);
                qFilter.or(BaseDataFieldEnum.VOUCHER_FIELD_FLCP.getField(), "in", orgNums);
                // The template, period and scene conditions narrow the org match, so records from
                // another period or scene never appear even when they involve the selected orgs.
                qFilter.and("checktmpl", "in", checkTmpls.stream().map(p -> p.p1).collect(Collectors.toSet()));
                qFilter.and(BaseDataFieldEnum.VOUCHER_FIELD_FPERIOD.getField(), "=", this.getPeriod().p2);
                qFilter.and(BaseDataFieldEnum.SYSTEM_FIELD_FSCENE.getField(), "=", this.getCheckScenario(false).getPkId());
                return qFilter;
            }
        }
        // A 1 = 0 condition makes the list show no rows when parameters are incomplete, rather
        // than returning every summary record.
        return new QFilter("1", "=", 0);
    }

    @Override
    public ReportType getReportType() {
        return ReportType.checkSumReport;
    }

    @Override
    public String getBillOrderBy() {
        // Sorts by bill number descending, with the template as the tiebreaker.
        return "billno desc,checktmpl";
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The base plugin handles the click first; the keys below only add summary-list actions.
        super.itemClick(evt);
        if ("btn_check".equals(evt.getItemKey())) {
            this.doCheck();
        } else if ("btn_detailreport".equals(evt.getItemKey())) {
            this.openDetailReport();
        } else if ("btn_collect".equals(evt.getItemKey())) {
            this.showVoucherCollectionPage();
        } else if ("btn_status".equals(evt.getItemKey())) {
            this.openETLTaskStatusForm();
        } else if ("btn_unaudit".equals(evt.getItemKey())) {
            doBatchUnAudit();
        }
    }

    private void openETLTaskStatusForm() {
        // Opens the ETL running-status list in a new tab, scoped to the current scene's voucher
        // model.
        if (!this.checkSelectParam(true)) {
            return;
        }
        SceneRouteBean sceneRoute = CheckSceneServiceHelper.loadSceneRoute(getScenario().p1);
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("epdm_etl_running_status");
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(param, this.getView(), this.getView().getFormShowParameter().getAppId());
        param.setFormId("bos_list");

        // Matches tasks whose target data model is the voucher route's ISC data model id, and
        // excludes tasks whose target type is "entries".
        QFilter qf = new QFilter("task.datamodetar", "=", sceneRoute.getVoucherModelRouteBean().getIscDataModelId());
        qf.and("task.tartype", "!=", "entries");
        param.getListFilterParameter().getQFilters().add(qf);
        this.getView().showForm(param);
    }

    private void doBatchUnAudit() {
        // checkStatus shows its own tip when it fails, so this method just returns.
        if (!this.checkSelectParam(true) || !this.checkStatus()) {
            return;
        }
        List<Long> selectedIds = getSelectedIds();
        if (selectedIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择要处理的数据", "CheckSumReportShowListPlugin_10", "epm-epml-formplugin", new Object[0]));
            return;
        }
        // Reloads the selected ids from storage instead of trusting the list rows, so records
        // deleted since the last refresh drop out here.
        DynamicObjectCollection dyns = CheckDBServiceHelper.load(
                CheckRecordHelper.getCheckBizModelQueryParam(getScenario().p1, CheckMainModelTypeEnum.CHECKSUM,
                        Sets.newHashSet("id", "checktmpl", "checktmpl", "checkstatus"), new QFilter("id", "in", selectedIds).toArray()));
        if (dyns.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("所选数据已被删除，请刷新后重试。", "CheckSumReportShowListPlugin_11", "epm-epml-formplugin", new Object[0]));
            return;
        }
        Set<Long> sumIds = new HashSet<>(16);
        Set<String> disableChecktmpls = new HashSet<>(16);
        // Sorts each record into one of three cases: a disabled template means its number is
        // collected and the record is skipped; an enabled template with a non-unConfirm status
        // means the record is queued for reversal; records already in unConfirm are ignored. For
        // example, three rows with one disabled template, one unConfirm and one confirmed give one
        // id to reverse and one template number in the message.
        for (DynamicObject dyn : dyns) {
            CheckTmpl checkTmpl = CheckTmplHelper.getCheckTmpl(dyn.getLong("checktmpl.id"));
            if (!checkTmpl.isStatus()) {
                disableChecktmpls.add(dyn.getString("checktmpl.number"));
            } else if (!CheckStatusEnum.unConfirm.getCode().equals(dyn.getString("checkstatus"))) {
                sumIds.add(dyn.getLong("id"));
            }
        }
        // Reached when every selected record was skipped, including the case where all of them
        // have disabled templates; the disabled template numbers are not reported in that case.
        if (sumIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("所选数据中无可以反确认的数据。", "CheckSumReportShowListPlugin_12", "epm-epml-formplugin", new Object[0]));
            return;
        }
        // Reverses the queued records, writes the operation log, notifies the user, and then
        // refreshes the list so the new statuses show.
        CheckDiffProcessHelper.doUnAuditBatch(sumIds, this.getCheckScenario(true));
        OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), this.getView().getEntityId(), new OperationTypeInfo("epml_check", new MultiLangEnumBridge("反确认", "CheckSumReportShowListPlugin_13", "epm-epml-formplugin")),
                new MultiLangEnumBridge("反确认成功。", "CheckSumReportShowListPlugin_14", "epm-epml-formplugin"));
        if (disableChecktmpls.isEmpty()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("反确认成功。", "CheckSumReportShowListPlugin_14", "epm-epml-formplugin", new Object[0]));
        } else {
            // The success message still names the skipped templates, so the user knows some of the
            // selection was not reversed.
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("反确认完成，对账方案 %s 状态未开启，对应的对账记录已跳过操作。", "CheckSumReportShowListPlugin_15", "epm-epml-formplugin",
                            String.join(",", disableChecktmpls)));
        }
        this.refreshBillList(false);
    }

    private void doCheck() {
        // Runs a check for the current selection as a background task; the result comes back
        // through closedCallBack under "check_task_closeback".
        if (!this.checkSelectParam(true) || !this.checkStatus()) {
            return;
        }
        CheckParam checkParam = new CheckParam();
        checkParam.setCheckScenario(getScenario());
        checkParam.setPeriod(getPeriod());
        checkParam.setCheckTmplList(this.getCheckTmpls(false));
        // Our side covers every detail org under the selected node, while the counterparty side
        // covers every detail org under the root, so counterparties are not limited to the
        // selection.
        checkParam.setMyOrgList(this.getOrgList(this.getSelectedNode(), RangeEnum.ALL_DETAIL));
        checkParam.setOpOrgList(this.getOrgList(this.getRootNode(), RangeEnum.ALL_DETAIL));
        // The tip is computed here so that the task can report which selected templates were
        // skipped.
        checkParam.setTip(this.getTmplStatusDisableTip());
        CheckRealTimeJobServiceHelper.createCheckTask(this, checkParam, "check_task_closeback");
    }

    private void openDetailReport() {
        // Opens the detail report for the same scene, period, node and template selection.
        if (this.checkSelectParam(true)) {
            SceneInfo checkScenario = this.getCheckScenario(true);
            if (checkScenario != null) {
                ReportShowParameter formShowParameter = new ReportShowParameter();
                // The page id joins this page's id with the scene key, so the detail page id is
                // fixed per scene for this list page.
                formShowParameter.setPageId(this.getView().getPageId() + checkScenario.getPkId());
                formShowParameter.setCustomParam("entityActiveId", this.getSelectNodeId());
                formShowParameter.setCustomParam("scenarioId", this.getScenario().p1);
                formShowParameter.setCustomParam("periodId", this.getPeriod().p1);
                MulBasedataDynamicObjectCollection dyns = (MulBasedataDynamicObjectCollection) this.getModel().getValue("checktmpls");
                if (dyns != null && !dyns.isEmpty()) {
                    // Template ids are passed byte-serialized, and only when the template field
                    // has a value; the receiving form must deserialize them with the same utility.
                    formShowParameter.setCustomParam("checkTmpls", ObjectSerialUtil.toByteSerialized(dyns.stream().map(e -> e.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet())));
                }
                formShowParameter.setCustomParam("checkType", this.getModel().getValue("checktype"));
                formShowParameter.setFormId("epml_checkdetaillist_new");
                OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), this.getView().getFormShowParameter().getAppId());
                formShowParameter.setCaption(ResManager.loadKDString("对账明细报告", "CheckSumReportShowListPlugin_16", "epm-epml-formplugin", new Object[0]));
                this.getView().showForm(formShowParameter);
            }
        }
    }

    private void showVoucherCollectionPage() {
        // Opens the modal voucher collection dialog, prefilled with the period and the selected
        // org numbers; its return data is handled by voucherCollectionPageBack through the
        // "btn_collect" callback.
        if (!this.checkSelectParam(true)) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("epml_checkcollection");
        showParameter.setCaption(ResManager.loadKDString("凭证采集", "CheckSumReportShowListPlugin_17", "epm-epml-formplugin", new Object[0]));
        showParameter.setStatus(OperationStatus.ADDNEW);
        // The target type is the scene voucher route's data model id, wrapped as a single-element
        // list.
        showParameter.setCustomParam("tartype", Collections.singletonList(CheckSceneServiceHelper.loadSceneRoute(getScenario().p1).getVoucherModelRouteBean().getDataModelId()));
        // The org numbers come from the current range and are joined with commas into the "entity"
        // value that the dialog requires.
        showParameter.setCustomParam("mustInputParam_Val", MapInitHelper.ofMap("period", this.getPeriod().p2, "entity", this.getOrgList(this.getSelectedNode(), this.getRangeEnum()).stream().map(o -> o.p2).collect(Collectors.joining(","))));
        showParameter.setCloseCallBack(new CloseCallBack(this, "btn_collect"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Only billno cells react; other hyperlink fields are left to the base plugin.
        super.hyperLinkClick(hyperLinkClickEvent);
        String fieldName = hyperLinkClickEvent.getFieldName();
        if ("billno".equals(fieldName)) {
            // Resolves the clicked row to its record id through the focused row of the report
            // list.
            int row = ((ReportList) hyperLinkClickEvent.getSource()).getEntryState().getFocusRow();
            Object pkId = getReportList().getReportModel().getRowData(row).getLong("id");
            // Re-queries the record to detect deletion since the last refresh and to get its
            // template id, which the workbench needs.
            Row checkRecord = CheckDBServiceHelper.queryOne(
                    CheckRecordHelper.getCheckBizModelQueryParam(getScenario().p1, CheckMainModelTypeEnum.CHECKSUM, Sets.newHashSet("id", "checktmpl"),
                            new QFilter("id", "=", pkId).toArray()));
            if (checkRecord == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前选中数据已被删除,请刷新。", "CheckSumReportShowListPlugin_18", "epm-epml-formplugin", new Object[0]));
                return;
            }
            FormShowParameter param = new FormShowParameter();
            param.setFormId("epml_checkdiffprocess");
            // Adding the record id to the page id gives each record its own workbench tab page.
            param.setPageId(this.getView().getPageId() + pkId);
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(param, this.getView(), this.getView().getFormShowParameter().getAppId());
            param.setCustomParam("checkId", pkId);
            param.setCustomParam("scenarioId", getScenario().p1);
            param.setCustomParam("periodId", getPeriod().p1);
            param.setCustomParam("checkTmplId", checkRecord.getLong("checktmpl"));
            param.setCaption(ResManager.loadKDString("对账工作台", "CheckSumReportShowListPlugin_19", "epm-epml-formplugin", new Object[0]));
            param.setCloseCallBack(new CloseCallBack(this, "diffpage_close"));
            this.getView().showForm(param);
        }
    }

    protected boolean checkStatus() {
        // Blocks the operation when the scene is disabled; a null scene passes this first check.
        SceneInfo checkScenario = getCheckScenario(true);
        if (checkScenario != null && !checkScenario.isEnable()) {
            this.getView().showTipNotification(ResManager.loadKDString("对账情景状态未启用，操作失败。", "CheckSumReportShowListPlugin_20", "epm-epml-formplugin", new Object[0]));
            return false;
        }
        // Also blocks when getCheckTmpls(false) returns nothing. Both failures show a tip and
        // return false, so callers only need to return.
        List<Pair<Long, String>> checkTmpls = this.getCheckTmpls(false);
        if (checkTmpls.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("对账方案未启用，操作失败。", "CheckSumReportShowListPlugin_21", "epm-epml-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    protected String getTmplStatusDisableTip() {
        // Returns null unless the number of templates from getCheckTmpls(false) differs from the
        // number chosen in the checktmpls field. In that case it lists the numbers of chosen
        // templates whose status is false; for example, three chosen and two returned lists the
        // one disabled template.
        List<Pair<Long, String>> checkTmpls = this.getCheckTmpls(false);
        String tip = null;
        MulBasedataDynamicObjectCollection dyns = (MulBasedataDynamicObjectCollection) this.getModel().getValue("checktmpls");
        if (dyns != null && !dyns.isEmpty() && checkTmpls.size() != dyns.size()) {
            String tmplStr =
                    dyns.stream().filter(e -> !e.getDynamicObject("fbasedataid").getBoolean("status")).map(e -> e.getDynamicObject("fbasedataid").getString("number"))
                            .collect(Collectors.joining(","));
            tip = ResManager.loadKDString("对账方案%s状态未启用，已跳过执行。", "CheckSumReportShowListPlugin_22", "epm-epml-formplugin", tmplStr);
        }
        return tip;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Handles the check task result, and any null link in the returned map, taskinfo JSON or
        // its data node ends processing without a refresh.
        if ("check_task_closeback".equals(e.getActionId())) {
            Map<String, String> customParams = (Map<String, String>) e.getReturnData();
            if (customParams == null) {
                return;
            }
            // The taskinfo string is parsed with ordered fields, and its "data.checkResult" entry
            // carries a byte-serialized CheckResult.
            JSONObject taskInfo = JSONObject.parseObject(customParams.get("taskinfo"), Feature.OrderedField);
            if (taskInfo == null) {
                return;
            }
            JSONObject data = taskInfo.getJSONObject("data");
            if (data == null) {
                return;
            }
            CheckResult result = (CheckResult) ObjectSerialUtil.deSerializedBytes(data.getString("checkResult"));
            // On success, writes an operation log with the current operation parameters and shows
            // a success tip; on failure, shows the result's message text. The list is refreshed in
            // both cases.
            if (result.isSuccess()) {
                OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), this.getView().getEntityId(),
                        new OperationTypeInfo("epml_check", new MultiLangEnumBridge("对账", "CheckSumReportShowListPlugin_23", "epm-epml-formplugin")),
                        new MultiLangEnumBridge("%s 对账执行成功。", "CheckSumReportShowListPlugin_24", "epm-epml-formplugin", this.getOperationParam()));
                this.getView().showSuccessNotification(ResManager.loadKDString("对账执行成功。", "CheckSumReportShowListPlugin_25", "epm-epml-formplugin", new Object[0]));
            } else {
                this.getView().showMessage(result.getMessageText());
            }
            this.refreshBillList(false);
        } else if ("btn_collect".equals(e.getActionId())) {
            Map<String, Object> customParams = (Map<String, Object>) e.getReturnData();
            if (customParams == null) {
                return;
            }
            // The collection dialog returns null when it is cancelled, and then no collection is
            // started.
            this.voucherCollectionPageBack(customParams);
        }
    }

    /**
     * Starts voucher collection for the selected orgs. It splits the distinct org numbers into
     * batches, deletes each batch's existing voucher data for the period, and then launches the
     * chosen ETL task once per batch.
     */
    private void voucherCollectionPageBack(Map<String, Object> returnData) {
        if (!this.checkSelectParam(true)) {
            return;
        }
        // Removing "id" leaves only collection parameters in the map; the id itself identifies the
        // ETL task to run.
        Long id = (Long) returnData.remove("id");
        Deque<VoucherCollectOrgOrientGraphTaskNode> toRunTaskNodeDeque = new ArrayDeque<>(16);
        int work_area_size = CheckSceneServiceHelper.getSceneVLConfig(getScenario().p1).getInteger("work_area_size");
        // Each org batch becomes one task node. For example, if 250 orgs are split into chunks of
        // work_area_size 100, the result is three nodes, each doing its own delete and ETL launch.
        BatchProcessHelper.batchConsume(this.getOrgList(this.getSelectedNode(), this.getRangeEnum()).stream().map(p -> p.p2).distinct().collect(Collectors.toList()), work_area_size,
                orgNums1 -> toRunTaskNodeDeque.add(new VoucherCollectOrgOrientGraphTaskNode(orgNums1)));
        String batchId = GlobalIdUtil.genStringId();
        // A copy-on-write list keeps the per-node adds consistent if the node callback runs on
        // more than one thread.
        List<EPDMDataResponse<Object>> runningStatusList = new CopyOnWriteArrayList<>();
        CheckCommonServiceHelper.batchRunOrgOrientGraphTaskNode(toRunTaskNodeDeque,
                (OrgOrientGraphTaskNode taskNode) -> {
                    if (taskNode instanceof VoucherCollectOrgOrientGraphTaskNode) {
                        // 先删除
                        List<String> orgNums = ((VoucherCollectOrgOrientGraphTaskNode) taskNode).getOrgPairList();
                        // Deletes voucher rows for this period and these orgs before collecting,
                        // so re-collection replaces the old data instead of adding to it.
                        CheckBizModelMultParam multParam = new CheckBizModelMultParam(this.getScenario().p1, CheckMainModelTypeEnum.VOURCHER);
                        EPDMFilter epdmFilter = new EPDMFilter(BaseDataFieldEnum.BALANCE_FIELD_FPERIOD.getField(), "=", this.getPeriod().p2);
                        epdmFilter.and(new EPDMFilter("fentity", "in", orgNums));
                        CheckDBServiceHelper.delete(multParam, Collections.singletonList(epdmFilter));
                        // Each node works on its own copy of the returned parameters, so
                        // overwriting "entity" with this batch's orgs does not leak into other
                        // batches.
                        Map<String, Object> params = new HashMap<>(returnData);
                        params.put("entity", String.join(",", orgNums));
                        Map<String, Object> list = new HashMap<>(16);
                        // Only parameters listed in the task's parameter configuration are passed
                        // on; any configured number missing from the dialog data maps to null.
                        EPDMETLTaskHelper.getParamConfigById(id, paramConfig -> {
                            String number = "" + paramConfig.get("number");
                            list.put(number, params.get(number));
                        });
                        runningStatusList.add(CheckMsServiceHelper.invokeRunningEtlTask2(id, list, String.format(ResManager.loadKDString("批次号%1$s,采集参数为%2$s", "CheckSumReportShowListPlugin_30", "epm-epml-formplugin", new Object[0]), batchId, list)));
                    }
                });
        String msg;
        // A response code of 200 counts as a started batch. allMatch on an empty list is true, so
        // zero batches also reports success.
        if (runningStatusList.stream().allMatch(p -> p.getCode() == 200)) {
            msg = ResManager.loadKDString("采集任务启动成功。", "CheckSumReportShowListPlugin_26", "epm-epml-formplugin", new Object[0]);
            this.getView().showSuccessNotification(msg);
        } else {
            // The failure message joins the distinct failure messages with semicolons.
            msg = String.format(ResManager.loadKDString("采集任务启动失败：%1$s", "CheckSumReportShowListPlugin_27", "epm-epml-formplugin", new Object[0]),
                    runningStatusList.stream().filter(p -> p.getCode() != 200).map(EPDMDataResponse::getMessage).distinct().collect(Collectors.joining(";")));
            this.getView().showErrorNotification(msg);
        }
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_etl_task", "number", new QFilter[]{new QFilter("id", "=", id)});
        // The task number is looked up only for the log text and becomes an empty string when the
        // task no longer exists.
        String number = dynamicObject != null ? dynamicObject.getString("number") : "";
        OperationLogUtil.writeLog(this.getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName(), new OperationTypeInfo("balancecollect", new MultiLangEnumBridge("对账凭证采集", "CheckSumReportShowListPlugin_28", "epm-epml-formplugin")),
                new MultiLangEnumBridge("%1$s 编码：%2$s。", "CheckSumReportShowListPlugin_29", "epm-epml-formplugin", msg, number));
    }

    @Override
    protected List<String> getExportFields() {
        // Merges the fixed columns, every generated column key and the amount columns into a set,
        // which removes duplicates such as billno appearing in both the fixed list and the
        // generated columns.
        Set<String> fields = new HashSet<>(Arrays.asList("billno", "checktmpl", "checkstatus", "confirmtype"));
        this.getCreateColumnParam().getColumns().values().forEach(c -> fields.add(c.getFieldKey()));
        fields.addAll(Arrays.asList("myconfamount", "myunconfamount", "myamount", "opconfamount", "opunconfamount", "opamount", "diffamount"));
        List<String> fieldList = new ArrayList<>(fields);
        // A HashSet has no stable order, so the list is reordered with the same first and last
        // column lists used in the on-screen sort.
        CheckCreateColumnHelper.dealFieldsOrder(fieldList, CheckCreateColumnHelper.SUMREPORT_FIRST_COLUMNS, CheckCreateColumnHelper.SUMREPORT_LAST_COLUMNS);
        return fieldList;
    }

}
