/*
 * Drives a list of elimination entry records for the chosen reconciliation scenario, period,
 * entity structure plan, check templates, elimination templates and org tree node, and shows only
 * summary entries. getBillFilter builds the record query, setFilter applies it, and the column
 * param, column ordering and export fields shape what is shown. Toolbar buttons start elimination
 * generation, open a detail report, push entries through an ETL collection task, withdraw, reset
 * push status, or list ETL run status. Background task results come back through closedCallBack by
 * action id, and the chosen period, plan and templates are kept in user memory for restoring when
 * the scenario changes.
 */
package kd.epm.epdm.formplugin.check.elim;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epdm.business.check.model.column.CheckCreateColumnParam;
import kd.epm.epdm.business.check.model.column.Column;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelMultParam;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.check.model.elim.CheckElimEntryParam;
import kd.epm.epdm.business.check.model.elim.CheckElimParam;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;
import kd.epm.epdm.business.check.model.orgstruct.UserDefineOrgOrientGraphTaskNode;
import kd.epm.epdm.business.check.model.scene.BalanceModel;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.business.check.servicehelper.CheckCommonServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckCreateColumnHelper;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckElimServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.business.check.servicehelper.OrgStructPlanHelper;
import kd.epm.epdm.business.dataperm.EpmlBizDataPermHelper;
import kd.epm.epdm.business.di.util.CollectionUtil;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.enums.CheckBillnoStatusEnum;
import kd.epm.epdm.common.check.enums.CheckElimPushStatusEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.enums.ElimReportTypeEnum;
import kd.epm.epdm.common.check.enums.ReportType;
import kd.epm.epdm.common.check.model.CheckResult;
import kd.epm.epdm.formplugin.check.AbstractCheckListPlugin;
import kd.epm.epdm.formplugin.check.servicehelper.CheckRealTimeJobServiceHelper;

/**
 * Desc : 抵销分录列表
 */
public class CheckElimPlanRecordPlugin extends AbstractCheckListPlugin {

    /**
     * 列表前置列顺序
     */
    public static final List<String> FIRST_COLUMNS = Arrays.asList(
		    "number",
		    "orgstructplan.name",
            "checktmpl.name",
		    "elimtmpl.name",
            BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getField(),
		    "belongorg",
		    "pushstatus",
		    "elttask.name",
		    "process",
		    BaseDataFieldEnum.SYSTEM_FIELD_F_BATCHNO.getField());
    /**
     * Passed as the trailing list to the column and export-field ordering helpers next to
     * FIRST_COLUMNS; nothing in this class adds to it, so those helpers receive an empty trailing
     * list.
     */
    public static final List<String> LAST_COLUMNS = new LinkedList<>();

    /**
     * The F7 listener on elimtmpls is what makes beforeF7Select run for that field; the three list
     * listeners route package-data, set-filter and before-package-data events to this plugin's
     * handlers, so amount formatting and the record filter depend on this registration.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
	    //监听多选基础资料
	    EpbsControlUtils.addF7SelectListener(this.getView(), this, new String[]{"elimtmpls"});
        this.getBillList().addPackageDataListener(this::packageData);
        this.getBillList().addSetFilterListener(this::setFilter);
	    this.getBillList().addBeforePackageDataListener(this::beforePackageData);
    }

	/**
	 * Restores remembered selections only when the changed memory node is the scenario control.
	 * The remembered period is reapplied only if it exists in epml_period with the new scenario's
	 * period type; otherwise the period key is dropped from the memory JSON. In both cases the
	 * JSON is written back with replaceJson, so a stale period is not tried again next time.
	 */
	@Override
	public void afterChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object value, UserMemoryBean bean) {
		//对账场景初始化设置
		if (this.getModelSign().equals(curNode.getControlKey())) {
			// Runs first so orgstructplan is reset to the scenario default before the remembered
			// plan overwrites it below.
			this.doChangeCheckScenario();
			SceneInfo checkScenario = getCheckScenario(false);
			JSONObject memoryJson = bean.getSrcJson("memoryJson");
			if (memoryJson != null && checkScenario!=null) {
				QFilter qFilter = new QFilter("periodtype", "=", checkScenario.getPeriodType());
				qFilter.and(new QFilter("id", "=", memoryJson.getLong("period")));
				// A period of another period type fails this check, and then none of the other
				// remembered values are applied either.
				if (QueryServiceHelper.exists("epml_period", qFilter.toArray())) {
					getModel().setValue("period", memoryJson.getLong("period"));
					getModel().setValue("orgstructplan", memoryJson.getLong("orgstructplan"));
					//单据类型
					if (memoryJson.getString("checktype") != null) {
						getModel().setValue("checktype", memoryJson.getString("checktype"));
					}
					String checkTmplString = memoryJson.getString("checktmpls");
					if (checkTmplString != null) {
						// propertyChanged stores template choices as byte-serialized id sets, so
						// they are decoded back to a set here and set on the multi-select field as
						// an array of ids.
						Set<Long> checkTmpls = (Set<Long>) ObjectSerialUtil.deSerializedBytes(checkTmplString);
						getModel().setValue("checktmpls", checkTmpls.toArray());
					}
					String elimtmplString = memoryJson.getString("elimtmpls");
					if (elimtmplString != null) {
						Set<Long> elimtmpls = (Set<Long>) ObjectSerialUtil.deSerializedBytes(elimtmplString);
						getModel().setValue("elimtmpls", elimtmpls.toArray());
					}
					// Tree selection is restored after all filter fields are set, and a single
					// refresh follows so the list is queried once with the complete restored
					// state.
					setSelectNode(memoryJson.getString("entityActiveId"));
					doRefresh(false);
				} else {
					memoryJson.remove("period");
				}
				bean.replaceJson("memoryJson", memoryJson);
			}
		}
	}

	/**
	 * Routes toolbar buttons by item key after the base handler has run; a key not listed here
	 * gets no extra action.
	 */
	@Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("btn_elim".equals(evt.getItemKey())) {
            //生成抵销
            this.doElim();
        } else if ("btn_detailreport".equals(evt.getItemKey())) {
            //明细表
            this.openDetailReport();
        } else if ("btn_push".equals(evt.getItemKey())) {
            //推送分录
            openETLTaskForm();
        } else if ("btn_back".equals(evt.getItemKey())) {
            //撤回
            doBack();
        } else if ("btn_reset".equals(evt.getItemKey())) {
            //状态重置
            doReset();
        } else if ("btn_status".equals(evt.getItemKey())) {
            //采集任务运行状态
            openETLTaskStatusForm();
        }
    }

    /**
     * Needs only valid selection parameters, not enabled templates. The list shows run records of
     * tasks whose data model source is the scenario's elimination route data model and whose
     * target type is entries.
     */
    private void openETLTaskStatusForm() {
        if (!checkSelectParam(true)) {
            return;
        }
        SceneRouteBean sceneRouteBean = CheckSceneServiceHelper.loadSceneRoute(getScenario().p1);
        ListShowParameter params = new ListShowParameter();
        params.setBillFormId("epdm_etl_running_stat_inh");
	    OpenStyleUtil.setRightOpenStyle4MainNewTabPage(params, getView(), getBizAppId());
        params.setFormId("bos_list");
        QFilter qf = new QFilter("task.datamodesrc", "=", sceneRouteBean.getElimRouteBean().getIscDataModelId());
        qf.and("task.tartype", "=", "entries");
        params.getListFilterParameter().getQFilters().add(qf);
        this.getView().showForm(params);
    }

    /**
     * Clears push state on the selected records: process and batch number become a space
     * character, push status goes back to unpushed and the ETL task link becomes 0, so the records
     * can be pushed again.
     */
    private void doReset() {
        if (!checkSelectParam(true) || !checkStatus()) {
            return;
        }
        // Selected ids are read once here and reused for filterStatus below.
        List<Long> selectIds = this.getSelectedIds();
        if (CollectionUtil.isEmpty(selectIds)) {
            getView().showTipNotification(ResManager.loadKDString("请至少选择一行记录。", "CheckElimPlanRecordPlugin_2", "epm-epml-formplugin", new Object[0]));
            return;
        }
        SceneRouteBean sceneRouteBean = CheckSceneServiceHelper.loadSceneRoute(getScenario().p1);
        // Records whose check template is disabled or whose elimination template is marked not
        // enabled are dropped; when every selected record is dropped only the skip message is
        // shown and nothing is updated.
        Pair<List<Long>, String> filterPair = filterStatus(selectIds, sceneRouteBean.getElimRouteBean().getFormNum());
        if (filterPair.p1.isEmpty()) {
            getView().showTipNotification(filterPair.p2);
            return;
        }
        Map<String, Object> fieldValues = new HashMap<>(16);
        // ' ' is a char literal, so the stored value is a Character holding a space rather than a
        // String.
        fieldValues.put("process", ' ');
        fieldValues.put("pushstatus", CheckElimPushStatusEnum.UNPUSH.getStatus());
        fieldValues.put("elttask", 0);
        fieldValues.put("fbatchno", ' ');
        Deque<UserDefineOrgOrientGraphTaskNode> toRunTaskNodeDeque = new ArrayDeque<>(16);
        // Splits the kept ids into task nodes of at most 10000 ids; for example 25000 ids give
        // three nodes of 10000, 10000 and 5000.
        BatchProcessHelper.batchConsume(filterPair.p1, 10000, (groupIds) -> {
            toRunTaskNodeDeque.add(new UserDefineOrgOrientGraphTaskNode(groupIds));
        });
        // A failure in one node is caught and recorded here instead of stopping the other nodes;
        // the set accepts concurrent adds and folds identical messages into one.
        Set<String> errorMsg = new CopyOnWriteArraySet<>();
        //批量运行待处理的任务
        CheckCommonServiceHelper.batchRunOrgOrientGraphTaskNode(toRunTaskNodeDeque, node -> {
            try {
                final UserDefineOrgOrientGraphTaskNode orientGraphTaskNode = (UserDefineOrgOrientGraphTaskNode) node;
                // Updates the head rows by id, then the rows whose mainrecord points at one of
                // these ids, so linked rows get the same reset values.
                CheckDBServiceHelper.update(new CheckBizModelMultParam((Long) getScenario().p1, CheckMainModelTypeEnum.ELIMINATE), fieldValues,
                        new QFilter("id", "in", orientGraphTaskNode.getHeadIdSet()));
                CheckDBServiceHelper.update(new CheckBizModelMultParam((Long) getScenario().p1, CheckMainModelTypeEnum.ELIMINATE), fieldValues,
                        new QFilter("mainrecord", "in", orientGraphTaskNode.getHeadIdSet()));
            } catch (Throwable e) {
                errorMsg.add(ThrowableHelper.toString(e));
            }
        });
        // Any node error takes priority over success; otherwise a plain success is shown when
        // nothing was skipped, or a success that appends the skip message from filterStatus.
        if (!errorMsg.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("状态重置异常，%s", "CheckElimPlanRecordPlugin_30", "epm-epml-formplugin", String.join("\n", errorMsg)));
        } else if (StringUtils.isEmpty(filterPair.p2)) {
            getView().showSuccessNotification(ResManager.loadKDString("状态重置成功。", "CheckElimPlanRecordPlugin_3", "epm-epml-formplugin", new Object[0]));
        } else {
            getView().showTipNotification(ResManager.loadKDString("状态重置成功，%s", "CheckElimPlanRecordPlugin_27", "epm-epml-formplugin", filterPair.p2));
        }
        this.refreshBillList(false);
    }

    /**
     * Reads each selected record's check and elimination template state from the given form and
     * splits ids into kept ones and a message naming skipped template numbers. The check template
     * is tested first, so a record with both templates off is reported only under its check
     * template. Only the UNEABLE elimination status excludes a record; any other value keeps it.
     * Example: rows A (check template C1 status false), B (elimination template E1 UNEABLE) and C
     * (both fine) return [C] and a message naming C1 then E1; with no skips the message is an
     * empty string.
     */
    private Pair<List<Long>, String> filterStatus(List<Long> selectIds, String formId) {
        List<Long> result = new ArrayList<>(8);
        Set<String> disableCheckTmplNum = new HashSet<>(8);
        Set<String> disableElimTmplNum = new HashSet<>(8);
        DynamicObjectCollection dyns = QueryServiceHelper.query(formId, "id,checktmpl.status,checktmpl.number,elimtmpl.billstatus,elimtmpl.number", new QFilter("id", "in", selectIds).toArray());
        for (DynamicObject dyn : dyns) {
            if (!dyn.getBoolean("checktmpl.status")) {
                disableCheckTmplNum.add(dyn.getString("checktmpl.number"));
            } else if (CheckBillnoStatusEnum.UNEABLE.getStatus().equals(dyn.getString("elimtmpl.billstatus"))) {
                disableElimTmplNum.add(dyn.getString("elimtmpl.number"));
            } else {
                result.add(dyn.getLong("id"));
            }
        }
        StringBuilder sb = new StringBuilder();
        if (!disableCheckTmplNum.isEmpty()) {
            //对账方案%s未启用，已跳过执行。
            sb.append(ResManager.loadKDString("对账方案%s未启用，已跳过执行。", "CheckElimPlanRecordPlugin_22", "epm-epml-formplugin", String.join(",", disableCheckTmplNum)));
        }
        if (!disableElimTmplNum.isEmpty()) {
            //抵销方案%s未启用，已跳过执行。
            sb.append(ResManager.loadKDString("抵销方案%s未启用，已跳过执行。", "CheckElimPlanRecordPlugin_23", "epm-epml-formplugin", String.join(",", disableElimTmplNum)));
        }
        return Pair.onePair(result, sb.toString());
    }

    /**
     * Adds to the base check the need for at least one enabled elimination template, taken from
     * the selected ones or, with none selected, from the scenario's templates the user may read or
     * write.
     */
    @Override
    protected boolean checkStatus() {
        if (super.checkStatus()) {
            List<Pair<Long, String>> checkTmpls = getElimTmpls(false);
            if (checkTmpls.isEmpty()) {
                //抵销方案未启用，操作失败。
                getView().showTipNotification(ResManager.loadKDString("抵销方案未启用，操作失败。", "CheckElimPlanRecordPlugin_24", "epm-epml-formplugin", new Object[0]));
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Extends the base tip when some selected elimination templates are not enabled, detected by
     * the enabled count differing from the selected count. Example: three selected with two
     * enabled gives text naming the one whose billstatus is not EABLE, joined to any base tip with
     * a newline. With nothing selected no extra text is added.
     */
    @Override
    protected String getTmplStatusDisableTip() {
        String tip = super.getTmplStatusDisableTip();
        List<Pair<Long, String>> elimTmpls = getElimTmpls(false);
        MulBasedataDynamicObjectCollection dyns = (MulBasedataDynamicObjectCollection) this.getModel().getValue("elimtmpls");
        if (dyns != null && !dyns.isEmpty() && elimTmpls.size() != dyns.size()) {
            String tmplStr = dyns.stream().filter(
                            e -> !CheckBillnoStatusEnum.EABLE.getStatus().equals(e.getDynamicObject("fbasedataid").getString("billstatus")))
                    .map(e -> e.getDynamicObject("fbasedataid").getString("number"))
                    .collect(Collectors.joining(","));
            String s = ResManager.loadKDString("抵销方案%s状态未启用，已跳过执行。", "CheckElimPlanRecordPlugin_25", "epm-epml-formplugin", tmplStr);
            if (tip == null) {
                tip = s;
            } else {
                tip = tip + "\n" + s;
            }
        }
        return tip;
    }

    /**
     * Withdraws elimination entries for the kept selected records through a background task whose
     * result returns under back_task_closeback to doClosed_Back. If no entity structure plan is
     * resolved the method ends without a message.
     */
    private void doBack() {
        if (!checkSelectParam(true) || !checkStatus()) {
            return;
        }
        ListSelectedRowCollection selectedRows = this.getBillList().getSelectedRows();
        if (selectedRows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请至少选择一行记录。", "CheckElimPlanRecordPlugin_2", "epm-epml-formplugin", new Object[0]));
            return;
        }
        SceneInfo sceneInfo = getCheckScenario(true);
        // A null scenario ends the withdraw here; otherwise the scenario's route names the form
        // whose template state filterStatus reads.
        if (sceneInfo == null) {
            return;
        }
        SceneRouteBean sceneRouteBean = CheckSceneServiceHelper.loadSceneRoute(sceneInfo.getPkId());
        Pair<List<Long>, String> filterStatus = filterStatus(getSelectedIds(), sceneRouteBean.getElimRouteBean().getFormNum());
        if (filterStatus.p1.isEmpty()) {
            getView().showTipNotification(filterStatus.p2);
            return;
        }
        //主体体系方案
        OrgStructPlan orgStructPlan = this.getOrgStructPlan();
        if (orgStructPlan != null) {
            CheckElimEntryParam checkParam = new CheckElimEntryParam();
            checkParam.setPeriod(getPeriod());
            // Only the ids kept by filterStatus are withdrawn, and its skip message travels with
            // the task as the tip.
            checkParam.setNeedPushElimEntryIds(filterStatus.p1);
            checkParam.setOrgStructPlanId(orgStructPlan.getId());
            checkParam.setSceneId(sceneInfo.getPkId());
            checkParam.setTip(filterStatus.p2);
            //开启撤回任务
            CheckRealTimeJobServiceHelper.createBackEntryTask(this, checkParam, "back_task_closeback");
        }
    }

    //打开推送分录
    private void openETLTaskForm() {
        if (!checkSelectParam(true) || !checkStatus()) {
            return;
        }
        // Unlike reset and withdraw, an empty selection here raises a KDBizException instead of
        // showing a tip.
        if (this.getBillList().getSelectedRows().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请至少选择一行进行推送。", "CheckElimPlanRecordPlugin_4", "epm-epml-formplugin", new Object[0]));
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("epml_elimpushentry");
        //推送分录
        showParameter.setCaption(ResManager.loadKDString("推送分录", "CheckElimPlanRecordPlugin_5", "epm-epml-formplugin", new Object[0]));
        showParameter.setStatus(OperationStatus.ADDNEW);
        //系统预制参数无需处理，请使用系统默认值。
        String tip = ResManager.loadKDString("系统预制参数无需处理，请使用系统默认值。", "CheckElimPlanRecordPlugin_6", "epm-epml-formplugin", new Object[0]);
        // Hands the push form the set of etltask ids registered in epml_elimetltask for this
        // scenario and entity structure plan.
        QFBuilder qfBuilder = new QFBuilder("scene", "=", getScenario().p1);
        qfBuilder.add("orgstructplan", "=", getOrgStructPlan().getId());
	    showParameter.setCustomParam("task_id", QueryServiceHelper.query("epml_elimetltask", "etltask", qfBuilder.toArray()).stream().map(p -> p.getLong("etltask")).collect(Collectors.toSet()));
        showParameter.setCustomParam("orgstructplan", this.getOrgStructPlan().getId());
        // Each listed parameter key is paired with the same notice text, and the push form
        // receives the map under mustInputParam.
        showParameter.setCustomParam("mustInputParam", MapInitHelper.ofMap(
                "fperiod_eq", tip,
                "forgstructplanid_eq", tip,
                "fbatchno_eq", tip,
                "fpushstatus_eq", tip,
                "freporttype_eq", tip
        ));
        // On close, the form's return data goes through closedCallBack to
        // voucherCollectionPageBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "push_task_closeback"));
        this.getView().showForm(showParameter);
    }

    /**
     * Restricts the elimination template picker to templates of the current scenario that the user
     * may read or write; without a scenario the picker is refused with an error.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String name = event.getProperty().getName();
        if ("elimtmpls".equals(name)) {
            Pair<Long, String> scenario = this.getScenario();
            if (scenario == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择对账情景。", "CheckElimPlanRecordPlugin_7", "epm-epml-formplugin", new Object[0]));
            }
            QFilter qf = new QFilter("checkscenario", "=", scenario.p1);
	        //数据权限
	        qf.and(EpmlBizDataPermHelper.getQfitler2ReadWrite(scenario.p1, "epml_elinplan").qFilter());
	        event.addCustomQFilter(qf);
        }
    }

    /**
     * For elimtmpls the chosen ids, or an empty set when none are chosen, are saved to user memory
     * in the serialized form afterChangeUserMemoryKey reads, then the bill form context is
     * switched before refreshing. For orgstructplan the plan id is remembered and the left org
     * tree rebuilt before refreshing. Other fields go to the base handler.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("elimtmpls".equals(key)) {
            //抵销方案变化了
            Set<Long> elimTmplIds = new HashSet<>(16);
            MulBasedataDynamicObjectCollection dyns = (MulBasedataDynamicObjectCollection) this.getModel().getValue("elimtmpls");
            if (dyns != null && !dyns.isEmpty()) {
                elimTmplIds = dyns.stream().map(d -> d.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            }
            setUserMemory(MapInitHelper.ofMap("elimtmpls", ObjectSerialUtil.toByteSerialized(elimTmplIds)));
	        changeBillFormContext(getBillFormId());
            refreshBillList(false);
        } else if ("orgstructplan".equals(key)) {
	        //记录主体体系方案
			setUserMemory(MapInitHelper.ofMap("orgstructplan", LongUtil.toLong(getModel().getValue("orgstructplan_id"))));
            initLeftTree(false, this.getShowTypeEnum());
            refreshBillList(false);
        } else {
            super.propertyChanged(e);
        }
    }

    /**
     * Uses the plan chosen on the form and falls back to the scenario's default plan when the
     * field holds no id.
     */
    @Override
    public OrgStructPlan getOrgStructPlan() {
        long orgstructplanId = IDUtils.toLong2(getModel().getValue("orgstructplan_id"));
        return IDUtils.isNull(orgstructplanId) ?
                OrgStructPlanHelper.getOrgStruct(getCheckScenario(false).getOrgStructPlan())
                : OrgStructPlanHelper.getOrgStruct(orgstructplanId);
    }

    /**
     * After the base scenario switch the plan field follows the new scenario's default plan, or is
     * cleared when no scenario is loaded.
     */
    @Override
    protected void doChangeCheckScenario() {
        super.doChangeCheckScenario();
        SceneInfo sceneInfo = getCheckScenario(false);
        this.getModel().setValue("orgstructplan", sceneInfo == null ? null : sceneInfo.getOrgStructPlan());
    }

    /**
     * Opens the detail report for the current selections in a tab keyed by this page id plus the
     * scenario id, so each scenario gets its own tab. Template id sets are passed byte-serialized
     * and only when chosen; closing the report returns the refresh action id, which the switch in
     * closedCallBack does not list.
     */
    private void openDetailReport() {
        SceneInfo checkScenario = getCheckScenario(true);
        if (checkScenario == null) {
            return;
        }
        if (!checkSelectParam(true)) {
            return;
        }
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setPageId(this.getView().getPageId() + checkScenario.getPkId());
	    formShowParameter.setCustomParam("entityActiveId", getSelectNodeId());
        formShowParameter.setCustomParam("scenarioId", getScenario().p1);
        formShowParameter.setCustomParam("periodId", getPeriod().p1);
        MulBasedataDynamicObjectCollection checkTmplDyns = (MulBasedataDynamicObjectCollection) this.getModel().getValue("checktmpls");
        if (checkTmplDyns != null && !checkTmplDyns.isEmpty()) {
            formShowParameter.setCustomParam("checkTmpls", ObjectSerialUtil.toByteSerialized(checkTmplDyns.stream().map(e -> e.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet())));
        }
        MulBasedataDynamicObjectCollection elimTmplDyns = (MulBasedataDynamicObjectCollection) this.getModel().getValue("elimtmpls");
        if (elimTmplDyns != null && !elimTmplDyns.isEmpty()) {
            formShowParameter.setCustomParam("elimtmpls",
                    ObjectSerialUtil.toByteSerialized(elimTmplDyns.stream().map(e ->
                            e.getDynamicObject("fbasedataid").getLong("id")
                    ).collect(Collectors.toSet())));
        }
        formShowParameter.setCustomParam("orgStructPlan", getOrgStructPlan().getId());
        formShowParameter.setBillFormId(this.getBillFormId());
        formShowParameter.setFormId("empl_checkelimdereport");
	    OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), this.getBizAppId());
	    formShowParameter.setCloseCallBack(new CloseCallBack(this, "refresh"));
        formShowParameter.setCaption( ResManager.loadKDString( "(%s)抵销分录列表", "CheckElimPlanRecordPlugin_8", "epm-epml-formplugin",checkScenario.getNumber()));
        // If a tab with that page id is already open in the main view it is activated before
        // showForm.
        if (this.getView().getMainView() != null) {
            IFormView view = this.getView().getMainView().getView(this.getView().getPageId() + checkScenario.getPkId());
            if (view != null) {
                view.activate();
            }
        }
        getView().showForm(formShowParameter);
    }

    /**
     * Records live in the form named by the scenario's elimination route; epml_elimrecord is used
     * only when no scenario is loaded.
     */
    @Override
    protected String getBillFormId() {
        SceneInfo checkScenario = getCheckScenario(false);
        if (checkScenario != null) {
            return CheckSceneServiceHelper.loadSceneRoute(checkScenario.getPkId()).getElimRouteBean().getFormNum();
        } else {
            return "epml_elimrecord";
        }
    }

    /**
     * Formats debit and credit cells with thousands grouping and up to 15 decimals without
     * trailing zeros; for example 1234567.5000 shows as 1,234,567.5 and 2000.00 as 2,000.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // Only column cells are formatted; isDetailPage is false in this class, so this list takes
        // the formatting branch.
        if (!isDetailPage() && ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) (e.getSource())).getKey();
            if ("debit".equals(key) || "credit".equals(key)) {
                //金额格式化
                BigDecimal bigDecimal = e.getRowData().getBigDecimal(key);
                DecimalFormat decimalFormat = new DecimalFormat("#,###.###############");
                e.setFormatValue(decimalFormat.format(bigDecimal));
            }
        }
    }

    /**
     * Column titles get their multilingual text first, then the columns are reordered by
     * FIRST_COLUMNS and LAST_COLUMNS.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        CheckCreateColumnHelper.dealColumnMutLangue(args);
        CheckCreateColumnHelper.dealColumnOrder(args.getListColumns(), FIRST_COLUMNS, LAST_COLUMNS);
    }

    /**
     * Starts the elimination task with enabled templates only. Detail orgs always use the
     * ALL_DETAIL range under the selected tree node, while merge orgs use the current range
     * setting; each org list becomes a map from p1 to p2, and Collectors.toMap throws
     * IllegalStateException if two entries share a p1. The result returns under
     * check_task_closeback to doClosed_Check.
     */
    private void doElim() {
        if (!checkSelectParam(true) || !checkStatus()) {
            return;
        }
        TreeNode selectedNode = getSelectedNode();
        //抵销任务参数
        CheckElimParam checkParam = new CheckElimParam();
        checkParam.setSceneId((Long) getScenario().p1);
        checkParam.setOrgStructPlanId(this.getOrgStructPlan().getId());
        checkParam.setPeriod(getPeriod());
        //获取明细主体
        checkParam.setOrgSimple(getOrgList(selectedNode, RangeEnum.ALL_DETAIL).stream().collect(Collectors.toMap(p -> p.p1, p -> p.p2)));
        //获取合并主体
        checkParam.setMergeOrgs(getOrgList(selectedNode, this.getRangeEnum()).stream().collect(Collectors.toMap(p -> p.p1, p -> p.p2)));

        //抵销方案
        checkParam.setElimIds(getElimTmpls(false).stream().map(e -> e.p1).collect(Collectors.toList()));
        //对账方案
        checkParam.setCheckTmplIds(getCheckTmpls(false).stream().map(e -> e.p1).collect(Collectors.toList()));
        //方案状态禁用提示
        checkParam.setTip(this.getTmplStatusDisableTip());

        //执行抵销任务
        CheckRealTimeJobServiceHelper.createElimTask(this, checkParam, "check_task_closeback");
    }

    /**
     * setFilter applies this order to the list query.
     */
    @Override
    protected String getBillOrderBy() {
        return "number desc";
    }

    /**
     * Templates are taken with disabled ones included, so records of disabled templates remain
     * listed. When parameters are incomplete or either template list is empty, the filter 1 = 0
     * matches no rows. Otherwise rows must match the period's second value, the templates, the
     * entity structure plan and the orgs under the selected node by the current range.
     */
    @Override
    protected QFilter getBillFilter() {
        List<Pair<Long, String>> checkTmpls = getCheckTmpls(true);
        List<Pair<Long, String>> elimTmpls = getElimTmpls(true);
        if (!checkSelectParam(false) || checkTmpls.isEmpty() || elimTmpls.isEmpty()) {
            return new QFilter("1", "=", 0);
        }
        QFilter qFilter = new QFilter(BaseDataFieldEnum.BALANCE_FIELD_FPERIOD.getField(), "=", getPeriod().p2);
        qFilter.and("checktmpl", "in", checkTmpls.stream().map(t -> t.p1).collect(Collectors.toSet()));
        qFilter.and("elimtmpl", "in", elimTmpls.stream().map(t -> t.p1).collect(Collectors.toSet()));
        qFilter.and("orgstructplan", "=", getOrgStructPlan().getId());
        // belongorg is matched against the second value of each org pair, while doElim keys its
        // maps by the first.
        qFilter.and("belongorg", "in", getOrgList(getSelectedNode(), this.getRangeEnum()).stream().map(o -> o.p2).collect(Collectors.toSet()));
        //只查询汇总分录
        qFilter.and("reporttype", "=", ElimReportTypeEnum.SUMMARY.getType());
        return qFilter;
    }

    /**
     * Export fields are the column field keys plus a fixed default set; the set removes duplicates
     * before ordering by FIRST_COLUMNS and LAST_COLUMNS.
     */
    @Override
    protected List<String> getExportFields() {
        Set<String> fields = this.getCreateColumnParam().getColumns().values().stream().map(Column::getFieldKey).collect(Collectors.toSet());
        //默认导出字段
        fields.addAll(Arrays.asList("number", "belongorg", "orgstructplan.name", "elimtmpl.name", "pushstatus", "elttask.name"));
        List<String> result = new ArrayList<>(fields);
        CheckCreateColumnHelper.dealFieldsOrder(result, FIRST_COLUMNS, LAST_COLUMNS);
        return result;
    }

    @Override
    protected ReportType getReportType() {
        return ReportType.elimReport;
    }

    /**
     * Adds this plugin's record filter and order to the list query on top of what the base handler
     * sets.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.addCustomQFilter(this.getBillFilter());
        e.setOrderBy(this.getBillOrderBy());
    }

    //获取抵销方案
    protected List<Pair<Long, String>> getElimTmpls(boolean isContainDisabled) {
        List<Pair<Long, String>> result = new ArrayList<>(16);
        MulBasedataDynamicObjectCollection dyns = (MulBasedataDynamicObjectCollection) this.getModel().getValue("elimtmpls");
        // Selected templates win: each is kept if isContainDisabled is true or its billstatus is
        // EABLE. With nothing selected and a scenario present, the scenario's templates the user
        // may read or write are queried, enabled ones only unless disabled are requested. With
        // neither, the list is empty.
        if (dyns != null && !dyns.isEmpty()) {
            dyns.forEach(d -> {
                DynamicObject elimTmpl = d.getDynamicObject("fbasedataid");
                if (isContainDisabled || CheckBillnoStatusEnum.EABLE.getStatus().equals(elimTmpl.getString("billstatus"))) {
                    result.add(Pair.onePair(elimTmpl.getLong("id"), elimTmpl.getString("number")));
                }
            });
        } else if (getScenario() != null) {
            QFilter qFilter = new QFilter("checkscenario", "=", getScenario().p1);
            if (!isContainDisabled) {
                qFilter.and(new QFilter("billstatus", "=", CheckBillnoStatusEnum.EABLE.getStatus()));
            }
	        qFilter.and(EpmlBizDataPermHelper.getQfitler2ReadWrite(getScenario().p1, "epml_elinplan").qFilter());
	        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epml_elinplan", "id,number,billstatus", qFilter.toArray());
            if (dynamicObjects != null) {
                dynamicObjects.forEach(d -> result.add(Pair.onePair(d.getLong("id"), d.getString("number"))));
            }
        }
        return result;
    }

    /**
     * Columns are added in order: check template, group key, owning org linked to the balance
     * entity field, batch number, ETL task, then scenario-dependent columns, then debit, credit,
     * creator and created time. Process is shown only with a scenario; the VOUCHER_FIELD_FENTITY,
     * VOUCHER_FIELD_FLCP and BALANCE_FIELD_FBASECURRENCY fields and each check dimension of the
     * chosen check templates are added only when check templates exist.
     */
    @Override
    public CheckCreateColumnParam initCreateColumnParam() {
        CheckCreateColumnParam checkCreateColumnParam = new CheckCreateColumnParam();
        checkCreateColumnParam.addColumn(Column.newMainBaseDataBillistColumn("checktmpl", new LocaleString(ResManager.loadKDString("对账方案", "CheckElimPlanRecordPlugin_28", "epm-epml-formplugin", new Object[0]))));
        checkCreateColumnParam.addColumn(Column.newMainColumn(BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getField(), BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getContent().getLocaleString()));
        checkCreateColumnParam.addColumn(Column.newMainColumn("belongorg", new LocaleString(ResManager.loadKDString("所属组织", "CheckElimPlanRecordPlugin_9", "epm-epml-formplugin", new Object[0]))).setRelationFieldKey(BaseDataFieldEnum.BALANCE_FIELD_FENTITY.getField()));
        checkCreateColumnParam.addColumn(Column.newMainColumn(BaseDataFieldEnum.SYSTEM_FIELD_F_BATCHNO.getField(), BaseDataFieldEnum.SYSTEM_FIELD_F_BATCHNO.getContent().getLocaleString()));
        checkCreateColumnParam.addColumn(Column.newMainBaseDataBillistColumn("elttask", new LocaleString(ResManager.loadKDString("采集任务", "CheckElimPlanRecordPlugin_29", "epm-epml-formplugin", new Object[0]))));
        if (getScenario() != null) {
            checkCreateColumnParam.addColumn(Column.newMainColumn("process", new LocaleString(ResManager.loadKDString("推送过程", "CheckElimPlanRecordPlugin_10", "epm-epml-formplugin", new Object[0]))));
            //维度&&公共字段
            BalanceModel balanceModel = CheckSceneServiceHelper.loadSceneInfo((Long) getScenario().p1).getBalanceModel();
            List<Pair<Long, String>> checkTmpls = this.getCheckTmpls(true);
            if (!checkTmpls.isEmpty()) {
                List<Field> toShowFieldList = new ArrayList<>(16);
                toShowFieldList.add(balanceModel.getField(BaseDataFieldEnum.VOUCHER_FIELD_FENTITY.getField()));
                toShowFieldList.add(balanceModel.getField(BaseDataFieldEnum.VOUCHER_FIELD_FLCP.getField()));
                toShowFieldList.add(balanceModel.getField(BaseDataFieldEnum.BALANCE_FIELD_FBASECURRENCY.getField()));
                //对账方案中配置的核对维度
                this.getCheckTmplCheckDims(checkTmpls.stream().map(e -> e.p1).collect(Collectors.toSet())).forEach(checkDim ->
                        toShowFieldList.add(balanceModel.getField(checkDim))
                );
                toShowFieldList.forEach(field -> {
                    if (field != null) {
                        checkCreateColumnParam.addColumn(Column.newMainColumn(field.getField(), field.getContent()));
                    }
                });
            }
        }
        checkCreateColumnParam.addColumn(Column.newMainColumn("debit", new LocaleString(ResManager.loadKDString("借方", "CheckElimPlanRecordPlugin_11", "epm-epml-formplugin", new Object[0]))));
        checkCreateColumnParam.addColumn(Column.newMainColumn("credit", new LocaleString(ResManager.loadKDString("贷方", "CheckElimPlanRecordPlugin_12", "epm-epml-formplugin", new Object[0]))));
        checkCreateColumnParam.addColumn(Column.newMainBaseDataBillistColumn("creator", new LocaleString(ResManager.loadKDString("创建人", "CheckElimPlanRecordPlugin_13", "epm-epml-formplugin", new Object[0]))));
        checkCreateColumnParam.addColumn(Column.newMainColumn("createtime", new LocaleString(ResManager.loadKDString("创建时间", "CheckElimPlanRecordPlugin_14", "epm-epml-formplugin", new Object[0]))));
        return checkCreateColumnParam;
    }

    /**
     * Action ids not listed here, including refresh, get no extra handling in this switch.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        switch (e.getActionId()) {
            case "check_task_closeback":
                //抵销任务
                this.doClosed_Check(e);
                break;
            case "push_task_closeback":
                this.voucherCollectionPageBack((Map<String, Object>) e.getReturnData());
                break;
            case "back_task_closeback":
                this.doClosed_Back(e);
                break;
        }
    }

    /**
     * The push form returns the chosen ETL task id under "id"; it is removed so the rest of the
     * map goes to pushEntryEtlTask as task parameters. Null return data or invalid selection end
     * the method before any push or log.
     */
    private void voucherCollectionPageBack(Map<String, Object> returnData) {
        if (returnData == null || !checkSelectParam(true)) {
            return;
        }
        Long taskId = (Long) returnData.remove("id");
        String msg;
        try {
            //只有未推送和推送异常的分录才需要进行推送
            QFBuilder qfBuilder = new QFBuilder();
            // Only records not yet pushed or whose push failed are sent, and only when both their
            // elimination and check templates are enabled in this scenario.
            qfBuilder.add("pushstatus", "in", new String[]{CheckElimPushStatusEnum.UNPUSH.getStatus(), CheckElimPushStatusEnum.PUSHERROR.getStatus()});
            //必须要方案启用的
            qfBuilder.add("elimtmpl", "in", QueryServiceHelper.queryPrimaryKeys("epml_elinplan", new QFBuilder("checkscenario", "=", getScenario().p1).add("billstatus", "=", CheckBillnoStatusEnum.EABLE.getStatus()).toArray(), null, -1));
            // Check templates count as enabled when status is "1".
            qfBuilder.add("checktmpl", "in", QueryServiceHelper.queryPrimaryKeys("epml_checktmpl", new QFBuilder("checkscenario", "=", getScenario().p1).add("status", "=", "1").toArray(), null, -1));

            CheckBizModelQueryParam modelQueryParam = new CheckBizModelQueryParam((Long) getScenario().p1, CheckMainModelTypeEnum.ELIMINATE);
            modelQueryParam.setSelectFieldKeys(Sets.newHashSet("id"));
            modelQueryParam.getFilters().addAll(qfBuilder.getFilters());
            //分批查询满足状态的数据
            Set<Long> pushDataSet = Sets.newHashSet();
            // Queries in batches over the selected ids, keeping only ids that meet the filters;
            // try-with-resources closes the DataSet.
            try (DataSet ds = CheckDBServiceHelper.batchQueryDetailDataSet("id", getSelectedIds(), modelQueryParam)) {
                ds.forEachRemaining(row -> pushDataSet.add(row.getLong("id")));
            }
            //没有明细可以推送
            if (pushDataSet.isEmpty()) {
                //无符合推送状态的数据。
                msg = ResManager.loadKDString("无符合推送状态的数据。", "CheckElimPlanRecordPlugin_15", "epm-epml-formplugin", new Object[0]);
                getView().showErrorNotification(msg);
            } else {
                // Starts the push with the scenario, plan, the period's second value, the task id,
                // the qualifying ids and the remaining form parameters.
                CheckElimServiceHelper.pushEntryEtlTask(getScenario().p1, getOrgStructPlan().getId(), getPeriod().p2, taskId, pushDataSet, returnData);
                msg = ResManager.loadKDString("推送分录采集任务启动成功，已自动跳过方案未启用或推送状态为已推送和推送中的分录。", "CheckElimPlanRecordPlugin_26", "epm-epml-formplugin", new Object[0]);
                getView().showSuccessNotification(msg);
            }
        } catch (Throwable e) {
            //推送分录采集任务启动失败：%1$s。
            msg = String.format(ResManager.loadKDString("推送分录采集任务启动失败：%1$s。", "CheckElimPlanRecordPlugin_17", "epm-epml-formplugin", new Object[0]), e.getMessage());
            logger.error(e);
            getView().showErrorNotification(msg);
        }

        // The task number for the log is looked up after success or failure; a task that is not
        // found logs an empty number.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_etl_task", "number", new QFilter[]{new QFilter("id", "=", taskId)});
        String number = dynamicObject != null ? dynamicObject.getString("number") : "";

        // One operation log entry records the outcome message and task number under the
        // balancecollect operation type.
        OperationLogUtil.writeLog(getView().getFormShowParameter().getAppId(), getModel().getDataEntityType().getName(), new OperationTypeInfo("balancecollect",
                        new MultiLangEnumBridge("对账推送分录", "CheckElimPlanRecordPlugin_18", "epm-epml-formplugin")),
                new MultiLangEnumBridge("%1$s 编码：%2$s。", "CheckElimPlanRecordPlugin_19", "epm-epml-formplugin", new Object[]{msg, number})
        );
        this.refreshBillList(false);
    }

    /**
     * Reads the finished withdraw task's result; with no task data it returns without refreshing,
     * otherwise it shows success or the result's message text and refreshes the list.
     */
    private void doClosed_Back(ClosedCallBackEvent e) {
        JSONObject data = CheckRealTimeJobServiceHelper.getTaskInfoData((Map<String, String>) e.getReturnData());
        if (data == null) {
            return;
        }
        // checkResult arrives byte-serialized and is decoded into a CheckResult.
        CheckResult result = (CheckResult) ObjectSerialUtil.deSerializedBytes(data.getString("checkResult"));
        if (result.isSuccess()) {
            //撤回抵销成功。
            getView().showSuccessNotification(ResManager.loadKDString("撤回抵销成功。", "CheckElimPlanRecordPlugin_20", "epm-epml-formplugin", new Object[0]));
        } else {
            getView().showMessage(result.getMessageText());
        }
        this.refreshBillList(false);
    }

    /**
     * Same handling for the elimination task: no task data returns early, otherwise a success
     * notice or the result's message text, then a list refresh.
     */
    private void doClosed_Check(ClosedCallBackEvent e) {
        JSONObject data = CheckRealTimeJobServiceHelper.getTaskInfoData((Map<String, String>) e.getReturnData());
        if (data == null) {
            return;
        }
        CheckResult result = (CheckResult) ObjectSerialUtil.deSerializedBytes(data.getString("checkResult"));
        if (result.isSuccess()) {
            //生成抵销成功。
            getView().showSuccessNotification(ResManager.loadKDString("生成抵销成功。", "CheckElimPlanRecordPlugin_21", "epm-epml-formplugin", new Object[0]));
        } else {
            getView().showMessage(result.getMessageText());
        }
        this.refreshBillList(false);
    }

    /**
     * Adds mainrecord to the caller's field set, so the set passed in is changed, and reads head
     * rows from the scenario's elimination model with the given filters and order.
     */
    @Override
    protected DataSet queryHeadData(Set<String> selectFields, QFilter[] filters, String orderBys) {
        selectFields.add("mainrecord");
        CheckBizModelQueryParam queryParam = new CheckBizModelQueryParam((Long) getScenario().p1, CheckMainModelTypeEnum.ELIMINATE);
        queryParam.setSelectFieldKeys(selectFields);
        queryParam.setOrderBy(orderBys);
        queryParam.setFilters(Arrays.stream(filters).collect(Collectors.toList()));
        return CheckDBServiceHelper.queryDataSet(queryParam);
    }

    /**
     * Returns false, so packageData formats debit and credit on this list.
     */
    public boolean isDetailPage() {
        return false;
    }

}
