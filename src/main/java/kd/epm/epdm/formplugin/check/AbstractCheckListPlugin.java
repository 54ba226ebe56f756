/*
 * Drives a reconciliation result list page in which the user picks a scenario, a period, check
 * templates and an org-tree node, and each change refreshes the bill list. Selections are saved
 * per user under one JSON memory key and restored when the scenario memory key changes. When the
 * scenario's data is not in the ORM database, a custom list data provider reads head rows from
 * queryHeadData, and beforePackageData expands each head row into one row per detail record from
 * queryDetailData. Export runs as a background real-time job, and closedCallBack pushes the
 * resulting downloads. Several protected methods here return null or empty defaults that other
 * classes can override.
 */
package kd.epm.epdm.formplugin.check;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.BaseDataColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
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
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.check.export.CheckQueryParam;
import kd.epm.epdm.business.check.model.column.CheckCreateColumnParam;
import kd.epm.epdm.business.check.model.column.Column;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;
import kd.epm.epdm.business.check.model.scene.SceneF7ParamContext;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.servicehelper.CheckCreateColumnHelper;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckTmplHelper;
import kd.epm.epdm.business.check.servicehelper.OrgStructPlanHelper;
import kd.epm.epdm.business.check.util.CheckF7Util;
import kd.epm.epdm.business.dataperm.EpmlBizDataPermHelper;
import kd.epm.epdm.common.check.enums.CheckTmplTypeEnum;
import kd.epm.epdm.common.check.enums.ReportType;
import kd.epm.epdm.formplugin.check.task.RealTimeJobExportHandler;

public class AbstractCheckListPlugin extends AbstractBaseListPlugin implements ICheckOrgTreePage, SearchEnterListener {

	/**
	 * Used where building a property for a "detail." list field fails, so that field is logged and
	 * skipped instead of breaking the list.
	 */
	public final static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(AbstractCheckListPlugin.class);

	/**
	 * Built lazily by getCreateColumnParam. refreshBillList sets it back to null through
	 * resetColumns, so the next column or filter build starts from a fresh initCreateColumnParam
	 * result.
	 */
	private CheckCreateColumnParam createColumnParam;

	/**
	 * Holds the "detail." list fields that setListFields gave a freshly named property;
	 * beforePackageData adds each of those properties to the row type so detail values have a slot
	 * to land in.
	 */
	private final List<ListField> newListFields = new ArrayList<>(10);
	public static final String SEARCHBEFORE = "searchbefore";
	public static final String SEARCHNEXT = "searchnext";
	public static final String SEARCH_BOX = "search_box";

	/**
	 * Key of the single JSON memory entry. It holds period, checktype, checktmpls (serialized
	 * bytes) and entityActiveId, and it is registered as an F7 field in initUserMemoryBean.
	 */
	public static final String MEMORY_JSON = "memoryJson";

	/**
	 * Names the scenario field. Its user-memory control key triggers the restore in
	 * afterChangeUserMemoryKey.
	 */
	public String getModelSign() {
		return "checkscenario";
	}

	protected F7ParamContext getModelF7Param() {
		return new SceneF7ParamContext();
	}

	@Override
	public UserMemoryBean initUserMemoryBean() {
		UserMemoryBean bean = super.initUserMemoryBean();
		bean.getProp().setF7Fields(Collections.singletonList(MEMORY_JSON));
		return bean;
	}

	@Override
	public boolean beforeChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object value, UserMemoryBean bean) {
		return super.beforeChangeUserMemoryKey(curNode, value, bean);
	}

	/**
	 * Restores the saved selections after the scenario memory is applied. doChangeCheckScenario
	 * runs first because it nulls period and checktmpls; restoring afterwards keeps those values
	 * from being wiped.
	 */
	public void afterChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object value, UserMemoryBean bean) {
		if (getModelSign().equals(curNode.getControlKey())) {
			// 清空相关的字段
			// 触发更改对账方案
			doChangeCheckScenario();
			SceneInfo checkScenario = getCheckScenario(false);
			JSONObject srcJson = bean.getSrcJson(MEMORY_JSON);
			if (srcJson != null && checkScenario != null) {//选择场景没数据的时候也会报错了
				// The saved period is reused only if it exists in epml_period with the current
				// scenario's period type. For example, a monthly period id saved under a quarterly
				// scenario fails this check.
				QFilter qFilter = new QFilter("periodtype", "=", checkScenario.getPeriodType());
				qFilter.and(new QFilter("id", "=", srcJson.getLong("period")));
				if (QueryServiceHelper.exists("epml_period", qFilter.toArray())) {
					getModel().setValue("period", srcJson.getLong("period"));
					if (srcJson.getString("checktype") != null) {
						getModel().setValue("checktype", srcJson.getString("checktype"));
					}
					String checkTmplString = srcJson.getString("checktmpls");
					if (checkTmplString != null) {
						// Reverses the toByteSerialized call in propertyChanged, turning the
						// stored string back into the Set<Long> of template ids.
						Set<Long> checkTmpls = ObjectSerialUtil.deSerializedBytes(checkTmplString);
						getModel().setValue("checktmpls", checkTmpls.toArray());
					}
					// Reselects the saved tree node, then refreshes quietly so a partly restored
					// state shows no tips.
					this.setSelectNode(srcJson.getString("entityActiveId"));
					doRefresh(false);
				}else {
					// A period that does not fit the scenario is dropped from the JSON, so it is
					// not offered again. The trimmed JSON is then written back to the bean.
					srcJson.remove("period");
				}
				bean.replaceJson(MEMORY_JSON, srcJson);
			}
		}
	}

	/**
	 * Merges the given entries into the existing memory JSON, overwriting same-named keys, then
	 * saves and caches the bean. For example, {period:1} merged with {checktype:"x"} becomes
	 * {period:1, checktype:"x"}. Without a bean nothing is stored.
	 */
	public void setUserMemory(Map<String, Object> maps) {
		UserMemoryBean bean = this.getUserMemoryBean();
		if (bean != null) {
			JSONObject json = bean.getSrcJson(MEMORY_JSON);
			if (json == null) {
				json = new JSONObject();
			}
			for (Map.Entry<String, Object> entry : maps.entrySet()) {
				String k = entry.getKey();
				Object v = entry.getValue();
				json.put(k, v);
			}

			bean.replaceJson(MEMORY_JSON, json);

			UserQuerySelectHelper.saveAndCache(bean, getPageCache());
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// 指定单据形态
		if (e.getFormShowParameter() instanceof ListShowParameter) {
			ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
			String billFormId = listShowParameter.getBillFormId();
			if (StringUtils.isBlank(billFormId)) {
				listShowParameter.setBillFormId(getBillFormId());
			}
		}
	}

	@Override
	public void initialize() {
		super.initialize();
		// 指定单据形态
		getBillList().setBillFormId(getBillFormId());
		getBillList().addSetFilterListener(this::setFilter);

		getBillList().addHyperClickListener(this::hyperLinkClick);
	}

	/**
	 * 更新单据标识相关的，保留基础的单据标识属性的设置
	 *
	 * @param entityName 单据标识
	 */
	public void changeBillFormContext(String entityName) {
		BillList billList = getBillList();

		// updateCache
		billList.setBillFormId(entityName);
		// Cached entry-entity descriptors belong to the previous form, so they are cleared before
		// the entity is switched.
		billList.getContext().getEntryEntityDtos().clear();

		// update for get DataEntityType
		billList.setEntityId(entityName);
		billList.setEntryEntity(entityName);
		billList.changeBillFormId(entityName);

		// update OrderBy
		if (!kd.bos.dataentity.utils.StringUtils.isBlank(entityName)) {
			billList.setOrderBy("id");
		} else {
			billList.setOrderBy("createtime,id");
		}
		billList.setPageIndex(0);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
		this.addClickListeners(SEARCHBEFORE, SEARCHNEXT);
		// F7绑定
		EpbsControlUtils.addF7SelectListener(getView(), this, "period", "checktmpls", "checkscenario");
		// 单列扩展
		getBillList().addCreateListColumnsListener(this::beforeCreateListColumns);
		TreeView treeview = getTreeView();
		// Each node click stores the node id as a string and refreshes with tips, so a missing
		// scenario or period is reported at once.
		treeview.addTreeNodeClickListener(new TreeNodeClickListener() {
			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				TreeNodeClickListener.super.treeNodeClick(evt);
				Object nodeId = evt.getNodeId();
				AbstractCheckListPlugin.this.setSelectNode(nodeId + "");

				refreshBillList(true);
			}
		});

		// 搜索监听
		Search search = this.getControl(SEARCH_BOX);
		// Pressing enter in the search box calls search, which filters the left tree by the
		// trimmed text.
		search.addEnterListener(this);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// 监听自定义按钮点击事件
		if ("btn_refresh".equals(evt.getItemKey())) {
			// 刷新
			doRefresh(true);
		} else if ("btn_export".equals(evt.getItemKey())) {
			this.exportData();
		}
	}

	private void exportData() {
		// checkSelectParam(true) ensures that scenario and period are set, so getScenario() and
		// getPeriod() are non-null below.
		if (checkSelectParam(true)) {
			CheckQueryParam queryParam = new CheckQueryParam();
			queryParam.setScenarioId(this.getScenario().p1);
			queryParam.setPeriodId(this.getPeriod().p1);
			queryParam.setSelectedIds(getSelectedIds());
			queryParam.setReportType(this.getReportType());
			queryParam.setFilter(this.getBillFilter());
			queryParam.setOrderBy(this.getBillOrderBy());
			queryParam.setExportFields(this.getExportFields());

			// The query parameters travel to RealTimeJobExportHandler as serialized bytes. The
			// "export_data" callback id links the job's close event to closedCallBack.
			RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
			realTimeJobBuilder.setCanStop(true)
					.setJobInfoCanStop(true)
					.setShowClose(true)
					.setCanBackground(true)
					.setJobTitle(ResManager.loadKDString("数据导出", "AbstractCheckListPlugin_1", "epm-epml-formplugin"))
					.setTaskClassName(RealTimeJobExportHandler.class.getName())
					.addCustomParams("queryParam", ObjectSerialUtil.toByteSerialized(queryParam))
					.showForm(this, new CloseCallBack(this, "export_data"));

		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		if ("export_data".equals(actionId) && event.getReturnData() != null) {
			// The return data is expected to hold "taskinfo" as a JSON string whose "data" object
			// carries urls, exportMsg and isStop. The Optional chain ends empty if any step yields
			// null.
			Map<String, Object> dowanDataMap = (Map<String, Object>) event.getReturnData();
			Optional<JSONObject> dataObject = Optional.ofNullable(dowanDataMap)
					.map(e -> e.get("taskinfo"))
					.map(e -> (JSONObject) JSONUtils.parse(e.toString(), JSONObject.class))
					.map(e -> e.getJSONObject("data"));
			List<String> urls = dataObject.map(e -> e.getJSONArray("urls").toJavaList(String.class)).orElse(Collections.emptyList());
			String exportMsg = dataObject.map(e -> e.getString("exportMsg")).orElse(null);
			if (CollectionUtils.isNotEmpty(urls)) {
				for (String url : urls) {
					// Each URL becomes a separate client "download" action, so a job that produced
					// several files downloads all of them.
					IClientViewProxy clientViewProxy = this.getPlugin().getView().getService(IClientViewProxy.class);
					clientViewProxy.addAction("download", url);
				}
				// The export log uses the report type's text, or an empty string when
				// getReportType returns null.
				MultiLangEnumBridge desc = new MultiLangEnumBridge(this.getReportType() == null ? "" : this.getReportType().toString());
				this.writeLog(OperationTypeEnum.EXPORT, desc);
				if (StringUtils.isNotBlank(exportMsg)) {
					//弹出的是部分空行
					this.getView().showTipNotification(exportMsg);
				}
			} else {
				// 查询不到数据
				boolean isStop = dataObject.map(e -> e.getBoolean("isStop")).orElse(false);
				if (isStop) {
					this.getView().showTipNotification(ResManager.loadKDString("用户终止导出。", "AbstractCheckListPlugin_2", "epm-epml-formplugin"));
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("没有可导出的数据，请检查查询条件。", "AbstractCheckListPlugin_3", "epm-epml-formplugin"));
				}
			}

		}
	}

	/**
	 * Default is an empty list of export fields. exportData passes it to the job unchanged.
	 */
	protected List<String> getExportFields() {
		return new ArrayList<>(8);
	}


	/**
	 * Default null. It flows into the export query parameter and the export log text.
	 */
	protected ReportType getReportType() {
		return null;
	}


	/**
	 * Default null filter for export. The list's own filters come from setFilter instead.
	 */
	protected QFilter getBillFilter() {
		return null;
	}

	protected String getBillOrderBy() {
		return null;
	}

	/**
	 * When generated columns are enabled, the platform's filters are replaced by the result of
	 * CheckCreateColumnHelper.delDetailColumnQFilter for the current column parameter.
	 */
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		if (this.getCreateColumnParam().isEnableCreate()) {
			e.setQFilters(CheckCreateColumnHelper.delDetailColumnQFilter(this.getCreateColumnParam(), e.getQFilters()));
		}
	}

	/**
	 * Empty default handler, attached to the bill list in initialize.
	 */
	protected void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		// 取消平台处理
		args.setCancel(true);
	}

	@Override
	public void search(SearchEnterEvent evt) {
		leftSearch(this.getTreeView(), evt.getText().trim());
	}

	@Override
	public IDataModel getModel() {
		return super.getModel();
	}

	/**
	 * Installs a provider that prepares "detail." fields and, for scenarios outside the ORM
	 * database, reads pages and counts through queryHeadData instead of the platform query.
	 */
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public void setListFields(List<ListField> listFields) {
				for (ListField listField : listFields) {
					// For each "detail." field, a new instance of the source property's class is
					// made through its no-arg constructor and named with the full field name. The
					// field then gets a property of its own, separate from the source one.
					if (listField.getFieldName() != null && listField.getFieldName().startsWith("detail.")) {
						try {
							Class<?> clazz = Class.forName(listField.getSrcFieldProp().getClass().getName());
							Constructor<?> constructor = clazz.getConstructor();
							DynamicProperty dp = (DynamicProperty) constructor.newInstance();
							dp.setName(listField.getFieldName());
							listField.setFieldProp(dp);
							newListFields.add(listField);
						} catch (Exception e) {
							logger.error(e);
						}
					}
				}
				super.setListFields(listFields);
			}

			@Override
			public DynamicObjectCollection getData(int startRowIndex, int pageSize) {
				if (AbstractCheckListPlugin.this.isCurrentBook()) {
					return super.getData(startRowIndex, pageSize);
				}
				QueryBuilder queryBuilder = this.getQueryBuilder();
				Set<String> selectFields = new HashSet<>(16);
				for (String selectField : queryBuilder.getSelectFields().split(",")) {
					selectFields.add(selectField.split("\\.")[0]);
				}
				// try-with-resources closes the dataset after conversion and skips closing when
				// queryHeadData returned null.
				try (DataSet dataSet = AbstractCheckListPlugin.this.queryHeadData(selectFields, queryBuilder.getFilters(), queryBuilder.getOrderBys())) {
					if (dataSet == null) {
						this.getQueryResult().setCollection(new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(AbstractCheckListPlugin.this.getBillFormId()), null));
					} else {
						this.getQueryResult().setCollection(CheckDBServiceHelper.toDynamicObjectCollection(dataSet.limit(startRowIndex, pageSize), AbstractCheckListPlugin.this.getBillFormId(), selectFields));
					}
				}
				return this.getQueryResult().getCollection();
			}

			@Override
			public int getRealCount() {
				if (AbstractCheckListPlugin.this.isCurrentBook()) {
					return super.getRealCount();
				}
				Set<String> selectFields = new HashSet<>(16);
				selectFields.add("id");
				try (DataSet dataSet = AbstractCheckListPlugin.this.queryHeadData(selectFields, this.getQueryBuilder().getFilters(), null)) {
					return dataSet == null ? 0 : dataSet.count("id", false);
				}
			}
		});
	}

	@Override
	public void beforePackageData(BeforePackageDataEvent e) {
		super.beforePackageData(e);
		try {
			DynamicObjectType dynamicObjectType = this.isCurrentBook() ?
					e.getPageData().getDynamicObjectType() : (DynamicObjectType) e.getPageData().getDynamicObjectType().clone();
			newListFields.forEach(listField -> dynamicObjectType.addProperty((DynamicProperty) listField.getFieldProp()));
			// 数据重构
			if (CollectionUtils.isEmpty(e.getPageData())) {
				return;
			}
			List<Column> detailColumnList = this.getCreateColumnParam().getDetailColumnList();
			if (!detailColumnList.isEmpty()) {
				// Collects the head ids of this page, which queryDetailData uses to find their
				// detail rows.
				Set<Long> pkSet = e.getPageData().stream().map(s -> s.getLong("id"))
						.collect(Collectors.toSet());
				List<QFilter> detailColumnQFilter = CheckCreateColumnHelper.getDetailColumnQFilter(this.getBillList(), fieldKey -> this.getCreateColumnParam().getColumn(fieldKey));
				// ThreadCache keeps the detail map under the fixed key "getNewPageData", so a map
				// already computed in this thread under that key is reused instead of queried
				// again.
				Map<Long, List<Row>> detailDataMap = ThreadCache.get("getNewPageData", () -> this.queryDetailData(pkSet, detailColumnQFilter, this.getCreateColumnParam().getDetailSelectProperties()));
				// When detail columns are shown but no detail rows came back, the page is emptied
				// and shows no head rows at all.
				if (detailDataMap == null || detailDataMap.isEmpty()) {
					// 情况为空
					e.getPageData().clear();
					return;
				} else {

					DynamicObjectCollection pageDataClone = new DynamicObjectCollection();
					Set<Long> pkSetClone = new HashSet<>();
					for (DynamicObject rowData : e.getPageData()) {
						Long id = rowData.getLong("id");
						// Repeated head ids are processed once. A page with ids 5, 5, 7 expands id
						// 5 a single time.
						if (!pkSetClone.add(id)) {
							continue;
						}
						// Each detail row yields one output row: head values are copied first,
						// then detail values overwrite the column properties. A head row with 3
						// details becomes 3 rows, and one with none is dropped.
						List<Row> entries = detailDataMap.get(id);
						if (entries != null && !entries.isEmpty()) {
							for (Row entryRow : entries) {
								DynamicObject entryClone = (DynamicObject) dynamicObjectType.createInstance();
								for (IDataEntityProperty property : dynamicObjectType.getProperties()) {
									entryClone.set(property.getName(), rowData.get(property.getName()));
								}
								for (Column column : detailColumnList) {
									String propertyKey;
									// Columns whose property key is not in the row type are
									// skipped, so only properties that exist are set.
									if (dynamicObjectType.getProperties().containsKey(propertyKey = column.getPropertyKey())) {
										entryClone.set(propertyKey, entryRow.get(column.getFieldKey()));
									}
								}
								pageDataClone.add(entryClone);
							}
						}
					}
					e.getPageData().clear();
					e.getPageData().addAll(pageDataClone);
				}
			}
			// Runs on the final page data, expanded or not, with the scenario id and the org
			// structure plan id.
			CheckF7Util.dealRefShowNameMulti(this.getScenario().p1, this.getOrgStructPlan().getId(), this.getCreateColumnParam(), e.getPageData());

		} catch (Throwable ex) {
			throw new KDBizException(ex.getMessage());
		}

	}

	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		// 动态维度重构
		AbstractColumnDesc o = (ColumnDesc) e.getSource();
		if (BaseDataColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
			Object o1 = e.getRowData().get(o.getKey());
			if (o1 instanceof String || o1 instanceof ILocaleString) {
				e.setFormatValue(o1.toString());
			}
		}

	}

	/**
	 * Default null. With it, getData returns an empty page and getRealCount returns 0 when the
	 * scenario is outside the ORM database.
	 */
	protected DataSet queryHeadData(Set<String> selectFields, QFilter[] filters, String orderBys) {
		return null;
	}

	/**
	 * Default empty map. With it, beforePackageData clears the page whenever detail columns exist.
	 */
	protected Map<Long, List<Row>> queryDetailData(Set<Long> pkSet, List<QFilter> detailColumnQFilter, Set<String> detailSelectProperties) {
		return Collections.emptyMap();
	}

	/**
	 * Returns (id, number) of the chosen scenario, or null when none is chosen. getPeriod below
	 * follows the same pattern for the period.
	 */
	public Pair<Long, String> getScenario() {
		DynamicObject checkscenario = (DynamicObject) getModel().getValue("checkscenario");
		if (checkscenario != null) {
			return Pair.onePair(checkscenario.getLong("id"), checkscenario.getString("number"));
		}
		return null;
	}

	public Pair<Long, String> getPeriod() {
		DynamicObject period = (DynamicObject) getModel().getValue("period");
		if (period != null) {
			return Pair.onePair(period.getLong("id"), period.getString("number"));
		}
		return null;
	}

	/**
	 * Falls back to intr both when checktype is unset and when getByCode finds no enum for the
	 * stored code.
	 */
	protected CheckTmplTypeEnum getCheckTmplType() {
		CheckTmplTypeEnum result = CheckTmplTypeEnum.intr;
		if (getModel().getValue("checktype") != null) {
			result = CheckTmplTypeEnum.getByCode(getModel().getValue("checktype").toString());
		}
		if (result == null) {
			result = CheckTmplTypeEnum.intr;
		}
		return result;
	}

	/**
	 * Unions the check dimensions of the given templates. Duplicates collapse and the list order
	 * is not defined.
	 */
	protected List<String> getCheckTmplCheckDims(Set<Long> checkTmplIds) {
		Set<String> result = new HashSet<>(16);
		QueryServiceHelper.query("epml_checktmpl", "id,checkdims", new QFilter("id", "in", checkTmplIds).toArray())
				.forEach(d -> result.addAll(CheckTmplHelper.getCheckDims(d.getString("checkdims"))));
		return new ArrayList<>(result);
	}

	/**
	 * With no templates picked, it returns every template of the scenario that matches the current
	 * check type and the read/write data permission, limited to enabled ones unless
	 * isContainDisabled is set; with no scenario either, it returns an empty list. With templates
	 * picked, it filters them by their status flag.
	 */
	protected List<Pair<Long, String>> getCheckTmpls(boolean isContainDisabled) {
		List<Pair<Long, String>> result = new ArrayList<>(16);
		MulBasedataDynamicObjectCollection dyns = (MulBasedataDynamicObjectCollection) getModel().getValue("checktmpls");
		if (dyns == null || dyns.isEmpty()) {
			if (this.getScenario() != null) {
				QFilter qFilter = new QFilter("checkscenario", "=", this.getScenario().p1);
				qFilter.and("checktype", "=", getCheckTmplType().getCode());
				if (!isContainDisabled) {
					qFilter.and(new QFilter("status", "=", true));
				}
				qFilter.and(EpmlBizDataPermHelper.getQfitler2ReadWrite(this.getScenario().p1, "epml_checktmpl").qFilter());
				DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epml_checktmpl", "id,number,status", qFilter.toArray());
				if (dynamicObjects != null) {
					dynamicObjects.forEach(d -> result.add(Pair.onePair(d.getLong("id"), d.getString("number"))));
				}
			}
		} else {
			dyns.forEach(d -> {
				DynamicObject checkTmpl = d.getDynamicObject("fbasedataid");
				if (isContainDisabled || checkTmpl.getBoolean("status")) {
					result.add(Pair.onePair(checkTmpl.getLong("id"), checkTmpl.getString("number")));
				}
			});
		}
		return result;
	}


	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		super.beforeF7Select(event);
		String name = event.getProperty().getName();
		if ("period".equals(name)) {
			SceneInfo sceneInfo = this.getCheckScenario(true);
			if (sceneInfo == null) {
				event.setCancel(true);
			} else {
				event.addCustomQFilter(new QFilter("periodtype", "=", sceneInfo.getPeriodType()));
			}
		} else if ("checktmpls".equals(name)) {
			SceneInfo sceneInfo = this.getCheckScenario(true);
			if (sceneInfo == null) {
				event.setCancel(true);
			} else {
				event.addCustomQFilter(new QFilter("checkscenario", "=", sceneInfo.getPkId()).and("checktype", "=", this.getCheckTmplType().getCode()));
				event.addCustomQFilter(EpmlBizDataPermHelper.getQfitler2ReadWrite(sceneInfo.getPkId(), "epml_checktmpl").qFilter());
			}
		}
	}

	/**
	 * Returns null when no scenario is set, showing a tip only if isShowMsg is true, and also when
	 * loading the scenario throws.
	 */
	public SceneInfo getCheckScenario(boolean isShowMsg) {
		try {
			if (getModel().getValue("checkscenario") == null) {
				if (isShowMsg) {
					getView().showTipNotification(ResManager.loadKDString("请先选择对账情景。", "AbstractCheckListPlugin_4", "epm-epml-formplugin"));
				}
				return null;
			}
			return CheckSceneServiceHelper.loadSceneInfo(IDUtils.toLong2(getModel().getValue("checkscenario_id")));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		if ("checkscenario".equals(key)) {
			//场景更改，清空已选期间
			doChangeCheckScenario();
		} else if ("period".equals(key)) {
			setUserMemory(MapInitHelper.ofMap("period", LongUtil.toLong(getModel().getValue("period_id")) ));
			doRefresh(false);
		} else if ("checktmpls".equals(key)) {
			Set<Long> checkTmplIds = new HashSet<>(16);
			MulBasedataDynamicObjectCollection dyns = (MulBasedataDynamicObjectCollection) getModel().getValue("checktmpls");
			if (dyns != null && !dyns.isEmpty()) {
				// An empty selection is stored as an empty set, so clearing templates also clears
				// them in memory.
				checkTmplIds = dyns.stream().map(d -> d.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
			}
			setUserMemory(MapInitHelper.ofMap("checktmpls",ObjectSerialUtil.toByteSerialized(checkTmplIds) ));
			refreshBillList(false);
		} else if ("range".equals(key)) {
			refreshBillList(false);
		} else if ("showorgtype".equals(key)) {
			initLeftTree(false, getShowTypeEnum());
		} else if ("checktype".equals(key)) {
			setUserMemory(MapInitHelper.ofMap("checktype",getModel().getValue("checktype") ));
			MulBasedataDynamicObjectCollection dyns = (MulBasedataDynamicObjectCollection) getModel().getValue("checktmpls");
			// Picked templates were filtered by the old check type in beforeF7Select, so they are
			// cleared; with none picked, the list is refreshed right here.
			if (dyns != null && !dyns.isEmpty()) {
				getModel().setValue("checktmpls", null);
			} else {
				refreshBillList(false);
			}
		}

	}

	/**
	 * When the left tree initializes, the list is refreshed with validation and column reset;
	 * otherwise the list is only refreshed. Business exceptions show their message, and other
	 * exceptions show their full text.
	 */
	protected void doRefresh(boolean isShowMsg) {
		try {
			if (initLeftTree(isShowMsg, getShowTypeEnum())) {
				refreshBillList(isShowMsg);
			} else {
				getBillList().refresh();
			}
		} catch (Exception e) {
			getView().showTipNotification(e instanceof KDBizException ? e.getMessage() : ThrowableHelper.toString(e));
		}
	}

	/**
	 * Clears period, templates and the tree node, which all depend on the scenario, and points the
	 * list back at this page's bill form.
	 */
	protected void doChangeCheckScenario() {
		this.getModel().setValue("period", null);
		this.getModel().setValue("checktmpls", null);
		this.clearSelectNode();
		this.changeBillFormContext(getBillFormId());
	}

	/**
	 * checkSelectParam is called here only for its tips; the list refreshes whatever it returns.
	 * Afterwards the selection is cleared and the column parameter is reset for the next build.
	 */
	protected void refreshBillList(boolean isShowMsg) {
		checkSelectParam(isShowMsg);
		getBillList().refresh();
		getBillList().clearSelection();
		this.resetColumns();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// The previous and next buttons move between tree nodes that match the last search.
		if ("searchbefore".equals(key) || "searchnext".equals(key)) {
			leftSearchNext(this.getTreeView(), key);
		}
	}


	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		SceneInfo checkScenario = this.getCheckScenario(false);
		if (checkScenario == null) {
			return;
		}
		args.setListColumns(this.getListColumns(args));
	}

	/**
	 * When generated columns are enabled, the helper builds the columns. For scenarios outside the
	 * ORM database, columns with dotted keys lose filtering and sorting, which matches getData
	 * querying root fields only.
	 */
	protected List<IListColumn> getListColumns(BeforeCreateListColumnsArgs args) {
		List<IListColumn> listColumns = args.getListColumns();
		if (!this.getCreateColumnParam().isEnableCreate()) {
			return listColumns;
		}
		listColumns = CheckCreateColumnHelper.createColumns(args, this.getCreateColumnParam());
		// 细节处理 非本账簿不可编辑，不可过滤，不可排序
		if (this.getScenario() != null && !isCurrentBook()) {
			// 非本账簿
			listColumns.forEach(c -> {
				if (c.getListFieldKey().contains(".")) {
					c.setBlankFieldCanOrderAndFilter(false);
					c.setColumnFilter(false);
					c.setColumnOrder(false);
				}
			});
		}
		return listColumns;
	}

	/**
	 * Default bill form for the list, also used by preOpenForm, initialize and
	 * doChangeCheckScenario.
	 */
	protected String getBillFormId() {
		return "epml_chksum";
	}

	/**
	 * Fails when the scenario is disabled or when no enabled template is found. With no scenario,
	 * getCheckTmpls returns an empty list, so the template tip is shown after the scenario tip.
	 */
	protected boolean checkStatus() {
		SceneInfo checkScenario = this.getCheckScenario(true);
		if (checkScenario != null && !checkScenario.isEnable()) {
			getView().showTipNotification(ResManager.loadKDString("对账情景状态未启用，操作失败。", "AbstractCheckListPlugin_5", "epm-epml-formplugin"));
			return false;
		}
		List<Pair<Long, String>> checkTmpls = this.getCheckTmpls(false);
		if (checkTmpls.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("对账方案未启用，操作失败。", "AbstractCheckListPlugin_6", "epm-epml-formplugin"));
			return false;
		}
		return true;
	}

	/**
	 * Compares the enabled count with the picked count. With 3 templates picked and 1 disabled,
	 * the counts 2 and 3 differ and the tip lists the disabled number. It returns null when
	 * nothing is picked or all are enabled.
	 */
	protected String getTmplStatusDisableTip() {
		List<Pair<Long, String>> checkTmpls = this.getCheckTmpls(false);
		String tip = null;
		MulBasedataDynamicObjectCollection dyns = (MulBasedataDynamicObjectCollection) getModel().getValue("checktmpls");
		if (dyns != null && !dyns.isEmpty() && checkTmpls.size() != dyns.size()) {
			String tmplStr = dyns.stream().filter(e -> !e.getDynamicObject("fbasedataid").getBoolean("status")).map(e -> e.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.joining(","));
			tip = ResManager.loadKDString("对账方案%s状态未启用，已跳过执行。", "AbstractCheckListPlugin_7", "epm-epml-formplugin",tmplStr);
		}
		return tip;
	}

	/**
	 * Checks scenario, then period, then tree node, and stops at the first one missing, so at most
	 * one tip is shown. A node id that converts to 0 counts as missing.
	 */
	protected boolean checkSelectParam(boolean isShowMsg){
		if (getModel().getValue("checkscenario") == null) {
			if (isShowMsg) {
				getView().showTipNotification(ResManager.loadKDString("请先选择对账情景。", "AbstractCheckListPlugin_4", "epm-epml-formplugin"));
			}
			return false;
		}

		if (getModel().getValue("period") == null) {
			if (isShowMsg) {
				getView().showTipNotification(ResManager.loadKDString("请先选择会计期间。", "AbstractCheckListPlugin_8", "epm-epml-formplugin"));
			}
			return false;
		}
		if (IDUtils.toLong2(getSelectNodeId()) == 0) {
			if (isShowMsg) {
				getView().showTipNotification(ResManager.loadKDString("请先选择左树组织。", "AbstractCheckListPlugin_9", "epm-epml-formplugin"));
			}
			return false;
		}
		return true;
	}

	/**
	 * Builds a log text such as "org:<node data>,scenario:S1,period:P1,tmpl:T1、T2,", leaving out
	 * each part that is unset and keeping the trailing comma.
	 */
	protected String getOperationParam() {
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
		if (!this.getCheckTmpls(false).isEmpty()) {
			sb.append("tmpl:");
			sb.append(this.getCheckTmpls(false).stream().map(e -> e.p2).collect(Collectors.joining("、"))).append(",");
		}
		return sb.toString();
	}

	@Override
	public OrgStructPlan getOrgStructPlan() {
		SceneInfo sceneInfo = this.getCheckScenario(false);
		return sceneInfo == null ? null : OrgStructPlanHelper.getOrgStruct(sceneInfo.getOrgStructPlan());
	}

	/**
	 * Defaults to ONLY when the range field is unset.
	 */
	protected RangeEnum getRangeEnum() {
		RangeEnum rangeEnum = RangeEnum.ONLY;
		Object range = getModel().getValue("range");
		if (range != null) {
			rangeEnum = RangeEnum.getRangeByVal(range.toString());
		}
		return rangeEnum;
	}

	/**
	 * Defaults to NUMNAME when the org display type is unset.
	 */
	protected ShowTypeEnum getShowTypeEnum() {
		ShowTypeEnum showTypeEnum = ShowTypeEnum.NUMNAME;
		Object showType = getModel().getValue("showorgtype");
		if (showType != null) {
			showTypeEnum = ShowTypeEnum.getShowTypeByValue(showType.toString());
		}
		return showTypeEnum;
	}

	protected TreeView getTreeView() {
		return (TreeView) this.getView().getControl("treeviewap");
	}

	/**
	 * Built once and then reused until resetColumns clears it.
	 */
	protected CheckCreateColumnParam getCreateColumnParam() {
		if (createColumnParam == null) {
			createColumnParam = this.initCreateColumnParam();
		}
		return createColumnParam;
	}

	protected CheckCreateColumnParam initCreateColumnParam() {
		return new CheckCreateColumnParam();
	}

	protected void resetColumns() {
		createColumnParam = null;
	}

	/**
	 * Gives the platform a clone of the original main entity type. A clone failure is rethrown as
	 * an unchecked exception.
	 */
	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * True when there is no scenario, when IDUtils.isNull judges its id as null, or when its data
	 * sits in the ORM database. This choice selects the platform query path and keeps column
	 * filtering and sorting.
	 */
	private boolean isCurrentBook() {
		return this.getScenario() == null
				|| IDUtils.isNull(this.getScenario().p1)
				|| CheckDBServiceHelper.isOrmDBType(this.getScenario().p1);
	}

}
