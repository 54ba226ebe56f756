/*
 * Drives a reconciliation report page. The user picks a scenario, a period, a template type and
 * templates in the header, and an organization in the left tree; together these steer the report
 * list query. Header changes are merged into a per-user memory JSON and trigger a tree or list
 * refresh. checkSelectParam gates the refresh, the export and the query flag. beforeQuery packs a
 * CheckReportQueryParam built partly from subclass hooks for report type, filter and order. Export
 * runs as a background job whose result returns through closedCallBack, while the page cache holds
 * the selected organization id and the select-all flag.
 */
package kd.epm.epdm.formplugin.check;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epbs.formplugin.IPermItemCheckListener;
import kd.epm.epbs.formplugin.common.reportform.EpbsAbstractReportFormPlugin;
import kd.epm.epdm.business.check.export.CheckQueryParam;
import kd.epm.epdm.business.check.model.column.CheckCreateColumnParam;
import kd.epm.epdm.business.check.model.column.Column;
import kd.epm.epdm.business.check.model.ddl.IFormRouteBean;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;
import kd.epm.epdm.business.check.model.scene.SceneF7ParamContext;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckTmplHelper;
import kd.epm.epdm.business.check.servicehelper.OrgStructPlanHelper;
import kd.epm.epdm.business.check.util.CheckF7Util;
import kd.epm.epdm.business.dataperm.EpmlBizDataPermHelper;
import kd.epm.epdm.common.check.enums.CheckTmplTypeEnum;
import kd.epm.epdm.common.check.enums.ReportType;
import kd.epm.epdm.formplugin.check.model.CheckReportQueryParam;
import kd.epm.epdm.formplugin.check.task.RealTimeJobExportHandler;

/**
 * 对账报表插件
 * 
 */
public abstract class AbstractCheckReportFormPlugin extends EpbsAbstractReportFormPlugin
		implements ICheckOrgTreePage, HyperLinkClickListener, IPermItemCheckListener {

	/**
	 * Key of the Search control above the organization tree; pressing Enter in it runs leftSearch
	 * with the trimmed text.
	 */
	private static final String SEARCH_BOX = "search_box";

	/** 左树选中组织 **/
	public static final String ENTITY_ACTIVE_ID = "entityActiveId";
	// 定位前一个
	public static final String SEARCHBEFORE = "searchbefore";
	// 定位后一个
	public static final String SEARCHNEXT = "searchnext";
	// 选择全部
	public static final String SELECTALL = "selectall";
	// 记忆变量
	public static final String MEMORY_JSON = "memoryJson";

	// 列设置
	private CheckCreateColumnParam createColumnParam;

	/**
	 * Row id of the last cell packaged in the id column; packageData compares each cell's row id
	 * with it to decide merging, so it carries state from one row to the next.
	 */
	private String id ;


	/**
	 * Runs the base initialization first, then hides the thumbnail panel.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		//隐藏缩略图
		this.getView().setVisible(Boolean.FALSE, new String[]{"defaultimagepanelap"});
	}

	/**
	 * Field key of the scenario field: used as the user-memory key, and afterChangeUserMemoryKey
	 * reacts only when the changed node has this control key.
	 */
	public String getModelSign() {
		return "checkscenario";
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		// The permission check uses the clicked control's key as the operation key.
		String key = ((Control) evt.getSource()).getKey();
		try {
			this.checkOperationPerm(key);
		} catch (KDBizException e) {
			// Cancelling before rethrowing stops the click handler from running while the error
			// message still reaches the user.
			evt.setCancel(true);
			throw e;
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		// Same permission gate as beforeClick, keyed by the toolbar item key.
		String itemKey = evt.getItemKey();
		try {
			this.checkOperationPerm(itemKey);
		} catch (KDBizException e) {
			evt.setCancel(true);
			throw e;
		}
	}

	public UserMemoryBean initUserMemoryBean() {
		UserMemoryBean bean = UserQuerySelectHelper.get(this.getView(), this.getModelSign(), this::getModelF7Param);
		// Lists MEMORY_JSON as the bean's only F7 field, so the remembered header values sit in
		// that single JSON entry.
		bean.getProp().setF7Fields(Collections.singletonList(AbstractCheckReportFormPlugin.MEMORY_JSON));
		return bean;
	}

	/**
	 * Supplies the F7 parameters for the memory selector through a method reference; subclasses
	 * can override it to change the scenario picker's parameters.
	 */
	protected F7ParamContext getModelF7Param() {
		return new SceneF7ParamContext();
	}

	/**
	 * 切换对账情景前调用
	 * 
	 * @return 是否允许切换
	 */
	@Override
	public boolean beforeChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object value, UserMemoryBean bean) {
		// Only delegates, leaving subclasses a place to veto a scenario switch.
		return super.beforeChangeUserMemoryKey(curNode, value, bean);
	}

	/**
	 * 切换对账情景后，读取原先值
	 */
	public void afterChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object value, UserMemoryBean bean) {
		// Memory changes on any other control are ignored.
		if (this.getModelSign().equals(curNode.getControlKey())) {
			// 切换情景
			this.doChangeCheckScenario();
			SceneInfo checkScenario = this.getCheckScenario(false);
			JSONObject memoryJson = bean.getSrcJson(AbstractCheckReportFormPlugin.MEMORY_JSON);
			// With no stored JSON or no loadable scenario, the method returns without writing
			// anything back to the bean.
			if (null == memoryJson) {
				// 无记忆 or 情景不存在
				return;
			}
			if (null == checkScenario) {
				return;
			}
			// 记忆的会计期间需属于当前情景的期间类型
			QFilter qFilter = new QFilter("periodtype", "=", checkScenario.getPeriodType());
			qFilter.and(new QFilter("id", "=", memoryJson.getLong("period")));
			boolean exists = QueryServiceHelper.exists("epml_period", qFilter.toArray());
			if (exists) {
				// Values are restored in order (period, template type, templates, tree node) and
				// then refreshed, so the refresh sees all of them.
				this.getModel().setValue("period", memoryJson.getLong("period"));
				if (memoryJson.getString("checktype") != null) {
					this.getModel().setValue("checktype",
							memoryJson.getString("checktype"));
				}
				String checkTmplString = memoryJson.getString("checktmpls");
				if (checkTmplString != null) {
					// propertyChanged stores templates as the serialized form of a Set<Long>, so
					// this reverses that encoding before setting the multi-select field.
					Set<Long> checkTmpls = (Set<Long>) ObjectSerialUtil.deSerializedBytes(checkTmplString);
					this.getModel().setValue("checktmpls", checkTmpls.toArray());
				}
				this.setSelectNode(memoryJson.getString(AbstractCheckReportFormPlugin.ENTITY_ACTIVE_ID));
				try {
					// Refreshes silently; any failure becomes a tip: a KDBizException shows its
					// message, anything else its full throwable text.
					this.doRefresh(false);
				} catch (Exception e) {
					this.getView().showTipNotification(
							e instanceof KDBizException ? e.getMessage() : ThrowableHelper.toString(e));
				}
			} else {
				// 不存在，则直接移除键（有权限控制）
				memoryJson.remove("period");
			}
			// Written back in both branches, so the trimmed JSON replaces the stored one.
			bean.replaceJson(AbstractCheckReportFormPlugin.MEMORY_JSON, memoryJson);
		}
	}

	/**
	 * 设置 用户记忆 值
	 * 
	 * @param maps 要写入的键值
	 */
	public void setUserMemory(Map<String, Object> maps) {
		// Does nothing when the page has no memory bean.
		UserMemoryBean bean = this.getUserMemoryBean();
		if (bean != null) {
			// Merges rather than replaces: stored {period:1, checktype:x} plus {period:2} becomes
			// {period:2, checktype:x}.
			JSONObject json = bean.getSrcJson(AbstractCheckReportFormPlugin.MEMORY_JSON);
			if (json == null) {
				json = new JSONObject();
			}
			for (Map.Entry<String, Object> entry : maps.entrySet()) {
				String k = entry.getKey();
				Object v = entry.getValue();
				json.put(k, v);
			}
			bean.replaceJson(AbstractCheckReportFormPlugin.MEMORY_JSON, json);
			// Persists the merged bean and caches it in the page cache.
			UserQuerySelectHelper.saveAndCache(bean, this.getPageCache());
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 注册toolbarap 按钮点击事件
		this.addItemClickListeners("toolbarap");
		// 搜索框左侧点击事件
		this.addClickListeners(AbstractCheckReportFormPlugin.SEARCHBEFORE, AbstractCheckReportFormPlugin.SEARCHNEXT,
				AbstractCheckReportFormPlugin.SELECTALL);
		// 注册单据表单F7过滤
		EpbsControlUtils.addF7SelectListener(this.getView(), this, "period", "checktmpls",
				"checkscenario");// 公共单据字段

		// 左侧树控件的过滤
		((Search) this.getControl(AbstractCheckReportFormPlugin.SEARCH_BOX))
				.addEnterListener(evt -> this.leftSearch(this.getOrgTreeView(), evt.getText().trim()));
		// 列表超链接事件注册
		this.getReportList().addHyperClickListener(this);
		// A tree click stores the node id and refreshes the list with tips enabled; the tree
		// itself is not rebuilt.
		this.getOrgTreeView().addTreeNodeClickListener(new TreeNodeClickListener() {
			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				TreeNodeClickListener.super.treeNodeClick(evt);
				AbstractCheckReportFormPlugin.this.setSelectNode(String.valueOf(evt.getNodeId()));
				AbstractCheckReportFormPlugin.this.refreshBillList(true);
			}
		});
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		super.beforeF7Select(event);
		// Both the period and template pickers depend on the scenario; with none chosen,
		// getCheckScenario(true) shows a tip and the picker is cancelled.
		String name = event.getProperty().getName();
		if ("period".equals(name)) {
			// 添加会计期间过滤
			SceneInfo sceneInfo = this.getCheckScenario(true);
			if (sceneInfo == null) {
				event.setCancel(true);
			} else {
				// 添加会计期间过滤
				event.addCustomQFilter(new QFilter("periodtype", "=", sceneInfo.getPeriodType()));
			}
		} else if ("checktmpls".equals(name)) {
			// 添加对账模板过滤
			SceneInfo sceneInfo = this.getCheckScenario(true);
			if (sceneInfo == null) {
				event.setCancel(true);
			} else {
				// Templates are limited to the current scenario and template type, then further to
				// those the user has read-write data permission on.
				event.addCustomQFilter(new QFilter("checkscenario", "=", sceneInfo.getPkId()).and("checktype",
						"=", this.getCheckTmplType().getCode()));
				// 再次增加当前用户拥有 可写 的方案ID
				event.addCustomQFilter(EpmlBizDataPermHelper.getQfitler2ReadWrite(sceneInfo.getPkId(), "epml_checktmpl").qFilter());
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		/** 页面按钮点击事件 */
		String key = ((Control) evt.getSource()).getKey();
		// The previous and next buttons step through tree search matches; select-all flips the
		// current state held in the page cache.
		if (AbstractCheckReportFormPlugin.SEARCHBEFORE.equals(key)
				|| AbstractCheckReportFormPlugin.SEARCHNEXT.equals(key)) {
			// 定位前、后一个
			this.leftSearchNext(this.getOrgTreeView(), key);
		} else if (AbstractCheckReportFormPlugin.SELECTALL.equals(key)) {
			this.setSelectedAll(!this.isSelectedAll());
		}
	}

	/**
	 * 是否选择全部
	 */
	private boolean isSelectedAll() {
		// Only the presence of the cache key matters; its value is never read.
		Object isSelectAll = this.getPageCache().get("isSelectAll");
		return isSelectAll != null;
	}

	/**
	 * 全选或取消全选
	 */
	private void setSelectedAll(boolean selectedAll) {
		// With no rows, selecting all changes nothing: the flag and the label stay as they were.
		if (selectedAll) {
			int rowCount = this.getReportList().getReportModel().getRowCount();
			if (rowCount > 0) {
				this.getPageCache().put("isSelectAll", "1");
				((Label) this.getControl("selectall")).setText(ResManager.loadKDString("取消全选",
						"AbstractCheckReportFormPlugin_2", "epm-epml-formplugin", new Object[0]));
				// Builds the 1-based row numbers, e.g. rowCount 3 gives [1, 2, 3]; toArray keeps
				// range order even on a parallel stream.
				int[] indexes = IntStream.range(1, rowCount + 1).parallel().toArray();
				this.getReportList().selectRows(indexes, 1);
			}
		} else {
			// The clearing branch runs unconditionally, resetting the flag, the label text and the
			// grid selection.
			this.getPageCache().remove("isSelectAll");
			((Label) this.getControl("selectall")).setText(ResManager.loadKDString("选择全部",
					"AbstractCheckReportFormPlugin_1", "epm-epml-formplugin", new Object[0]));
			this.getReportList().clearSelection();
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Refresh rebuilds the tree and list with tips shown; export goes through exportData.
		if ("btn_refresh".equals(evt.getItemKey())) {
			this.doRefresh(true);
		} else if ("btn_export".equals(evt.getItemKey())) {
			this.exportData();
		}
	}

	private void exportData() {
		// Export starts only when every query parameter passes; otherwise the tip from
		// checkSelectParam is the only feedback.
		if (this.checkSelectParam(true)) {
			CheckQueryParam queryParam = new CheckQueryParam();
			// getScenario and getPeriod are non-null here because checkSelectParam returned true
			// only after both fields were found set.
			queryParam.setScenarioId(getScenario().p1);
			queryParam.setPeriodId(this.getPeriod().p1);
			queryParam.setSelectedIds(this.getSelectedIds());
			queryParam.setReportType(this.getReportType());
			queryParam.setFilter(this.getBillFilter());
			queryParam.setOrderBy(this.getBillOrderBy());
			queryParam.setExportFields(this.getExportFields());

			RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
			// The job is stoppable and can be sent to the background; RealTimeJobExportHandler
			// receives the serialized query, and the export_data callback delivers its result to
			// closedCallBack.
			realTimeJobBuilder.setCanStop(true).setJobInfoCanStop(true).setShowClose(true)
					// 可放入后台处理
					.setCanBackground(true)
					// 报表任务标题
					.setJobTitle(ResManager.loadKDString("数据导出", "AbstractCheckReportFormPlugin_3",
							"epm-epml-formplugin", new Object[0]))
					.setTaskClassName(RealTimeJobExportHandler.class.getName())
					.addCustomParams("queryParam", ObjectSerialUtil.toByteSerialized(queryParam))
					.showForm(this, new CloseCallBack(this, "export_data"));
		}

	}

	/**
	 * 获取列表选中行数据id
	 */
	public List<Long> getSelectedIds() {
		// The selection only switches between an empty list and reading rows 0 to getTotalRecords,
		// from which the distinct id values are returned.
		return this.getSelectedRows().length == 0 ? Collections.emptyList()
				: this.getReportList().getReportModel().getRowData(0, this.getReportList().getTotalRecords(), true)
						.parallelStream().map(rowData -> rowData.getLong("id")).distinct()
						.collect(Collectors.toList());
	}

	/**
	 * 获取列表选中行数据的分录id
	 */
	public List<Long> getSelectedDetailIds() {
		// Reads the detail-level id property; the list is empty when the report type has no detail
		// model or when no row is selected.
		String pkField = Column.buildPropertyKey("id", true);
		return this.getReportType().getDetailModelTypeEnum() == null ? Collections.emptyList()
				: this.getSelectedRows().length == 0 ? Collections.emptyList()
						: this.getReportList().getReportModel().getRowData(0, this.getReportList().getTotalRecords(),
								true).parallelStream().map(rowData -> rowData.getLong(pkField)).distinct()
								.collect(Collectors.toList());
	}

	/**
	 * 获取列表选中行数
	 */
	public int[] getSelectedRows() {
		return this.getReportList().getEntryState().getSelectedRows();
	}

	/**
	 * 获取报表的表格控件
	 */
	public ReportList getReportList() {
		// Report grid control with key reportlistap; the selection and refresh helpers all go
		// through it.
		return (ReportList) this.getControl("reportlistap");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Each header field saves its own memory entry and then refreshes only what it affects:
		// period rebuilds the tree and list, while templates and range refresh just the list.
		String key = e.getProperty().getName();
		if ("checkscenario".equals(key)) {
			// 对账情景
			this.doChangeCheckScenario();
		} else if ("period".equals(key)) {
			// 会计期间
			this.setUserMemory(MapInitHelper.ofMap("period",
					LongUtil.toLong(this.getModel().getValue("period_id"))));
			this.doRefresh(false);
		} else if ("checktmpls".equals(key)) {
			// 对账模版
			Set<Long> checkTmplIds = new HashSet<>(16);
			MulBasedataDynamicObjectCollection dyns = (MulBasedataDynamicObjectCollection) this.getModel()
					.getValue("checktmpls");
			if (dyns != null && !dyns.isEmpty()) {
				// Each multi-basedata entry holds the referenced template under fbasedataid.
				checkTmplIds = dyns.stream().map(d -> d.getDynamicObject("fbasedataid").getLong("id"))
						.collect(Collectors.toSet());
			}
			this.setUserMemory(MapInitHelper.ofMap("checktmpls",
					ObjectSerialUtil.toByteSerialized(checkTmplIds)));
			this.refreshBillList(false);
		} else if ("range".equals(key)) {
			// 范围
			this.refreshBillList(false);
		} else if ("showorgtype".equals(key)) {
			// 组织显示方式
			this.initLeftTree(false, this.getShowTypeEnum());
		} else if ("checktype".equals(key)) {
			// 模板类型
			this.setUserMemory(MapInitHelper.ofMap("checktype",
					this.getModel().getValue("checktype")));
			MulBasedataDynamicObjectCollection dyns = (MulBasedataDynamicObjectCollection) this.getModel()
					.getValue("checktmpls");
			// Clearing templates fires the checktmpls branch, which refreshes the list, so
			// refreshing here as well would run it twice.
			if (dyns != null && !dyns.isEmpty()) {
				// 清空对账模板，由其值变化触发刷新
				this.getModel().setValue("checktmpls", null);
			} else {
				this.refreshBillList(false);
			}
		}
	}

	/**
	 * 切换了对账情景
	 */
	protected void doChangeCheckScenario() {
		// 情景变化，则清空会计期间、对账模版及选中组织
		this.getModel().setValue("period", null);
		this.getModel().setValue("checktmpls", null);
		this.clearSelectNode();
	}

	/**
	 * 刷新左树及列表数据
	 */
	protected void doRefresh(boolean isShowMsg) {
		// 先刷新组织树
		boolean isSuccess = this.initLeftTree(isShowMsg, this.getShowTypeEnum());
		// 刷新列表
		this.refreshBillList(isSuccess);
	}

	/**
	 * 刷新列表
	 */
	protected void refreshBillList(boolean isShowMsg) {
		// 全选处理
		this.setSelectedAll(false);
		// 校验参数并提示
		this.checkSelectParam(isShowMsg);
		this.getView().refresh();
	}

	public boolean verifyQuery(ReportQueryParam queryParam) {
		// Always returns true; isVerifyQuery=1 in the custom params is the only sign that all
		// parameters passed.
		if (this.checkSelectParam(false)) {
			queryParam.getCustomParam().put("isVerifyQuery", "1");
		}
		return true;
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		// Every report query carries the full parameter object under the key queryParam.
		queryParam.getCustomParam().put("queryParam", this.initQueryParam());
	}

	public CheckReportQueryParam initQueryParam() {
		CheckReportQueryParam queryParam = new CheckReportQueryParam();
		// The scenario and period pairs are null when their fields are empty, since the getters
		// return null then.
		queryParam.setScenarioPair(this.getScenario());
		queryParam.setPeriodPair(this.getPeriod());
		queryParam.getFilters().add(this.getBillFilter());
		queryParam.setOrderBy(this.getBillOrderBy());
		queryParam.setReportType(this.getReportType());
		queryParam.setCreateColumnParam(this.getCreateColumnParam());

		return queryParam;
	}

	/**
	 * 校验查询参数,控制主界面搜索条件后，是否开始转入刷新
	 */
	protected boolean checkSelectParam(boolean isShowMsg) {
		// Checks run in a fixed order (scenario, period, tree org, scene record, form route), and
		// the first failure returns false with at most one tip.
		if (this.getModel().getValue("checkscenario") == null) {
			if (isShowMsg) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择对账情景。",
						"AbstractCheckReportFormPlugin_4", "epm-epml-formplugin", new Object[0]));
			}
			return false;
		}
		if (this.getModel().getValue("period") == null) {
			if (isShowMsg) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择会计期间。",
						"AbstractCheckReportFormPlugin_5", "epm-epml-formplugin", new Object[0]));
			}
			return false;
		}
		// A cached organization id that converts to 0 counts as no selection.
		if (IDUtils.toLong2(this.getPageCache().get(AbstractCheckReportFormPlugin.ENTITY_ACTIVE_ID)) == 0L) {
			if (isShowMsg) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择左树组织。",
						"AbstractCheckReportFormPlugin_6", "epm-epml-formplugin", new Object[0]));
			}
			return false;
		}

		SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo(this.getScenario().p1);
		// Identity comparison with the EMPTY_SCENEINFO sentinel, which loadSceneInfo returns
		// instead of null for a scenario it cannot resolve.
		if (sceneInfo == SceneInfo.EMPTY_SCENEINFO) {
			if (isShowMsg) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择对账情景。",
						"AbstractCheckReportFormPlugin_4", "epm-epml-formplugin", new Object[0]));
			}
			return false;
		}
		// The route is looked up from the scene's route and the main model type of this report; it
		// needs both a form number and a table.
		IFormRouteBean formRouteBean = CheckDBServiceHelper.searchFormRouteBean(
				CheckSceneServiceHelper.loadSceneRoute(this.getScenario().p1),
				this.getReportType().getMianModelTypeEnum());
		if (formRouteBean == null || StringUtils.isEmpty(formRouteBean.getFormNum())
				|| StringUtils.isEmpty(formRouteBean.getTable())) {
			if (isShowMsg) {
				this.getView()
						.showTipNotification(String.format(
								ResManager.loadKDString("建模不完整，请启用情景%1$s。", "AbstractCheckReportFormPlugin_9",
										"epm-epml-formplugin", new Object[0]),
								sceneInfo.getName()));
			}
			return false;
		}

		return true;
	}

	protected ShowTypeEnum getShowTypeEnum() {
		// An empty field falls back to code-plus-name labels.
		ShowTypeEnum showTypeEnum = ShowTypeEnum.NUMNAME;// 默认是编码_名称
		Object showType = this.getModel().getValue("showorgtype");
		if (showType != null) {
			showTypeEnum = ShowTypeEnum.getShowTypeByValue(showType.toString());
		}
		return showTypeEnum;
	}

	protected RangeEnum getRangeEnum() {
		// An empty range field defaults to ONLY.
		RangeEnum rangeEnum = RangeEnum.ONLY;
		Object range = this.getModel().getValue("range");
		if (range != null) {
			rangeEnum = RangeEnum.getRangeByVal(range.toString());
		}
		return rangeEnum;
	}

	@Override
	public IDataModel getModel() {
		// Only delegates to the base model.
		return super.getModel();
	}

	@Override
	public OrgStructPlan getOrgStructPlan() {
		// Null when no scenario is chosen or it cannot be loaded.
		SceneInfo sceneInfo = this.getCheckScenario(false);
		return sceneInfo == null ? null : OrgStructPlanHelper.getOrgStruct(Long.valueOf(sceneInfo.getOrgStructPlan()));
	}

	/**
	 * 获取当前选择的对账情景信息
	 */
	public SceneInfo getCheckScenario(boolean isShowMsg) {
		// Any exception while loading becomes null with no tip, so callers cannot tell a load
		// failure from an unselected scenario.
		try {
			if (this.getScenario() == null) {
				if (isShowMsg) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择对账情景。",
							"AbstractCheckReportFormPlugin_4", "epm-epml-formplugin", new Object[0]));
				}
				return null;
			} else {
				return CheckSceneServiceHelper.loadSceneInfo(this.getScenario().p1);
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 获取当前选择的对账情景ID及编码
	 */
	@Override
	public Pair<Long, String> getScenario() {
		// Returns the id and number, or null when the field is empty.
		DynamicObject checkscenario = (DynamicObject) this.getModel().getValue("checkscenario");
		if (checkscenario != null) {
			return Pair.onePair(checkscenario.getLong("id"), checkscenario.getString("number"));
		}
		return null;
	}

	/**
	 * 获取当前的对账模板类型
	 */
	protected CheckTmplTypeEnum getCheckTmplType() {
		// Falls back to intr both when the field is empty and when getByCode finds no match for
		// its code.
		CheckTmplTypeEnum result = CheckTmplTypeEnum.intr;
		if (this.getModel().getValue("checktype") != null) {
			result = CheckTmplTypeEnum.getByCode(this.getModel().getValue("checktype").toString());
		}
		if (result == null) {
			result = CheckTmplTypeEnum.intr;
		}
		return result;
	}

	/**
	 * 获取对账模板中的校验维度
	 */
	protected List<String> getCheckTmplCheckDims(Set<Long> checkTmplIds) {
		// Dimensions from all given templates are unioned without duplicates; their order in the
		// returned list is unspecified because it comes from a HashSet.
		Set<String> result = new HashSet<>(16);
		QueryServiceHelper
				.query("epml_checktmpl", "id,checkdims",
						new QFilter("id", "in", checkTmplIds).toArray())
				.forEach(d -> result.addAll(CheckTmplHelper.getCheckDims(d.getString("checkdims"))));
		return new ArrayList<>(result);
	}

	/**
	 * 获取所选对账模版的id及编码
	 * 
	 * @param isContainDisabled 是否包含停用的对账模板
	 */
	protected List<Pair<Long, String>> getCheckTmpls(boolean isContainDisabled) {
		// Explicitly chosen templates take precedence; with none chosen, all templates of the
		// scenario and current type that the user may read and write are queried instead, e.g. an
		// empty field with isContainDisabled false yields every enabled permitted template.
		List<Pair<Long, String>> result = new ArrayList<>(16);
		MulBasedataDynamicObjectCollection dyns = (MulBasedataDynamicObjectCollection) this.getModel()
				.getValue("checktmpls");
		if (dyns != null && !dyns.isEmpty()) {
			dyns.forEach(d -> {
				DynamicObject checkTmpl = d.getDynamicObject("fbasedataid");
				// status true marks an enabled template; disabled ones are kept only on request.
				if (isContainDisabled || checkTmpl.getBoolean("status")) {
					result.add(Pair.onePair(checkTmpl.getLong("id"), checkTmpl.getString("number")));
				}
			});
		} else if (getCheckScenario(false) != null) {
			QFilter qFilter = new QFilter("checkscenario", "=", getCheckScenario(false).getPkId());
			qFilter.and("checktype", "=", this.getCheckTmplType().getCode());
			if (!isContainDisabled) {
				qFilter.and(new QFilter("status", "=", true));
			}
			// 再次增加当前用户拥有 可写 的方案ID
			qFilter.and(EpmlBizDataPermHelper.getQfitler2ReadWrite(this.getScenario().p1, "epml_checktmpl").qFilter());
			// Only id and number feed the result; status is queried alongside them.
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epml_checktmpl", "id,number,status", qFilter.toArray());
			if (dynamicObjects != null) {
				dynamicObjects.forEach(d -> result.add(Pair.onePair(d.getLong("id"), d.getString("number"))));
			}
		}
		return result;
	}

	/**
	 * 根据选中的会计期间,获取 会计期间
	 */
	@Override
	public Pair<Long, String> getPeriod() {
		// Same shape as getScenario: an id and number pair, or null.
		DynamicObject period = (DynamicObject) this.getModel().getValue("period");
		if (period != null) {
			return Pair.onePair(period.getLong("id"), period.getString("number"));
		}
		return null;
	}

	/**
	 * 获取需要导出的字段,供子类中实现
	 */
	protected List<String> getExportFields() {
		// Returns an empty list by default; export passes whatever a subclass returns here.
		return new ArrayList<>(8);
	}

	/**
	 * 获取对账单据类型,供子类实现
	 */
	protected abstract ReportType getReportType();

	/**
	 * 组装查询条件,供子类实现
	 */
	protected abstract QFilter getBillFilter();

	/**
	 * 组装排序条件,供子类实现
	 */
	public abstract String getBillOrderBy();

	/**
	 * 获取列设置，未初始化时先初始化
	 */
	protected CheckCreateColumnParam getCreateColumnParam() {
		// Built once and reused until resetColumns nulls it, so a subclass changing columns must
		// reset first.
		if (this.createColumnParam == null) {
			this.createColumnParam = this.initCreateColumnParam();
		}
		return this.createColumnParam;
	}

	/**
	 * 初始化列设置
	 */
	public CheckCreateColumnParam initCreateColumnParam() {
		// Subclasses override this to define the report's columns.
		return new CheckCreateColumnParam();
	}

	/**
	 * 重置列设置
	 */
	public void resetColumns() {
		this.createColumnParam = null;
	}

	@Override
	public void setMergeColums(List<String> columns) {
		super.setMergeColums(columns);
		// For reports with a detail model, the main record's columns are merge candidates, so they
		// can span the detail rows of one record.
		if (this.getReportType().getDetailModelTypeEnum() != null) {
			columns.addAll(this.getCreateColumnParam().getMainSelectProperties());
		}
	}

	/**
	 * 合并列数据, 行id变化时不合并
	 */
	@Override
	public void packageData(PackageDataEvent packageDataEvent) {
		super.packageData(packageDataEvent);
		// Each call handles one cell; its column comes from the event source.
		ReportColumn c = (ReportColumn)packageDataEvent.getSource();
		DynamicObject rowObj = packageDataEvent.getRowData();
		String introductionNum = rowObj.getString("id");
		// A cell is marked non-mergeable when its row id differs from the last packaged id-column
		// value, so the outcome depends on the order in which columns are packaged.
		if (!introductionNum.equals(this.id)){
			// 记录未合并的字段名
			packageDataEvent.getNoMergeKey().add(c.getFieldKey());
		}
		// The stored id changes only when the id column itself is packaged, after the comparison
		// above.
		if(c.getFieldKey().equals("id")){
			// 记录当前行id
			this.id = introductionNum;
		}
	}

	/**
	 * 事件回调处理
	 * @param event
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		// Only export results with return data are handled; other callbacks go to the base class
		// alone.
		if ("export_data".equals(actionId) && event.getReturnData() !=null) {
			Map<String, Object> dowanDataMap = (Map)event.getReturnData();
			// taskinfo arrives as a JSON string whose data object holds urls, exportMsg and
			// isStop; any missing step leaves the Optional empty.
			Optional<JSONObject> dataObject = Optional.ofNullable(dowanDataMap).map(e -> e.get("taskinfo"))
					.map(e -> (JSONObject)JSONUtils.parse(e.toString(), JSONObject.class)).map(e -> e.getJSONObject("data"));
			List<String> urls =(List) dataObject.map(e -> e.getJSONArray("urls").toJavaList(String.class)).orElse(Collections.EMPTY_LIST);
			String exportMsg = (String)dataObject.map(e -> e.getString("exportMsg")).orElse(null);
			// One download action is queued per returned URL, followed by the optional export
			// message.
			if (CollectionUtils.isNotEmpty(urls)) {
				for (String url : urls) {
					((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("download", url);
				}
				new MultiLangEnumBridge(this.getReportType() == null ? "" : this.getReportType().toString());
				if (StringUtils.isNotBlank(exportMsg)) {
					this.getView().showTipNotification(exportMsg);
				}
			} else {
				// With no URLs, isStop separates a user-stopped job from an export that found no
				// data; an absent flag counts as no data.
				boolean isStop = (boolean)dataObject.map(e -> e.getBoolean("isStop")).orElse(Boolean.FALSE);
				if (isStop) {
					this.getView().showTipNotification(ResManager.loadKDString("用户终止导出。", "AbstractCheckReportFormPlugin_7", "epm-epml-formplugin", new Object[0]));
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("没有可导出的数据，请检查查询条件。", "AbstractCheckReportFormPlugin_8", "epm-epml-formplugin", new Object[0]));
				}
			}
		}
	}

	/**
	 * 处理行数据的引用显示名
	 * @param gridPK
	 * @param rowData
	 * @param queryParam
	 */
	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		super.processRowData(gridPK, rowData, queryParam);
		// 处理多语言问题
		if (!CollectionUtils.isEmpty(rowData)) {
			// Resolves reference display names in the current language for the fetched rows, using
			// the scenario, the organization structure plan and the column settings.
			CheckF7Util.dealRefShowNameMulti(this.getScenario().p1, this.getOrgStructPlan().getId(), this.getCreateColumnParam(),
					rowData);
		}
	}



	/**
	 * 列表超链接点击事件
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {}

	public <T> T getFormCustomParam(String key) {
		// The generic cast is unchecked, so a wrong target type fails only where the caller uses
		// the value.
		return (T) this.getView().getFormShowParameter().getCustomParam(key);
	}

	/**
	 * 记录操作日志使用
	 */
	public String getOperationParam() {
		// Builds a log text such as org:<node data>,scenario:SC1,period:P1,tmpl:T1、T2, including
		// only the parts that are set and keeping the trailing comma.
		StringBuilder sb = new StringBuilder();
		if (this.getSelectedNode() != null) {
			sb.append("org:");
			sb.append(this.getSelectedNode().getData()).append(",");
		}
		if (this.getScenario() != null) {
			sb.append("scenario:");
			sb.append(this.getScenario().p2).append(",");
		}
		if (this.getPeriod() != null) {
			sb.append("period:");
			sb.append(this.getPeriod().p2).append(",");
		}
		// Only enabled templates are listed, and getCheckTmpls may run a query on each of its two
		// calls.
		if (!this.getCheckTmpls(false).isEmpty()) {
			sb.append("tmpl:");
			sb.append(this.getCheckTmpls(false).stream().map(e -> e.p2).collect(Collectors.joining("、"))).append(",");
		}
		return sb.toString();
	}

	@Override
	public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
		super.setSortAndFilter(allColumns);
		// 按属性匹配列，设置过滤与排序
		Map<String, SortAndFilterEvent> andFilterEventMap = allColumns.stream()
				.collect(Collectors.toMap(SortAndFilterEvent::getColumnName, i -> i));
		// Columns are matched by property key; events with no matching column keep the base
		// settings.
		for (Column column : this.getCreateColumnParam().getColumns().values()) {
			SortAndFilterEvent event = andFilterEventMap.get(column.getPropertyKey());
			if (event != null) {
				// 基础资料列不可过滤；分录列和基础资料列不可排序
				event.setFilter(!column.isBaseData() && column.isFilter());
				event.setSort(!column.isDetail() && !column.isBaseData() && column.isFilter());
			}
		}
	}
}
