/*
 * Edit-form logic for a balance computation plan. The plan holds a period range, a source period,
 * dimension filter rows, an optional schedule and, when saving into another model, field-mapping
 * rows from the balance model to a chosen target data table. F7 hooks narrow each picker by the
 * current form state, property-change handlers reset fields that depend on what changed, and save
 * and compute are gated by checks. Running a computation first requires a saved plan, then marks
 * it enabled and hands a task to BalanceComputeHelper. A schedule created from the form but never
 * saved is deleted when the form closes.
 */
package kd.epm.epdm.formplugin.balance;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.FieldInfo;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.dataengine.computing.funcs.map.BalanceMapFunction;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.enums.status.StatusEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ScheduleUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epdm.business.accountorg.AccountOrgHelper;
import kd.epm.epdm.business.balance.BalanceComputeHelper;
import kd.epm.epdm.business.etl.mapping.SimilarityPair;
import kd.epm.epdm.business.importscheme.EPDMImportSchemeHelper;
import kd.epm.epdm.common.enums.CompareTypeEnum;
import kd.epm.epdm.common.enums.DataModelPresetLabelEnum;
import kd.epm.epdm.common.form.FormOpener;
import kd.epm.epdm.formplugin.etl.util.DataQueryUtil;

/**
 * 余额计算方案.编辑界面插件
 */
public class EPMLBalancePlanEditPlugin extends AbstractBaseFormPlugin implements ClickListener, BeforeF7SelectListener {

	/**
	 * Used only to record failures while deleting an orphaned schedule on close.
	 */
	private static final Log log = LogFactory.getLog(EPMLBalancePlanEditPlugin.class);

	private static final String BTN_SAVE = "save";
	private static final String BTN_COMPUTE = "btn_compute_immediately";
	private static final String BTN_AUTOMAPPING = "automapping";
	private static final String f7_periodstart = "periodstart";
	private static final String f7_periodend = "periodend";
	/**
	 * Source period: same period type as the start period, with a year earlier than the start
	 * period.
	 */
	private static final String f7_period_src = "periodsrc";//来源期间：与开始期间周期类型一致且年份小于开始期间
	private static final String f7_filter_field_dim = "filter_field";
	private static final String filter_value = "filter_value";

	private static final String f7_schedule = "schedule";
	private static final String CallBack_Schedule = "CallBack_Schedule";

	/**
	 * Excluded field codes, seeded from BalanceMapFunction.fields_system. The set is static, so
	 * every instance of this plugin shares it, and getFieldsHide adds two more codes to it on each
	 * call; set semantics keep repeated additions from duplicating.
	 */
	private static final Set<String> fields_hide = new HashSet<>(BalanceMapFunction.fields_system);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The filter value cell opens a custom picker on click instead of a plain text edit; see
		// click and showFilterValueF7.
		addClickListeners(filter_value);
		// The schedule field is registered as well so its F7 can be cancelled and replaced by the
		// schedule creation page.
		EpbsControlUtils.addF7SelectListener(this.getView(), this, f7_periodstart,
				f7_periodend, f7_period_src, f7_filter_field_dim,"tar_column", "src_column", "tarmodel",f7_schedule
		);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// A new plan starts with both the filter rows and the mapping rows empty.
		this.init();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		switch (operateKey) {
			case BTN_COMPUTE:
				// Computing works on the saved plan, so any unsaved edit cancels the operation
				// here and compute never runs for it.
				if(this.getModel().getDataChanged()) {
					this.getView().showTipNotification(ResManager.loadKDString("请保存方案后再计算。", "EPMLBalancePlanEditPlugin_1", "epm-epml-formplugin"));
					args.setCancel(true);
				}
				break;
			case BTN_SAVE:
				// A save goes through only when check accepts every mapping and filter rule.
				if(!this.check()) args.setCancel(true);
				break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		super.afterDoOperation(eventArgs);
		String operateKey = eventArgs.getOperateKey();
		switch (operateKey) {
		case BTN_COMPUTE:
			// The computation is launched only after the platform reports the operation itself as
			// successful.
			if (eventArgs.getOperationResult().isSuccess()) {
				this.compute();
			}
			break;
		case BTN_AUTOMAPPING:
			this.autoMapping();
			break;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String f7key = evt.getProperty().getName();
		DynamicObject periodstartDyn = (DynamicObject) this.getModel().getValue(f7_periodstart);
		DynamicObject periodendDyn = (DynamicObject) this.getModel().getValue(f7_periodend);
		switch (f7key) {
		// The start period can come from any period whose outline is enabled.
		case f7_periodstart:
			evt.getCustomQFilters().add(AccountOrgHelper.get().getEnableFilter("periodoutline.enable"));
			break;
		case f7_periodend:
			if (null == periodstartDyn) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择开始期间。",
						"EPMLBalancePlanEditPlugin_2", "epm-epml-formplugin"));
				evt.setCancel(true);
				return;
			}
			//期间大纲与开始期间一致
			evt.getCustomQFilters().add(new QFilter("periodoutline","=",
					periodstartDyn.getDynamicObject("periodoutline").getPkValue()));
			//期间月最小值为开始期间月
			evt.getCustomQFilters().add(new QFilter("periodnumber",">=",
					periodstartDyn.getInt("periodnumber")));
			evt.getCustomQFilters().add(AccountOrgHelper.get().getEnableFilter("periodoutline.enable"));
			break;
		case f7_period_src:
			if (null == periodstartDyn || null == periodendDyn) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择开始期间、结束期间。", "EPMLBalancePlanEditPlugin_3", "epm-epml-formplugin"));
				evt.setCancel(true);
				return;
			}
			//周期类型一致
			evt.getCustomQFilters().add(new QFilter("periodtype","=",
					periodstartDyn.getDynamicObject("periodtype").getPkValue()));
			//年份<开始期间
			evt.getCustomQFilters().add(new QFilter("periodyear","<",
					periodstartDyn.getInt("periodyear")));
			evt.getCustomQFilters().add(AccountOrgHelper.get().getEnableFilter("periodoutline.enable"));
			break;
		case f7_filter_field_dim:
			// Dimension filters draw from the voucher model's preset fields. Only
			// dimension-labelled fields or the entity field are allowed, and the period field is
			// excluded because the plan's own period range already covers it.
			evt.getCustomQFilters().add(new QFilter(EpdmDmPresetEnum.datamodel.s(), "=", DataModelPresetEnum.T_EPM_VOUCHER.getId()));
			evt.getCustomQFilters().add(new QFilter(EpdmDmPresetEnum.label.s(), "=", DataModelPresetLabelEnum.DIM.getValue()).or(EpdmDmPresetEnum.field.s(),"=","fentity"));
			evt.getCustomQFilters().add(new QFilter(EpdmDmPresetEnum.field.s(), "!=", "fperiod"));
			evt.getFormShowParameter().setCaption(ResManager.loadKDString("维度列表", "EPMLBalancePlanEditPlugin_4", "epm-epml-formplugin"));
			break;
		case "tar_column":
			DynamicObject tarmodelDyn = (DynamicObject) this.getModel().getValue("tarmodel");
			if (null == tarmodelDyn) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择目标模型。", "EPMLBalancePlanEditPlugin_5", "epm-epml-formplugin"));
				evt.setCancel(true);
				return;
			}
			// Offers the target model's fields minus the system fields, the target primary key
			// (passing true adds it) and any field already picked in a mapping row. This also
			// means two rows can never hold the same target column.
			evt.getCustomQFilters().add(new QFilter(EpdmDmPresetEnum.datamodel.s(), "=", tarmodelDyn.getPkValue()));
			// getFieldsHide(true) reads tarmodel, so the null check above has to run before this
			// call.
			evt.getCustomQFilters().add(new QFilter(EpdmDmPresetEnum.field.s(), "not in", this.getFieldsHide(true)));
			evt.getCustomQFilters().add(new QFilter(EpdmDmPresetEnum.field.s(), "not in", this.getFieldsSelect("tar_column")));
			evt.getFormShowParameter().setCaption(ResManager.loadKDString("字段列表", "EPMLBalancePlanEditPlugin_8", "epm-epml-formplugin"));
			break;
		case "src_column":
			// Source columns come from the balance model, limited to the fields allowed as save-as
			// sources and to those no other mapping row has picked yet.
			evt.getCustomQFilters().add(new QFilter(EpdmDmPresetEnum.datamodel.s(), "=", DataModelPresetEnum.T_EPM_BALANCE.getId()));
			evt.getCustomQFilters().add(new QFilter(EpdmDmPresetEnum.field.s(), "in", BalanceComputeHelper.getSaveAsSrcFields()));
			evt.getCustomQFilters().add(new QFilter(EpdmDmPresetEnum.field.s(), "not in", this.getFieldsHide()));
			evt.getCustomQFilters().add(new QFilter(EpdmDmPresetEnum.field.s(), "not in", this.getFieldsSelect("src_column")));
			evt.getFormShowParameter().setCaption(ResManager.loadKDString("字段列表", "EPMLBalancePlanEditPlugin_8", "epm-epml-formplugin"));
			break;
		case "tarmodel":
			// The balance and voucher models can't be targets; only data-table resources can.
			evt.getCustomQFilters().add(new QFilter(EpdmDatamodelEnum.id.s(), "not in", Lists.newArrayList(
					DataModelPresetEnum.T_EPM_BALANCE.getId(),DataModelPresetEnum.T_EPM_VOUCHER.getId())));
			evt.getCustomQFilters().add(new QFilter("type", "=", ResourceTypeEnum.DataTable.getNumber()));//数据表类型
			break;
		case f7_schedule:
			// The normal schedule list is not shown; openSchedulelPage opens a creation or edit
			// page, and CallBack_Schedule delivers the result.
			evt.setCancel(true);
			this.openSchedulelPage();
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData changeData = e.getChangeSet()[0];
		switch (propName) {
		case "saveas":
			// Turning off save-as drops every mapping row, since check only inspects mappings when
			// save-as is on.
			if (!(boolean) this.getValue("saveas")) {
				this.getModel().deleteEntryData("mapping_entries");
			}
			break;
		case f7_periodstart:
			// A new start period clears the end and source periods, because both pickers filter on
			// the start period's outline, number, type and year.
			if (null != changeData.getNewValue()) {
				this.setValue(f7_periodend, null);
				this.setValue(f7_period_src, null);
			}
			break;
		case "tarmodel":
			// Changing the target model rebuilds the mapping rows from the new model's fields; a
			// null model just empties them.
			this.initMappingByTarmodel((DynamicObject) changeData.getNewValue());
			break;
		case filter_value:
			this.cleanFilterValue((String) changeData.getNewValue());
			break;
		}
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String ckey = ((Control) evt.getSource()).getKey();
		int row = this.getCurRow();
		switch (ckey) {
		case filter_value:
			// The current filters row supplies the chosen dimension field and its existing value
			// for the picker.
			DynamicObject filtersEntity = this.getModel().getEntryRowEntity("filters", row);
			this.showFilterValueF7(ckey, filtersEntity);
			break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		switch (actionId) {
			// Results of the filter-value picker go through setValue, which acts only on
			// organisation rows.
			case filter_value:this.setValue(event.getReturnData());
				break;
			case "CallBack_BalanceCompute":
				// Results from the compute task page are handed to BalanceComputeHelper.
				BalanceComputeHelper.balanceComputeTaskCloseCallBack(this.getView(), event.getReturnData(),
						new AtomicReference<>());
				break;
			case CallBack_Schedule:
				// Only a DynamicObject return is taken as the saved schedule; any other return
				// data leaves the field unchanged.
				if (event.getReturnData() instanceof DynamicObject) {//任务中心定时任务
					this.getModel().setValue(f7_schedule, ((DynamicObject) event.getReturnData()).getPkValue());
				}
				break;
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Runs on every close so a schedule made for an unsaved plan doesn't outlive the form.
		this.deleteSchedule();
	}

	private int getCurRow() {
		return this.getModel().getEntryCurrentRowIndex("filters");
	}

	/**
	 * Fills the current filter row from picker results. Only when the row's field is the
	 * organisation field and the result is a row selection does it look up organisation numbers by
	 * id and store them comma-joined. Example: two selected organisations numbered A01 and B02
	 * give a value like "A01,B02". Null or other return data changes nothing.
	 */
	protected void setValue(Object returnData) {
		if (null == returnData) return;
		int row = this.getCurRow();
		DynamicObject field = (DynamicObject) this.getModel().getValue(BalanceComputeHelper.filtersEntityKey.getField(), row);
		if (null != field && "fentity".equals(field.getString(EpdmDmPresetEnum.field.s()))) {//组织
			if (returnData instanceof ListSelectedRowCollection) {
				ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
				List<Long> orgIds = selectedRows.stream().map(e->(Long)e.getPrimaryKeyValue()).collect(Collectors.toList());
				Map<Long, String> numbers = AccountOrgHelper.get().queryAccountorgIdNumber(orgIds);
				this.getModel().setValue(filter_value, String.join(",", numbers.values()), row);
				return;
			}
		}
	}

	/**
	 * Builds an organisation id-to-number map from the filter rows, while dimFiltersNoOrg collects
	 * the remaining filters for the task information. If checkOrg returns a message, it is shown
	 * and nothing is computed. Otherwise the plan is marked enabled and a task is created, whose
	 * close result returns through "CallBack_BalanceCompute".
	 */
	protected void compute() {
		DynamicObjectCollection entries = this.getModel().getEntryEntity("filters");
		DynamicObjectCollection dimFiltersNoOrg = BalanceComputeHelper.buildFilterCollection(BalanceComputeHelper.filtersEntityKey);//去除组织的其余过滤：用于创建任务信息
		Map<Long, String> orgIdNumbers = BalanceComputeHelper.getFiltersOrgs(entries, dimFiltersNoOrg, BalanceComputeHelper.filtersEntityKey);
		Optional<String> checkResult = BalanceComputeHelper.checkOrg(orgIdNumbers);
		if (checkResult.isPresent()) {
			this.getView().showTipNotification(checkResult.get());
			return;
		}
		this.updatePlanEnable();//更新方案启用标志
		BalanceComputeHelper.createTask(this, "CallBack_BalanceCompute", this.getModel().getDataEntity(),
				orgIdNumbers, dimFiltersNoOrg, BalanceComputeHelper.filtersEntityKey);
	}

	protected void init() {
		this.getModel().deleteEntryData("filters");
		this.getModel().deleteEntryData("mapping_entries");
	}

	/**
	 * Writes the enabled status to storage only when it isn't already set. It then mirrors it in
	 * the entity and resets the changed flag, so this change alone doesn't trip the unsaved check
	 * in beforeDoOperation or count as an edit in deleteSchedule.
	 */
	protected void updatePlanEnable() {
		String enable = StatusEnum.ENABLE.getCode();
		if (!enable.equals(this.getModel().getDataEntity().get("enable"))) {
			BalanceComputeHelper.updatePlanEnable((Long) this.getModel().getDataEntity().getPkValue(), enable);
			this.getModel().getDataEntity().set("enable", enable);
			this.getModel().setDataChanged(false);
		}
	}

	/**
	 * Makes one mapping row per preset field of the target model, excluding system fields and the
	 * target primary key, and puts each field id into tar_column in query order. Source columns
	 * are left empty for the user or autoMapping to fill.
	 */
	protected void initMappingByTarmodel(DynamicObject datamodel) {
		this.getModel().deleteEntryData("mapping_entries");
		if (null == datamodel) return;
		QFilter filter = new QFilter(EpdmDmPresetEnum.datamodel.name(), "=", datamodel.getPkValue());
		filter.and(EpdmDmPresetEnum.field.s(), "not in", this.getFieldsHide(true));
		DynamicObjectCollection presetFields = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.id.s(), filter.toArray());
		if (CollectionUtils.isNotEmpty(presetFields)) {
			this.getModel().batchCreateNewEntryRow("mapping_entries", presetFields.size());
			int index = 0;
			for (DynamicObject field : presetFields) {
				this.getModel().setValue("tar_column", field.getLong(EpdmDmPresetEnum.id.s()),index++);
			}
		}
	}

	/**
	 * 排除系统字段
	 */
	protected Set<String> getFieldsHide() {
		return this.getFieldsHide(false);
	}
	/**
	 * With isTar true and a primary-key field on the current target model, it returns a copy of
	 * the shared set plus that key's field code, so the key isn't added to the shared set.
	 * Otherwise it returns the shared set itself. It requires tarmodel to be set when isTar is
	 * true.
	 */
	protected Set<String> getFieldsHide(boolean isTar) {
		fields_hide.add(ErTableColEnum.COLLECTTASK.getCode());
		fields_hide.add("fperiodtype");
		if (isTar) {
			DynamicObject pkid = BalanceComputeHelper.getDataModelPKField((Long) ((DynamicObject)this.getValue("tarmodel")).getPkValue());
			if (null != pkid) {
				Set<String> tarFields = new HashSet<>(fields_hide);
				tarFields.add(pkid.getString(EpdmDmPresetEnum.field.s()));
				return tarFields;
			}
		}
		return fields_hide;
	}

	/**
	 * 获取当前分录已选字段:排除已选项
	 */
	protected List<String> getFieldsSelect(String ckey) {
		// Collects the field codes of every mapping row that has ckey set, the current row
		// included.
		DynamicObjectCollection entries = this.getModel().getEntryEntity("mapping_entries");
		return entries.stream().filter(e -> null != e.get(ckey))
				.map(e -> e.getDynamicObject(ckey).getString(EpdmDmPresetEnum.field.s())).collect(Collectors.toList());
	}

	/**
	 * Save rules. With save-as on: at least one mapping row; source fields that include both
	 * fperiod and fentity; a target model holding fsourcetype and fbatchno; a primary key, if
	 * present, of type long or bigint; and matching data types for each row. The filter rows are
	 * checked whether save-as is on or not, and the first failure shows a tip and stops.
	 */
	protected boolean check() {
		boolean saveAs = (boolean) this.getModel().getValue("saveas");
		if (saveAs) {
			DynamicObjectCollection entries = this.getModel().getEntryEntity("mapping_entries");
			if (CollectionUtils.isEmpty(entries)) {
				this.getView().showTipNotification(ResManager.loadKDString("请配置字段映射。", "EPMLBalancePlanEditPlugin_9", "epm-epml-formplugin"));
				return false;
			}
			List<String> srcFields = entries.stream().filter(e -> null != e.get("src_column"))
					.map(e -> e.getDynamicObject("src_column").getString(EpdmDmPresetEnum.field.s())).collect(Collectors.toList());
			if (!srcFields.contains("fperiod")) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("请配置来源字段为“%s”的字段映射。","EPMLBalancePlanEditPlugin_10", "epm-epml-formplugin"), "fperiod"));
				return false;
			}
			if (!srcFields.contains("fentity")) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("请配置来源字段为“%s”的字段映射。","EPMLBalancePlanEditPlugin_10", "epm-epml-formplugin"), "fentity"));
				return false;
			}

			DynamicObjectCollection tarFields = BalanceComputeHelper.getAllTarModelFields(((DynamicObject)this.getValue("tarmodel")).getPkValue());
			Set<String> fields = tarFields.stream().map(e -> e.getString(EpdmDmPresetEnum.field.s())).collect(Collectors.toSet());
			if (!fields.contains("fsourcetype")) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("目标模型缺少来源类型字段“fsourcetype”。", "EPMLBalancePlanEditPlugin_11", "epm-epml-formplugin"), "fperiod"));
				return false;
			}
			if (!fields.contains("fbatchno")) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("目标模型缺少批次号字段“fbatchno”。", "EPMLBalancePlanEditPlugin_12", "epm-epml-formplugin"), "fperiod"));
				return false;
			}

			DynamicObject pkid = BalanceComputeHelper.getDataModelPKField(tarFields);
			// When no primary-key field exists, datstype stays empty and the type check below is
			// skipped.
			String datstype = null != pkid?pkid.getString(EpdmDmPresetEnum.datatype.s()):"";//主键的数据类型
			if (null != pkid && !DataModelFieldDataTypeEnum.LONG.name().equalsIgnoreCase(datstype) &&
					!DataModelFieldDataTypeEnum.BIGINT.name().equalsIgnoreCase(datstype)) {
				this.getView().showTipNotification(ResManager.loadKDString("目标模型主键类型不为“long：长整数”。",
						"EPMLBalancePlanEditPlugin_18", "epm-epml-formplugin"));
				return false;
			}
			if (!this.checkFixedValueDataType(entries)) return false;
		}
		return this.checkFilterEntry();
	}

	//来源字段、直接赋值和目标字段数据类型校验
	protected boolean checkFixedValueDataType(DynamicObjectCollection mappingEntries) {
		boolean validate = true;
		DynamicObject tarmodelDyn = (DynamicObject) this.getModel().getValue("tarmodel");
		// Reads database column metadata for the target model (id 0 if none is chosen), used to
		// get the column lengths checked for fixed values.
		Map<String, FieldInfo> fieldInfoMap = BalanceComputeHelper.getDbFieldInfos(null != tarmodelDyn?(long) tarmodelDyn.getPkValue():0);
		for (int i=0; i<mappingEntries.size(); i++) {
			DynamicObject mappingEntry = (DynamicObject) mappingEntries.get(i);
			DynamicObject srcField = mappingEntry.getDynamicObject("src_column");
			DynamicObject tarField = mappingEntry.getDynamicObject("tar_column");
			String srcFieldDataType = null != srcField?srcField.getString(EpdmDmPresetEnum.datatype.s()):null;
			// The target type is converted to the same type vocabulary as the source field before
			// the two are compared.
			String tarFieldDataType = DataModelFieldDataTypeEnum.iscxToEpdmType(tarField.getString(EpdmDmPresetEnum.datatype.s()));
			String tarFieldField = tarField.getString(EpdmDmPresetEnum.field.s());
			// A row with no source column skips the type comparison, so a row may rely on a fixed
			// value alone.
			if (null != srcField && !srcFieldDataType.equals(tarFieldDataType)) {
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("第%1$s行：来源字段“%2$s”数据类型“%3$s”与目标字段数据类型“%4$s”不匹配。",
								"EPMLBalancePlanEditPlugin_13", "epm-epml-formplugin"), (i+1),
						srcField.getString(EpdmDmPresetEnum.field.s()), srcFieldDataType, tarFieldDataType));
				validate = false;
				break;
			}
			String fixedValue = mappingEntry.getString("fixed_value");
			if (StringUtils.isNotEmpty(fixedValue)) {//直接赋值
				FieldInfo fieldInfo = fieldInfoMap.get(tarFieldField);
				// A null result from conversionValue means the fixed value can't be stored in the
				// target column's type and length. A missing column gives length 0.
				if (null == EPDMImportSchemeHelper.conversionValue(fixedValue,
						null != fieldInfo?fieldInfo.getDataLength():0,tarFieldDataType)) {
					this.getView().showTipNotification(String.format(
							ResManager.loadKDString("第%1$s行：直接赋值“%2$s”与目标字段数据类型“%3$s”不匹配。",
									"EPMLBalancePlanEditPlugin_14", "epm-epml-formplugin"), (i+1),
							fixedValue, tarFieldDataType));
					validate = false;
					break;
				}
			}
		}
		return validate;
	}

	/**
	 * Opens the multi-select account organisation picker for organisation rows only. The stored
	 * numbers are parsed back to ids so the current selection appears pre-checked. Example: " A01,
	 * ,B02" trims to {A01, B02}. ckey becomes the action id, so the result comes back through
	 * closedCallBack.
	 */
	protected void showFilterValueF7(String ckey, DynamicObject filtersEntity) {
		DynamicObject field = filtersEntity.getDynamicObject(BalanceComputeHelper.filtersEntityKey.getField());
		String value = filtersEntity.getString(BalanceComputeHelper.filtersEntityKey.getValue());
		if (null != field && "fentity".equals(field.getString(EpdmDmPresetEnum.field.s()))) {//组织
			Set<String> orgNumbers = StringUtils.isNotEmpty(value)? Arrays.asList(value.split(",")).stream().map(e->e.trim())
					.filter(e->StringUtils.isNotEmpty(e)).collect(Collectors.toSet())
					:Collections.emptySet();
			Set<Long> selectedIds = CollectionUtils.isNotEmpty(orgNumbers)?
					AccountOrgHelper.get().queryAccountorgIdNumber(orgNumbers, null).keySet()
					:Collections.emptySet();
			FormOpener.showF7(this, "epml_accountorg",
					"55%", "70%", true, selectedIds.toArray(), ckey, null,
					Lists.newArrayList(AccountOrgHelper.get().getEnableFilter()));
		}
	}

	//比较方式为空或不为空时：清空比较值
	protected void cleanFilterValue(String value) {
		// Null or empty input does nothing, so clearing the value below doesn't loop back into
		// another clear.
		if (StringUtils.isNotEmpty(value)) {
			String compare = (String) this.getModel().getValue(BalanceComputeHelper.filtersEntityKey.getCompare(), this.getCurRow());
			CompareTypeEnum cType = CompareTypeEnum.get(compare);
			if (cType == CompareTypeEnum.IS_NULL || cType == CompareTypeEnum.IS_NOT_NULL) {
				this.getModel().setValue(filter_value,null,this.getCurRow());
			}
		}
	}

	/**
	 * Stops at the first filter row, reported one-based, whose value is empty while its comparison
	 * is neither IS_NULL nor IS_NOT_NULL. Those two comparisons are the only ones that need no
	 * value.
	 */
	protected boolean checkFilterEntry() {
		boolean validate = true;
		DynamicObjectCollection filterEntries = this.getModel().getEntryEntity("filters");
		for (int i=0; i<filterEntries.size(); i++) {
			DynamicObject filterEntry = (DynamicObject) filterEntries.get(i);
			String compare = filterEntry.getString(BalanceComputeHelper.filtersEntityKey.getCompare());
			String value = filterEntry.getString(BalanceComputeHelper.filtersEntityKey.getValue());
			if (StringUtils.isEmpty(value) && !CompareTypeEnum.IS_NULL.getName().equals(compare)
					&& !CompareTypeEnum.IS_NOT_NULL.getName().equals(compare)) {
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("过滤设置第%1$s行：比较值为空。",
								"EPMLBalancePlanEditPlugin_15", "epm-epml-formplugin"), (i+1)));
				validate = false;
				break;
			}
		}
		return validate;
	}

	/**
	 * A schedule needs a name and both the start and end periods before it can be created.
	 */
	protected boolean checkOpenSchedule() {
		String name = this.getModel().getValue("name").toString();
		if (StringUtils.isEmpty(name)) {//名称不能为空
			this.getView().showTipNotification(ResManager.loadKDString("请输入名称。",
					"EPMLBalancePlanEditPlugin_16", "epm-epml-formplugin"));
			return false;
		}
		DynamicObject periodstartDyn = (DynamicObject) this.getModel().getValue(f7_periodstart);
		DynamicObject periodendDyn = (DynamicObject) this.getModel().getValue(f7_periodend);
		if (null == periodstartDyn || null == periodendDyn) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择开始期间、结束期间。",
					"EPMLBalancePlanEditPlugin_3", "epm-epml-formplugin"));
			return false;
		}
		return true;
	}

	//快速新增定时任务
	protected void openSchedulelPage() {
		if (this.checkOpenSchedule()) {
			String name = this.getModel().getValue("name").toString();
			Long planId = (Long) this.getModel().getDataEntity().getPkValue();
			// A new plan has no key yet, so a global id is generated and set on the entity,
			// letting the schedule refer to the plan before its first save.
			if (IDUtils.isNull(planId)) {//新增状态，没有主键
				planId = DBServiceHelper.genGlobalLongId();
				this.getModel().getDataEntity().set("id",planId);
			}
			DynamicObject scheduleDyn = (DynamicObject)this.getView().getModel().getValue(f7_schedule);
			// Passing the current schedule id, if one exists, opens the page for that schedule
			// rather than a new one.
			Object scheduleId = null != scheduleDyn?scheduleDyn.getPkValue():null;
			BillShowParameter parameter = BalanceComputeHelper.openSchedulePage(planId, scheduleId, name);
			parameter.setCloseCallBack(new CloseCallBack(this, CallBack_Schedule));
			this.getView().showForm(parameter);
		}
	}

	//离开界面时：删除定时任务
	protected void deleteSchedule() {
		try {
			DynamicObject scheduleDyn = (DynamicObject) this.getModel().getValue(f7_schedule);
			// Acts only when a schedule is set and the form has unsaved changes. The schedule is
			// deleted only if the stored plan is missing or has no schedule. Example: a new plan
			// given a schedule and closed without saving has no stored row, so its schedule is
			// deleted. A stored plan that already had a schedule keeps it.
			if (null != scheduleDyn && this.getModel().getDataChanged()) {//新生成、历史方案重新修改过
				String scheduleId = (String) scheduleDyn.getPkValue();
				DynamicObject dyn = QueryServiceHelper.queryOne("epml_balance_plan", "id,schedule",
						new QFilter("id","=", this.getModel().getDataEntity().getPkValue()).toArray());
				if (null == dyn || StringUtils.isEmpty(dyn.getString(f7_schedule))) {//原先为空
					ScheduleUtil.deleteSchedule(Lists.newArrayList(scheduleId));
					this.getModel().setValue(f7_schedule,null);
				}
			}
		} catch (Exception e) {
			log.error("deleteSchedule error",e);
		}
	}

	//根据目标模型相同字段自动关联 与 源模型
	protected void autoMapping() {
		DynamicObject tarmodelDyn = (DynamicObject) this.getModel().getValue("tarmodel");
		if (null == tarmodelDyn) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择目标模型。",
					"EPMLBalancePlanEditPlugin_5", "epm-epml-formplugin"));
			return;
		}
		String tarFieldName = EpdmDmPresetEnum.field.s();
		DynamicObjectCollection tarObjects = this.getModel().getEntryEntity("mapping_entries");
		QFilter filter = new QFilter(EpdmDmPresetEnum.datamodel.s(), "=", DataModelPresetEnum.T_EPM_BALANCE.getId());
		filter.and(EpdmDmPresetEnum.field.s(), "in", BalanceComputeHelper.getSaveAsSrcFields());
		filter.and(EpdmDmPresetEnum.field.s(), "not in", this.getFieldsHide());
		DynamicObjectCollection srcObjects = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(),
				String.join(",", EpdmDmPresetEnum.id.s(), EpdmDmPresetEnum.field.s())
				, filter.toArray());
		// Maps each source field code to its id; if a code appears twice, the first id is kept.
		Map<String, Long> srcFieldMap = srcObjects.stream().collect(Collectors.toMap(e->e.getString(EpdmDmPresetEnum.field.s())
				, e->e.getLong(EpdmDmPresetEnum.id.s()), (v1, v2) -> v1));
		Map<String, SimilarityPair<DynamicObject, String>> mappingRs = new HashMap<>(16);
		Map<String, Double> maxRatioMap = new HashMap<>(16);
        //相似度计算
        for (DynamicObject row : tarObjects) {
			DynamicObject tar = row.getDynamicObject("tar_column");
			if (null != tar) {
				String tarCol = tar.getString(tarFieldName);
				for (String srcCol : srcFieldMap.keySet()) {
					// Similarity results build up in mappingRs and maxRatioMap across all target
					// and source pairs.
					DataQueryUtil.calculateSimilarity(mappingRs, maxRatioMap, tarCol, srcCol, tar);
				}
			}
		}
		for (int i=0; i<tarObjects.size(); i++) {
			DynamicObject dy = ((DynamicObject) tarObjects.get(i)).getDynamicObject("tar_column");
			if (null != dy) {
				// Each row's best match is looked up by its target field code, and the pair's
				// value is the source field code. Rows without a match keep their current source
				// column, and the success tip is shown either way.
				SimilarityPair<DynamicObject, String> rs = mappingRs.get(dy.getString(tarFieldName));
				if (null != rs) {
					String mapping = rs.getValue();
					this.getModel().setValue("src_column", srcFieldMap.get(mapping), i);
				}
			}
		}
		this.getView().showSuccessNotification(ResManager.loadKDString("自动映射成功。",
				"EPMLBalancePlanEditPlugin_17", "epm-epml-formplugin"));
	}
}
