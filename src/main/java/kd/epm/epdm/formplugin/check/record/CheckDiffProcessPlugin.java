/*
 * Runs the manual difference-processing page for one reconciliation record. It loads the record's
 * unconfirmed detail rows into two grids: own side with my_ columns and counterparty with op_
 * columns. Users can add, copy, delete, edit, save, auto-match and confirm those rows. Columns are
 * built once when form data is created, and save, confirm, unconfirm, auto-match and the refresh
 * button all end in refreshEntryEntityWithSubPage, which reloads both grids, re-locks rows,
 * recomputes the selected-amount labels and sets button states. Confirmed rows are shown on an
 * embedded confirm page, which is sent a refreshEntryEntity command after those reloads and a
 * getSelectIds command for unconfirm. Confirmation requires the selected rows that are unconfirmed
 * and have no difference type to balance, either debit against credit or cash inflow against
 * outflow.
 */
package kd.epm.epdm.formplugin.check.record;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.check.AccountInfo;
import kd.epm.epbs.business.check.AccountServiceHelper;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.check.AccountTypeEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.pageinteraction.CommandParam;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.check.model.f7.DimParamter;
import kd.epm.epdm.business.check.model.f7.RefFieldF7Parameter;
import kd.epm.epdm.business.check.model.f7.RefFieldF7Result;
import kd.epm.epdm.business.check.model.record.CheckTmpl;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.servicehelper.CheckCommonServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckDiffProcessHelper;
import kd.epm.epdm.business.check.servicehelper.CheckRecordHelper;
import kd.epm.epdm.business.check.util.CheckF7Util;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.enums.CheckConfirmTypeEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.enums.CheckStatusEnum;
import kd.epm.epdm.common.check.util.CheckCommonUtil;

/**
 * 差异处理
 */
public class CheckDiffProcessPlugin extends AbstractCheckDiffPlugin implements RowClickEventListener {

	/**
	 * Grid key for own-side detail rows; its columns carry the my_ prefix, which closedCallBack
	 * maps back to this grid.
	 */
	public static final String MYENTRYENTITY = "myentryentity";
	/**
	 * Grid key for counterparty detail rows, whose columns carry the op_ prefix.
	 */
	public static final String OPENTRYENTITY = "opentryentity";

	@Override
	public void initialize() {
		super.initialize();
		// Both grids get the same handlers: data binding re-locks rows, and row clicks recompute
		// the selected totals.
		EntryGrid entity1 = this.getControl(MYENTRYENTITY);
		entity1.addDataBindListener(this);
		entity1.addRowClickListener(this);
		EntryGrid entity2 = this.getControl(OPENTRYENTITY);
		entity2.addDataBindListener(this);
		entity2.addRowClickListener(this);
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Toolbar buttons of the page and of both grids go through itemClick; the keys from
		// getClickKeys are the base-data fields that open an F7 picker in click.
		this.addItemClickListeners("toolbarap", "advcontoolbarap","advcontoolbarap1");
		this.addClickListeners(getClickKeys().toArray(new String[0]));
	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Labels and columns are set up before refreshEntryEntity fills rows, and the confirm page
		// is loaded last into the tab that the refresh activates when no unconfirmed rows remain.
		List<Field> fields = CheckDiffProcessHelper.getEntryFieldByParam(this.getSceneId(), this.getCheckTmplId());
		initAmountLabel();
		createEntryColumns(fields);
		refreshEntryEntity(fields);
		showConfirmEntryView();//显示已确认
	}

	private void showConfirmEntryView() {
		FormShowParameter fs = new FormShowParameter();
		// Embeds the confirm page inside the tabpageap1 container, passing this form's custom
		// parameters plus viewType so it works on the same record; the page id is obtained through
		// getPageIdAndCache keyed by the form id.
		fs.getOpenStyle().setShowType(ShowType.InContainer);
		fs.getOpenStyle().setTargetKey("tabpageap1");
		fs.setFormId("epml_checkdiffconfirmpage");
		fs.setPageId(getPageIdAndCache(getPageCache(), fs.getFormId()));
		fs.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
		fs.setCustomParam("viewType", this.getFormCustomParam("viewType"));
		this.getView().showForm(fs);
	}

	/**
	 * 初始化金额标签
	 */
	private void initAmountLabel() {
		// Cash-flow templates total amounts by inflow and outflow accounts, other templates by
		// debit and credit, so the captions follow the same split as changeSelectedAmountLabel.
		if(getCheckTmpl().isCashFlowCheck()) {
			((Label)this.getControl("labelapmy1")).setText(ResManager.loadKDString("已勾选现金流入科目金额合计：", "CheckDiffProcessPlugin_1", "epm-epml-formplugin"));
			((Label)this.getControl("labelapmy3")).setText(ResManager.loadKDString("已勾选现金流出科目金额合计：", "CheckDiffProcessPlugin_2", "epm-epml-formplugin"));
		}else {
			((Label)this.getControl("labelapmy1")).setText(ResManager.loadKDString("已勾选借方金额合计：", "CheckDiffProcessPlugin_3", "epm-epml-formplugin"));
			((Label)this.getControl("labelapmy3")).setText(ResManager.loadKDString("已勾选贷方金额合计：", "CheckDiffProcessPlugin_4", "epm-epml-formplugin"));
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Editing any amount column changes the running totals, so only the labels are refreshed;
		// endsWith lets both my_ and op_ amount columns match.
		if (name.endsWith(BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField()) || name.endsWith(BaseDataFieldEnum.VOUCHER_FIELD_FCREDITLOCAL.getField()) || name.endsWith(BaseDataFieldEnum.VOUCHER_FIELD_FDEBITLOCAL.getField())) {		
			changeSelectedAmountLabel();
		}else if (name.startsWith("my_") || name.startsWith("op_")) {
			// Only the first entry of the change set is read, so the edit is taken to touch one
			// row.
			int selRowIndex = e.getChangeSet()[0].getRowIndex();
			// A page-cache marker for this column and row means the change needs no lookup;
			// removing it lets the next edit of the same cell be processed. For a column my_x at
			// row 2 the key is setRowData_my_x2.
			if (this.getPageCache().get("setRowData_" + name + selRowIndex) != null) {
				this.getPageCache().remove("setRowData_" + name + selRowIndex);
				return;
			}
			
			Map<String, Field> baseEntityFields = CheckDiffProcessHelper.getBaseEntityField(this.getSceneId(), this.getCheckTmplId());
			SceneInfo sceneInfo = this.getSceneInfo();
			// The field key is the text after the first underscore, e.g. my_faccount looks up
			// faccount; a column unknown to the scene and template is left as entered.
			Field field = baseEntityFields.get(name.split("_")[1]);
			if (sceneInfo != null && field != null) {
				// A cleared cell becomes an empty value with an empty show name, and a lookup that
				// finds no display name also yields an empty name rather than null.
				String newValue = e.getChangeSet()[0].getNewValue() == null ? "" : e.getChangeSet()[0].getNewValue().toString();
				String showName = newValue;
				if (StringUtils.isNotEmpty(newValue)) {
					showName = CheckF7Util.qryRefShowName(sceneInfo.getPkId(), sceneInfo.getOrgStructPlan(), field, newValue);
					if (showName == null) {
						showName = "";
					}
				}
				setRowData(name, newValue, showName, selRowIndex, true);
			}
		}
	}
	
	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Clicking a row changes the grid selection, which the totals are built from.
		String entryKey = ((EntryGrid)evt.getSource()).getKey();
		if(MYENTRYENTITY.equals(entryKey) || OPENTRYENTITY.equals(entryKey)) {
			changeSelectedAmountLabel();
		}
	}
	
	/**
	 * 更改已选择金额标签
	 */
	private void changeSelectedAmountLabel() {
		// Totals cover only the selected rows of both grids together. For cash flow, each row's
		// account number is read from the serialized my_basedatamap or op_basedatamap map. A row
		// whose account is cash_in adds to inflow; every other row adds to outflow, including one
		// whose account is missing from the scene's account list.
		if(getCheckTmpl().isCashFlowCheck()) {
			Map<String, AccountInfo> accountMap = AccountServiceHelper.getAccountListByCatalogId(this.getSceneInfo().getAccountObject());
			BigDecimal inAmount = BigDecimal.ZERO;
			BigDecimal outAmount = BigDecimal.ZERO;
			//本方
			for(int index : ((EntryGrid)this.getControl(MYENTRYENTITY)).getSelectRows()) {
				DynamicObject data = this.getModel().getEntryRowEntity(MYENTRYENTITY, index);
				Map<String, Object> baseDataMap = new HashMap<>(16);
				String dataSeril = data.getString("my_basedatamap");
				if(StringUtils.isNotEmpty(dataSeril)) {
					// Without a stored map the row keeps an empty map, so its account number is
					// null and its amount counts as outflow.
					baseDataMap = ObjectSerialUtil.parseObject(dataSeril, Map.class);
				}
				String accountNum = (String) baseDataMap.get("my_"+BaseDataFieldEnum.VOUCHER_FIELD_FACCOUNT.getField());
				if(null!=accountMap.get(accountNum) && accountMap.get(accountNum).getAccountType() == AccountTypeEnum.cash_in) {
					inAmount = CheckCommonUtil.add(inAmount, data.getBigDecimal("my_" + BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField()));
				}else {
					outAmount = CheckCommonUtil.add(outAmount, data.getBigDecimal("my_" + BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField()));
				}
			}
			//对方
			for(int index : ((EntryGrid)this.getControl(OPENTRYENTITY)).getSelectRows()) {
				DynamicObject data = this.getModel().getEntryRowEntity(OPENTRYENTITY, index);
				Map<String, Object> baseDataMap = new HashMap<>(16);
				String dataSeril = data.getString("op_basedatamap");
				if(StringUtils.isNotEmpty(dataSeril)) {
					baseDataMap = ObjectSerialUtil.parseObject(dataSeril, Map.class);
				}
				String accountNum = (String) baseDataMap.get("op_"+BaseDataFieldEnum.VOUCHER_FIELD_FACCOUNT.getField());
				if(null!=accountMap.get(accountNum) && accountMap.get(accountNum).getAccountType() == AccountTypeEnum.cash_in) {
					inAmount = CheckCommonUtil.add(inAmount, data.getBigDecimal("op_" + BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField()));
				}else {
					outAmount = CheckCommonUtil.add(outAmount, data.getBigDecimal("op_" + BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField()));
				}
			}
			((Label)this.getControl("labelapmy2")).setText(CheckCommonServiceHelper.formatValue(null, inAmount));
			((Label)this.getControl("labelapmy4")).setText(CheckCommonServiceHelper.formatValue(null, outAmount));
		}else {
			// Without cash flow each selected row adds its local debit and credit; e.g. one own
			// row with debit 300 and one counterparty row with credit 300 show 300 in both labels.
			BigDecimal debitAmount = BigDecimal.ZERO;
			BigDecimal creditAmount = BigDecimal.ZERO;
			for(int index : ((EntryGrid)this.getControl(MYENTRYENTITY)).getSelectRows()) {
				DynamicObject data = this.getModel().getEntryRowEntity(MYENTRYENTITY, index);
				debitAmount = CheckCommonUtil.add(debitAmount, data.getBigDecimal("my_" + BaseDataFieldEnum.VOUCHER_FIELD_FDEBITLOCAL.getField()));
				creditAmount = CheckCommonUtil.add(creditAmount, data.getBigDecimal("my_" + BaseDataFieldEnum.VOUCHER_FIELD_FCREDITLOCAL.getField()));
			}
			for(int index : ((EntryGrid)this.getControl(OPENTRYENTITY)).getSelectRows()) {
				DynamicObject data = this.getModel().getEntryRowEntity(OPENTRYENTITY, index);
				debitAmount = CheckCommonUtil.add(debitAmount, data.getBigDecimal("op_" + BaseDataFieldEnum.VOUCHER_FIELD_FDEBITLOCAL.getField()));
				creditAmount = CheckCommonUtil.add(creditAmount, data.getBigDecimal("op_" + BaseDataFieldEnum.VOUCHER_FIELD_FCREDITLOCAL.getField()));
			}
			((Label)this.getControl("labelapmy2")).setText(CheckCommonServiceHelper.formatValue(null, debitAmount));
			((Label)this.getControl("labelapmy4")).setText(CheckCommonServiceHelper.formatValue(null, creditAmount));
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// Save, confirm and auto-match go through the helper and then reload this page and the
		// confirm page; add, copy and delete change only the grid model.
		switch (itemKey) {
		case "btn_refresh":
			refreshEntryEntityWithSubPage();
			break;
		case "btn_addlinemy":
		case "btn_addlineop":
			doAddEntryLine(itemKey);
			break;
		case "btn_copylinemy":
		case "btn_copylineop":
			doCopyEntryLine(itemKey);
			return;
		case "btn_deletelinemy":
		case "btn_deletelineop":
			doDeleteEntryLine(itemKey);
			break;
		case "btn_save":
			doSave();
			break;
		case "btn_audit":
			doAudit();
			break;
		case "btn_unaudit":
			// Unconfirm does not act here: it sends getSelectIds to the confirm page with the
			// reflect flag set, while doUnAuditForSubPage is the public method that unconfirms a
			// set of check numbers.
			CommandParam com1 = new CommandParam(getSender(), getReceiver(), "getSelectIds", new Object[] { 0L });
			com1.setReFlect(true);
			sendMsg(this.getView(), com1);
			break;
		case "btn_autocheck":
			doAutoCheck();
			break;
		default:
			break;
		}
	}

	private void lockButton() {
		// The summary row's checkstatus sets the buttons: when it equals the confirm code all
		// editing buttons are disabled, and unaudit is enabled for any status other than the
		// unconfirmed code.
		Row checkSumDyn = getCheckSumDyn();
		boolean isAudit = CheckStatusEnum.confirm.getCode().equals(checkSumDyn.getString("checkstatus"));
		this.getView().setEnable(!isAudit, "btn_save", "btn_audit", "btn_autocheck",
				"btn_addlinemy", "btn_copylinemy", "btn_deletelinemy", "btn_addlineop", "btn_copylineop", "btn_deletelineop");
		this.getView().setEnable(!CheckStatusEnum.unConfirm.getCode().equals(checkSumDyn.getString("checkstatus")),
				"btn_unaudit");
	}

	private void doAutoCheck() {
		// Auto-matching runs only when this record still has unconfirmed rows in the scene's
		// detail model; otherwise, or when the helper reports nothing matched, the same tip is
		// shown.
		if (CheckDBServiceHelper.exists(this.getSceneInfo().getPkId(), CheckMainModelTypeEnum.CHECKDETAIL,
				new QFilter("mainrecord", "=", IDUtils.toLong2(getFormCustomParam("checkId")))
						.and("checkstatus", "=", CheckStatusEnum.unConfirm.getCode()))) {
			boolean checked = CheckDiffProcessHelper.doAutoDiffForPage(IDUtils.toLong2(getFormCustomParam("checkId")), this.getCheckContext());
			if (checked) {
				OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), this.getView().getEntityId(),
						new OperationTypeInfo("epml_autocheck",
								new MultiLangEnumBridge("自动对账", "CheckDiffProcessPlugin_5", "epm-epml-formplugin")),
						new MultiLangEnumBridge("自动对账完成。", "CheckDiffProcessPlugin_6", "epm-epml-formplugin"));
				this.getView().showSuccessNotification(ResManager.loadKDString(
						"自动对账完成。",
						 "CheckDiffProcessPlugin_6", "epm-epml-formplugin"));
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("无可以自动对账的明细数据。", "CheckDiffProcessPlugin_7", "epm-epml-formplugin"));
			}
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("无可以自动对账的明细数据。", "CheckDiffProcessPlugin_7", "epm-epml-formplugin"));
		}
		// Both pages are reloaded on every path through this method.
		refreshEntryEntityWithSubPage();
	}

	public void entryGridBindData(EntryGridBindDataEvent e) {
		// lockEntryData runs for both grids on every bind, just as it does at the end of a
		// refresh.
		lockEntryData("myentryentity", "my_");
		lockEntryData("opentryentity", "op_");
	}

	private void refreshEntryEntityWithSubPage() {
		// Fields are re-read on each refresh rather than kept from form creation; the confirm page
		// is then told to reload with a refreshEntryEntity command.
		refreshEntryEntity(CheckDiffProcessHelper.getEntryFieldByParam(this.getSceneId(), this.getCheckTmplId()));
		CommandParam com = new CommandParam(getSender(), getReceiver(), "refreshEntryEntity", new Object[] { 0L });
		com.setReFlect(true);
		this.sendMsg(this.getView(), com);
	}

	private void refreshEntryEntity(List<Field> fields) {
		// Both grids are emptied first, so when the scene, summary or template is missing they
		// stay empty and only locking, totals and buttons are updated.
		this.getModel().deleteEntryData("myentryentity");
		this.getModel().deleteEntryData("opentryentity");
		SceneInfo sceneInfo = this.getSceneInfo();
		Row sumDyn = this.getCheckSumDyn();
		CheckTmpl checkTmpl = this.getCheckTmpl();

		if (!(sceneInfo == null || sumDyn == null || checkTmpl == null)) {
			// Rows are filled between beginInit and endInit, and both grids are redrawn once
			// afterwards.
			this.getModel().getDataEntity(true);
			this.getModel().beginInit();
			Label lblTip = (Label) this.getControl("checkrecordlabel");
			StringBuilder sb = new StringBuilder();
			// The header label joins bill number, scene name, template name and status name with
			// tabs.
			sb.append(ResManager.loadKDString("编码：%s", "CheckDiffProcessPlugin_8", "epm-epml-formplugin", sumDyn.getString("billno"))).append("\t");
			sb.append(ResManager.loadKDString("对账情景：%s", "CheckDiffProcessPlugin_9", "epm-epml-formplugin", sceneInfo.getName())).append("\t");
			sb.append(ResManager.loadKDString("对账方案：%s", "CheckDiffProcessPlugin_10", "epm-epml-formplugin", checkTmpl.getName())).append("\t");
			sb.append(ResManager.loadKDString("确认状态：%s", "CheckDiffProcessPlugin_11", "epm-epml-formplugin",
					CheckStatusEnum.getByCode(sumDyn.getString("checkstatus")).getName()))
					.append("\t");
			lblTip.setText(sb.toString());

			// Only unconfirmed detail rows of this summary are loaded, with just the displayed
			// fields, ordered by dseq ascending; confirmed rows belong to the confirm page.
			CheckBizModelQueryParam queryParam = CheckRecordHelper.getCheckBizModelQueryParam(sceneInfo.getPkId(),
					CheckMainModelTypeEnum.CHECKDETAIL,
					fields.stream().map(Field::getField).collect(Collectors.toSet()), new QFilter("mainrecord", "=", sumDyn.getLong("id")),
					new QFilter("checkstatus", "=", CheckStatusEnum.unConfirm.getCode()));
			queryParam.setOrderBy("dseq asc");
			List<Row> detailDyns = CheckDBServiceHelper.query(queryParam);
			// With no rows left to process, the confirm tab is brought to the front.
			if (detailDyns == null || detailDyns.isEmpty()) {
				Tab tabap = (Tab) this.getControl("tabap");
				tabap.activeTab("tabpageap1");
			} else {
				int myIndex = 0;
				int opIndex = 0;
				for (Row detailDyn : detailDyns) {
					// A detail row goes to the own-side grid when its value in the template's
					// my-entity field equals the summary's value there; every other row goes to
					// the counterparty grid. fillEntryData returns the next row index for that
					// grid, so each side keeps its own counter.
					boolean isMy = Objects.equals(sumDyn.getString(checkTmpl.getMyEntityField()),
							detailDyn.getString(checkTmpl.getMyEntityField()));
					if (isMy) {
						myIndex = fillEntryData(MYENTRYENTITY, myIndex, fields, "my_", detailDyn);
					} else {
						opIndex = fillEntryData(OPENTRYENTITY, opIndex, fields, "op_", detailDyn);
					}
				}
				// Display names of base-data values are filled once all rows of both sides exist.
				fillBaseDataShowName(MYENTRYENTITY, "my_");
				fillBaseDataShowName(OPENTRYENTITY, "op_");
			}
			this.getModel().endInit();
			this.getView().updateView(MYENTRYENTITY);
			this.getView().updateView(OPENTRYENTITY);
		}
		lockEntryData("myentryentity", "my_");
		lockEntryData("opentryentity", "op_");
		// These run on every path so labels and button states match the reloaded grids.
		changeSelectedAmountLabel();
		lockButton();
	}

	private String getSender() {
		// Form id of this page, used as the sender of commands to the confirm page.
		return "epml_checkdiffprocess";
	}

	private String getReceiver() {
		// Form id of the embedded confirm page that receives the commands.
		return "epml_checkdiffconfirmpage";
	}

	private void createEntryColumns(List<Field> fields) {
		// One Page collects the dynamic columns of both grids, the same fields under my_ and op_
		// prefixes, and is registered on the view before it updates it.
		Page page = new Page();
		createEntityPage(MYENTRYENTITY, fields, "my_", page);
		createEntityPage(OPENTRYENTITY, fields, "op_", page);
		setPage(this.getView(), page);
		page.updatePage(this.getView());
	}

	private void doCopyEntryLine(String itemKey) {
		// Any key other than btn_copylinemy means the counterparty grid and op_ prefix.
		String entityKey = "btn_copylinemy".equals(itemKey) ? MYENTRYENTITY : OPENTRYENTITY;
		String prefix = "btn_copylinemy".equals(itemKey) ? "my_" : "op_";
		List<DynamicObject> selectedEntryRows = getSelectedEntryRows(entityKey);
		if (selectedEntryRows.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择要复制的数据。", "CheckDiffProcessPlugin_12", "epm-epml-formplugin"));
			return;
		}

		IDataModel model = this.getView().getModel();
		model.getDataEntity(true);
		model.beginInit();
		// New rows are created in one batch, and the i-th new row receives the i-th selected row,
		// so two selected rows yield two copies.
		int[] index = model.batchCreateNewEntryRow(entityKey, selectedEntryRows.size());
		for (int i = 0; i < index.length; i++) {
			DynamicObject rowEntity = model.getEntryRowEntity(entityKey, index[i]);
			if (rowEntity != null) {
				DynamicObjectUtils.copy(selectedEntryRows.get(i), rowEntity);
				// A copy is a new unsaved row: id 0, sourceid holding the copied row's id,
				// unconfirmed and manual check, whatever status the source had.
				rowEntity.set(prefix + "id", 0);
				rowEntity.set(prefix + "sourceid", selectedEntryRows.get(i).get(prefix + "id"));
				rowEntity.set(prefix + "checkstatus", CheckStatusEnum.unConfirm.getName());
				rowEntity.set(prefix + "confirmtype", CheckConfirmTypeEnum.manualCheck.getName());
			}
		}
		model.endInit();
		this.getView().updateView(entityKey);
	}

	private void doAddEntryLine(String itemKey) {
		// Any key other than btn_addlinemy means the counterparty grid.
		boolean isMy = "btn_addlinemy".equals(itemKey);
		String entryKey = isMy ? MYENTRYENTITY : OPENTRYENTITY;
		String prefix = isMy ? "my_" : "op_";

		int rowIndex = this.getModel().createNewEntryRow(entryKey);
		Row headDyn = this.getCheckSumDyn();
		CheckTmpl checkTmpl = this.getCheckTmpl();
		DynamicObject rowEntity = this.getModel().getEntryRowEntity(entryKey, rowIndex);
		if (rowEntity != null) {
			this.getModel().beginInit();
			rowEntity.set(prefix + "id", 0);
			// A new line gets id 0 and sourceid -1, which tells it apart from a copy, whose
			// sourceid is the original row's id.
			rowEntity.set(prefix + "sourceid", -1);
			rowEntity.set(prefix + "checkstatus", CheckStatusEnum.unConfirm.getName());
			rowEntity.set(prefix + "confirmtype", CheckConfirmTypeEnum.manualCheck.getName());
			// Without a summary or template the row keeps only the id and status defaults.
			if (headDyn != null && checkTmpl != null) {
				// 会计期间
				setRowData(prefix + BaseDataFieldEnum.VOUCHER_FIELD_FPERIOD.getField(),
						headDyn.getString(BaseDataFieldEnum.VOUCHER_FIELD_FPERIOD.getField()), rowIndex, false);
				// 币种
				setRowData(prefix + BaseDataFieldEnum.VOUCHER_FIELD_FCURRENCY.getField(),
						headDyn.getString(BaseDataFieldEnum.VOUCHER_FIELD_FCURRENCY.getField()), rowIndex, false);
				// 本方、对方
				Object myCompany = headDyn.get(checkTmpl.getMyEntityField());
				Object opCompany = headDyn.get(checkTmpl.getOpEntityField());
				// The company columns are mirrored per side: in an own-side row the my-entity
				// column gets the summary's own company, while in a counterparty row it gets the
				// other company and the op-entity column gets the own company.
				setRowData(prefix + checkTmpl.getMyEntityField(), isMy ? myCompany : opCompany, rowIndex, false);
				setRowData(prefix + checkTmpl.getOpEntityField(), isMy ? opCompany : myCompany, rowIndex, false);
				// 对账维度
				checkTmpl.getCheckdims().forEach(f -> setRowData(prefix + f, headDyn.get(f), rowIndex, false));
			}
			this.getModel().endInit();
			this.getView().updateView(entryKey);
		}
	}

	private void doDeleteEntryLine(String itemKey) {
		String entryKey = "btn_deletelinemy".equals(itemKey) ? MYENTRYENTITY : OPENTRYENTITY;
		String prefix = "btn_deletelinemy".equals(itemKey) ? "my_" : "op_";
		List<DynamicObject> selectedEntryRows = getSelectedEntryRows(entryKey);
		if (selectedEntryRows.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择要删除的数据。", "CheckDiffProcessPlugin_13", "epm-epml-formplugin"));
			return;
		}

		// A single confirmed row in the selection cancels the whole deletion.
		if (selectedEntryRows.stream().anyMatch(
				e -> CheckStatusEnum.confirm == CheckStatusEnum.getByName(e.getString(prefix + "checkstatus")))) {
			this.getView().showTipNotification(
					ResManager.loadKDString("只能删除未确认状态的数据。", "CheckDiffProcessPlugin_14", "epm-epml-formplugin"));
			return;
		}

		EntryGrid entryGrid = this.getControl(entryKey);
		int[] selectRows = entryGrid.getSelectRows();
		// Only the grid model changes here; nothing reaches the helper until a save or confirm.
		this.getModel().deleteEntryRows(entryKey, selectRows);
		this.getView().updateView(entryKey);
	}

	private void doSave() {
		if (validateAllEntryDataForSave()) {
			// Both whole entry collections are saved, not just selected rows; both pages then
			// reload before the log entry uses the summary's bill number.
			CheckDiffProcessHelper.saveCheckRecordForPage(IDUtils.toLong2(getFormCustomParam("checkId")),
					this.getModel().getEntryEntity(MYENTRYENTITY), this.getModel().getEntryEntity(OPENTRYENTITY), this.getCheckContext());
			refreshEntryEntityWithSubPage();
			OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), this.getView().getEntityId(),
					OperationTypeEnum.SAVE, OperationMsgUtil.getSaveSucTipWithNumber(getCheckSumDyn().getString("billno")));
			this.getView().showSuccessNotification(
					ResManager.loadKDString("保存成功。", "CheckDiffProcessPlugin_15", "epm-epml-formplugin"));
		}
	}

	private void doAudit() {
		if (validateAllEntryDataForSave()) {
			List<DynamicObject> mySelectEntry = getSelectedEntryRows(MYENTRYENTITY);
			List<DynamicObject> opSelectEntry = getSelectedEntryRows(OPENTRYENTITY);
			// Confirm needs a selection in at least one grid.
			if (mySelectEntry.isEmpty() && opSelectEntry.isEmpty()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择要确认的数据。", "CheckDiffProcessPlugin_16", "epm-epml-formplugin"));
				return;
			}

			// allMatch is true for an empty list, so selecting only own rows that are all
			// confirmed also shows this tip.
			if (mySelectEntry.stream()
					.allMatch(e -> CheckStatusEnum.confirm == CheckStatusEnum.getByName(e.getString("my_checkstatus")))
					&& opSelectEntry.stream().allMatch(
							e -> CheckStatusEnum.confirm == CheckStatusEnum.getByName(e.getString("op_checkstatus")))) {
				this.getView().showTipNotification(
						ResManager.loadKDString("所选数据都已确认，无需再次确认。", "CheckDiffProcessPlugin_17", "epm-epml-formplugin"));
				return;
			}

			// The balance check counts only selected rows that are unconfirmed and have a blank
			// difference type; rows with a difference type are still confirmed below without
			// entering the totals.
			if(getCheckTmpl().isCashFlowCheck()) {
				Map<String, AccountInfo> accountMap = AccountServiceHelper.getAccountListByCatalogId(this.getSceneInfo().getAccountObject());
				BigDecimal inAmount = BigDecimal.ZERO;
				BigDecimal outAmount = BigDecimal.ZERO;
				//本方
				for (DynamicObject data : mySelectEntry) {
					if (CheckStatusEnum.unConfirm == CheckStatusEnum.getByName(data.getString("my_" + "checkstatus"))
							&& StringUtils
									.isBlank(data.getString("my_" + BaseDataFieldEnum.BALANCE_FIELD_DIFFETC.getField()))) {
						Map<String, Object> baseDataMap = new HashMap<>(16);
						String dataSeril = data.getString("my_basedatamap");
						if(StringUtils.isNotEmpty(dataSeril)) {
							baseDataMap = ObjectSerialUtil.parseObject(dataSeril, Map.class);
						}
						String accountNum = (String) baseDataMap.get("my_"+BaseDataFieldEnum.VOUCHER_FIELD_FACCOUNT.getField());
						// Accounts are classified as in changeSelectedAmountLabel: cash_in adds to
						// inflow, anything else, including an unknown account, to outflow.
						if(null!=accountMap.get(accountNum) && accountMap.get(accountNum).getAccountType() == AccountTypeEnum.cash_in) {
							inAmount = inAmount.add(data.getBigDecimal("my_" + BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField()));
						}else {
							outAmount = outAmount.add(data.getBigDecimal("my_" + BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField()));
						}
					}
				}
				//对方
				for (DynamicObject data : opSelectEntry) {
					if (CheckStatusEnum.unConfirm == CheckStatusEnum.getByName(data.getString("op_" + "checkstatus"))
							&& StringUtils
									.isBlank(data.getString("op_" + BaseDataFieldEnum.BALANCE_FIELD_DIFFETC.getField()))) {
						Map<String, Object> baseDataMap = new HashMap<>(16);
						String dataSeril = data.getString("op_basedatamap");
						if(StringUtils.isNotEmpty(dataSeril)) {
							baseDataMap = ObjectSerialUtil.parseObject(dataSeril, Map.class);
						}
						String accountNum = (String) baseDataMap.get("op_"+BaseDataFieldEnum.VOUCHER_FIELD_FACCOUNT.getField());
						if(null!=accountMap.get(accountNum) && accountMap.get(accountNum).getAccountType() == AccountTypeEnum.cash_in) {
							inAmount = inAmount.add(data.getBigDecimal("op_" + BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField()));
						}else {
							outAmount = outAmount.add(data.getBigDecimal("op_" + BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField()));
						}
					}
				}
				// E.g. inflow 1000 against outflow 800 stops the confirmation, with both amounts
				// shown in the tip.
				if (inAmount.compareTo(outAmount) != 0) {
					this.getView().showTipNotification(ResManager.loadKDString(
							"勾选数据中未标注差异类型的现金流入未确认金额%1$s与现金流出未确认金额%2$s不相等，不可确认。", "CheckDiffProcessPlugin_18",
							"epm-epml-formplugin", CheckCommonServiceHelper.formatValue(null,inAmount), CheckCommonServiceHelper.formatValue(null,outAmount)));
					return;
				}
			}else {
				BigDecimal debitAmount = BigDecimal.ZERO;
				BigDecimal creditAmount = BigDecimal.ZERO;
				for (DynamicObject data : mySelectEntry) {
					if (CheckStatusEnum.unConfirm == CheckStatusEnum.getByName(data.getString("my_" + "checkstatus"))
							&& StringUtils
									.isBlank(data.getString("my_" + BaseDataFieldEnum.BALANCE_FIELD_DIFFETC.getField()))) {
						debitAmount = debitAmount.add(data.getBigDecimal("my_" + BaseDataFieldEnum.VOUCHER_FIELD_FDEBITLOCAL.getField()));
						creditAmount = creditAmount.add(data.getBigDecimal("my_" + BaseDataFieldEnum.VOUCHER_FIELD_FCREDITLOCAL.getField()));
					}
				}
				for (DynamicObject data : opSelectEntry) {
					if (CheckStatusEnum.unConfirm == CheckStatusEnum.getByName(data.getString("op_" + "checkstatus"))
							&& StringUtils
									.isBlank(data.getString("op_" + BaseDataFieldEnum.BALANCE_FIELD_DIFFETC.getField()))) {
						debitAmount = debitAmount.add(data.getBigDecimal("op_" + BaseDataFieldEnum.VOUCHER_FIELD_FDEBITLOCAL.getField()));
						creditAmount = creditAmount.add(data.getBigDecimal("op_" + BaseDataFieldEnum.VOUCHER_FIELD_FCREDITLOCAL.getField()));
					}
				}

				// E.g. own debit 500 and counterparty credit 500 pass; if that counterparty row
				// had a difference type, credit would stay 0 and confirmation would stop.
				if (debitAmount.compareTo(creditAmount) != 0) {
					this.getView().showTipNotification(ResManager.loadKDString(
							"勾选数据中未标注差异类型的借方未确认金额%1$s与贷方未确认金额%2$s不相等，不可确认。", "CheckDiffProcessPlugin_19",
							"epm-epml-formplugin", CheckCommonServiceHelper.formatValue(null,debitAmount), CheckCommonServiceHelper.formatValue(null,creditAmount)));
					return;
				}
			}
			

			// One check number is generated per confirmation and shared by every row confirmed in
			// it; unconfirm works on such numbers.
			String sameChkNumber = CheckRecordHelper.genChkNumber();
			DynamicObjectCollection myEntry = this.getModel().getEntryEntity(MYENTRYENTITY);
			DynamicObjectCollection opEntry = this.getModel().getEntryEntity(OPENTRYENTITY);

			// Rows already confirmed keep their own status, type and check number.
			for (int index : ((EntryGrid) this.getControl(MYENTRYENTITY)).getSelectRows()) {
				DynamicObject data = myEntry.get(index);
				if (CheckStatusEnum.unConfirm == CheckStatusEnum.getByName(data.getString("my_" + "checkstatus"))) {
					data.set("my_" + "checkstatus", CheckStatusEnum.confirm.getName());
					data.set("my_" + "confirmtype", CheckConfirmTypeEnum.manualCheck.getName());
					data.set("my_" + "chknumber", sameChkNumber);
				}
			}

			for (int index : ((EntryGrid) this.getControl(OPENTRYENTITY)).getSelectRows()) {
				DynamicObject data = opEntry.get(index);
				if (CheckStatusEnum.unConfirm == CheckStatusEnum.getByName(data.getString("op_" + "checkstatus"))) {
					data.set("op_" + "checkstatus", CheckStatusEnum.confirm.getName());
					data.set("op_" + "confirmtype", CheckConfirmTypeEnum.manualCheck.getName());
					data.set("op_" + "chknumber", sameChkNumber);
				}
			}
			// As in save, the full collections are persisted, so status changes and any unsaved
			// edits are stored together.
			CheckDiffProcessHelper.saveCheckRecordForPage(IDUtils.toLong2(getFormCustomParam("checkId")),
					myEntry, opEntry, this.getCheckContext());
			refreshEntryEntityWithSubPage();
			OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), 
					this.getView().getEntityId(),
					new OperationTypeInfo("epml_audit", new MultiLangEnumBridge("确认", "CheckDiffProcessPlugin_20", "epm-epml-formplugin")), 
					new MultiLangEnumBridge("确认成功。", "CheckDiffProcessPlugin_21", "epm-epml-formplugin"));
			this.getView().showSuccessNotification(
					ResManager.loadKDString("确认成功。", "CheckDiffProcessPlugin_21", "epm-epml-formplugin"));
		}
	}

	public void doUnAuditForSubPage(HashSet<String> chkNumbers) {
		// An empty set means no confirmed data was chosen.
		if (chkNumbers.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择已确认的数据后再操作反确认。",
					"CheckDiffProcessPlugin_22", "epm-epml-formplugin"));
			return;
		}

		// The helper unconfirms this record's rows by check number, then both pages reload.
		CheckDiffProcessHelper.doUnAudit(IDUtils.toLong2(getFormCustomParam("checkId")),
				chkNumbers, this.getCheckContext());
		refreshEntryEntityWithSubPage();
		OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), 
				this.getView().getEntityId(),
				new OperationTypeInfo("epml_uncheck", new MultiLangEnumBridge("反确认", "CheckDiffProcessPlugin_23", "epm-epml-formplugin")), 
				new MultiLangEnumBridge("反确认成功。", "CheckDiffProcessPlugin_24", "epm-epml-formplugin"));
		this.getView().showSuccessNotification(
				ResManager.loadKDString("反确认成功。", "CheckDiffProcessPlugin_24", "epm-epml-formplugin"));
	}

	private boolean validateAllEntryDataForSave() {
		// Each grid is checked row by row first; then at least one grid must have rows, and the
		// template and scene must be enabled when present.
		if (validateEntryData(MYENTRYENTITY) && validateEntryData(OPENTRYENTITY)) {
			DynamicObjectCollection myEntry = this.getModel().getEntryEntity("myentryentity");
			DynamicObjectCollection opEntry = this.getModel().getEntryEntity("opentryentity");
			if (myEntry.isEmpty() && opEntry.isEmpty()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请输入本方或对方数据。", "CheckDiffProcessPlugin_25", "epm-epml-formplugin"));
				return false;
			}
			if (this.getCheckTmpl() != null && !this.getCheckTmpl().isStatus()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("对账方案未启用。", "CheckDiffProcessPlugin_26", "epm-epml-formplugin"));
				return false;
			}

			if (this.getSceneInfo() != null && !this.getSceneInfo().isEnable()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("情景方案未启用。", "CheckDiffProcessPlugin_27", "epm-epml-formplugin"));
				return false;
			}

			return true;
		}
		return false;
	}

	private boolean validateEntryData(String entryKey) {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
		CheckTmpl checkTmpl = this.getCheckTmpl();
		SceneInfo sceneInfo = this.getSceneInfo();

		// An empty grid or a missing template or scene passes unchecked; the first failing row
		// ends the check with a tip naming the side and the one-based row number, e.g. the third
		// row is reported as row 3.
		if (entryEntity != null && !entryEntity.isEmpty() && checkTmpl != null && sceneInfo != null) {
			String prefix = MYENTRYENTITY.equals(entryKey) ? "my_" : "op_";
			String entityName = MYENTRYENTITY.equals(entryKey)? ResManager.loadKDString("我方", "CheckDiffProcessPlugin_28", "epm-epml-formplugin")
					: ResManager.loadKDString("对方", "CheckDiffProcessPlugin_29", "epm-epml-formplugin");
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject row = entryEntity.get(i);
				if(checkTmpl.isCashFlowCheck()) {
					BigDecimal sumAmount = row.getBigDecimal(prefix + BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField());
					// Cash-flow rows need a non-zero summary amount; null counts as zero.
					if(sumAmount == null || sumAmount.compareTo(BigDecimal.ZERO) == 0) {
						this.getView()
						.showTipNotification(
								ResManager.loadKDString("请填写%1$s第%2$s行%3$s。", "CheckDiffProcessPlugin_30",
										"epm-epml-formplugin", entityName, i + 1,
										BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getContent().loadKDString()));
						return false;
					}
				}else {
					BigDecimal debitAmount = row
							.getBigDecimal(prefix + BaseDataFieldEnum.VOUCHER_FIELD_FDEBITLOCAL.getField());
					BigDecimal creditAmount = row
							.getBigDecimal(prefix + BaseDataFieldEnum.VOUCHER_FIELD_FCREDITLOCAL.getField());
					// Other rows need a non-zero debit or credit; both zero or empty fails, e.g.
					// debit 0 with credit null.
					if ((debitAmount == null || debitAmount.compareTo(BigDecimal.ZERO) == 0)
							&& (creditAmount == null || creditAmount.compareTo(BigDecimal.ZERO) == 0)) {
						this.getView()
								.showTipNotification(
										ResManager.loadKDString("请填写%1$s第%2$s行%3$s或%4$s。",
												"CheckDiffProcessPlugin_31", "epm-epml-formplugin", entityName, i + 1,
												BaseDataFieldEnum.VOUCHER_FIELD_FDEBITLOCAL.getContent().loadKDString(),
												BaseDataFieldEnum.VOUCHER_FIELD_FCREDITLOCAL.getContent().loadKDString()));
						return false;
					}
				}
				// Every dimension of the balance model except base currency, difference type and
				// check template must hold non-blank text.
				for (Field field : sceneInfo.getBalanceModel().getDimFieldMap().values()) {
					if (!BaseDataFieldEnum.BALANCE_FIELD_FBASECURRENCY.getField().equals(field.getField())
							&& !BaseDataFieldEnum.BALANCE_FIELD_DIFFETC.getField().equals(field.getField())
							&& !BaseDataFieldEnum.BALANCE_FIELD_CHECKTMPL.getField().equals(field.getField())
							&& (row.get(prefix + field.getField()) == null
									|| StringUtils.isBlank(row.get(prefix + field.getField()).toString()))) {
						this.getView()
								.showTipNotification(ResManager.loadKDString("请填写%1$s第%2$s行%3$s。",
										"CheckDiffProcessPlugin_30", "epm-epml-formplugin", entityName, i + 1,
										field.getContent()));
						return false;
					}
				}
			}
		}
		return true;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// Only registered click keys open a picker; the field is looked up by the text after the
		// first underscore, as in propertyChanged.
		if (getClickKeys().contains(key)) {
			SceneInfo sceneInfo = this.getSceneInfo();
			CheckTmpl checkTmpl = this.getCheckTmpl();
			Field field = CheckDiffProcessHelper.getBaseEntityField(this.getSceneId(), this.getCheckTmplId())
					.get(key.split("_")[1]);
			if (field != null && sceneInfo != null && checkTmpl != null) {
				QFilter qFilter = null;
				// The account picker is narrowed to the account types allowed for the template's
				// check type.
				if ("faccount".equals(field.getField())) {
					qFilter = new QFilter("accounttype", "in",
							CheckRecordHelper.getAccountTypes(checkTmpl.getChecktype()).stream().map(AccountTypeEnum::getCode)
									.collect(Collectors.toSet()));
				}
				RefFieldF7Parameter refFieldF7Parameter = new RefFieldF7Parameter(sceneInfo.getPkId(),
						field.getContent().getLocaleValue(), field, qFilter, null);
				CheckF7Util.openRefFieldF7(this.getView(), refFieldF7Parameter, false,
						new CloseCallBack(this, "baseEntity_" + key));
			}
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		if (event.getActionId().startsWith("baseEntity_")) {
			// Stripping the prefix gives back the clicked key, whose my_ start selects the own
			// grid and anything else the counterparty grid.
			String key = event.getActionId().replace("baseEntity_", "");
			if (event.getReturnData() != null) {
				String entryKey = key.startsWith("my_") ? MYENTRYENTITY : OPENTRYENTITY;
				// The picked value goes to the first selected row of that grid.
				int selRowIndex = ((EntryGrid)this.getControl(entryKey)).getSelectRows()[0];
				SceneInfo sceneInfo = this.getSceneInfo();
				Field field = CheckDiffProcessHelper.getBaseEntityField(this.getSceneId(), this.getCheckTmplId()).get(key.split("_")[1]);
				if (event.getReturnData() != null && sceneInfo != null && field != null) {
					RefFieldF7Result f7Result = CheckF7Util.buildRefFieldF7Result(sceneInfo.getPkId(), sceneInfo.getOrgStructPlan(), field, event.getReturnData());
					// Only the first picked parameter is used; an empty result clears both value
					// and show name.
					DimParamter dimParamter = f7Result.isEmpty() ? null : f7Result.getParamters().get(0);
					String showName = dimParamter == null ? "" : dimParamter.getShowname();
					String value = dimParamter == null ? "" : dimParamter.getRefNumber();
					setRowData(key, value, showName, selRowIndex, true);
				}
			}
		}
	}
}
