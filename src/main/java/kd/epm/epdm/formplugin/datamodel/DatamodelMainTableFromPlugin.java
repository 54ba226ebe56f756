/*
 * Drives the form for creating, copying or editing a data model's business table and its field
 * rows. beforeBindData picks the mode from the custom parameters: no id means add, an isCopy flag
 * means copy, and anything else means edit. It then fills the header and the field grid and sets
 * which cells may be edited. For EPDM-owned models it also takes a modify lock, which beforeClosed
 * later releases through the page cache. propertyChanged normalises names and keeps the
 * primary-key, data type and length cells consistent while the user edits. On save,
 * beforeDoOperation runs its checks and cancels on the first failure; only a successful save
 * reaches save(), which writes the model, returns the id to the parent form and closes the view.
 */
package kd.epm.epdm.formplugin.datamodel;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.EntityOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.database.ModelUtils;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MutexServiceHelper;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.valid.DataModelFieldValidator;
import kd.epm.epdm.business.etl.helper.MainModelCreateServiceHelper;
import kd.epm.epdm.common.enums.DataModelPresetFieldTypeEnum;
import kd.epm.epdm.common.enums.DataModelPresetLabelEnum;
import kd.epm.epdm.common.enums.form.EpdmDatamodelTableEnum;
import kd.epm.epdm.common.util.CustomFunctionUtil;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * 数据模型业务数据表
 */
public class DatamodelMainTableFromPlugin extends AbstractBaseFormPlugin {
	private static final Log log = LogFactory.getLog(DatamodelMainTableFromPlugin.class);

	/**
	 * Control keys toggled in beforeBindData: the new-entry and save buttons show in editable
	 * modes, the ok button in read-only ones.
	 */
	private static final String btnok = "btnok", btnsave = "btnsave", newentry = "newentry", deleteentry = "deleteentry";
	/**
	 * Page-cache key holding the id locked by setPageLock; its presence is what tells beforeClosed
	 * to release the lock.
	 */
	private static final String PAGE_LOCK = "epbs.pageLock";
	/**
	 * Columns that createPreCols seeds into every new model, in this order, as locked preset rows.
	 */
	private final static List<ErTableColEnum> PreCols = Lists.newArrayList(ErTableColEnum.COLLECTTASK,
			ErTableColEnum.BATCHNO);

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("fields_toolbarap");
	}

	/**
	 * Loads the form in one of three modes. With an id, the stored model fills the header. In copy
	 * mode the name gets a copy suffix, the number gets "_copy" (e.g. "sales" becomes
	 * "sales_copy"), the table name is cleared and every field loses its preset flag, so all rows
	 * become editable. Without an id, only biz and catalog are set and the preset columns are
	 * created.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		// Without show parameters there is no id or mode to read, so binding is skipped.
		if (null == this.getView().getFormShowParameter()) {
			return;
		}
		long model = this.getMainId();
		boolean isCopy = D.x(this.getView().getFormShowParameter().getCustomParam("isCopy"));
		boolean isAdd = IDUtils.isNull(model);
		boolean isEpdm = false, tableexists = false;
		String biz = AppTypeEnum.EPDM.getAppNum();
		if (!isAdd) {
			DynamicObject mDm = BusinessDataServiceHelper.loadSingle(model, EpdmDatamodelEnum.getFormId());
			// Only models whose biz equals the EPDM app number are opened for editing and locked
			// below.
			isEpdm = Objects.equals(biz, mDm.getString(EpdmDatamodelEnum.biz.s()));
			if (isCopy) {
				this.getModel().setValue(EpdmDatamodelTableEnum.name.s(),
					String.format(ResManager.loadKDString("%s（复制）", "DatamodelMainTableFromPlugin_1",
						"epm-epml-formplugin", new Object[0]), mDm.get(EpdmDatamodelEnum.name.s())));
				this.getModel().setValue(EpdmDatamodelTableEnum.number.s(),
					mDm.get(EpdmDatamodelEnum.number.s()) + "_copy");
				this.getModel().setValue(EpdmDatamodelTableEnum.table.s(), "");
			} else {
				// tableexists is read only when editing; in copy mode it stays false because the
				// copied table has not been created.
				tableexists = mDm.getBoolean(EpdmDatamodelEnum.tableexists.s());
				this.getModel().setValue(EpdmDatamodelTableEnum.name.s(), mDm.get(EpdmDatamodelEnum.name.s()));
				this.getModel().setValue(EpdmDatamodelTableEnum.number.s(), mDm.get(EpdmDatamodelEnum.number.s()));
				this.getModel().setValue(EpdmDatamodelTableEnum.table.s(), mDm.get(EpdmDatamodelEnum.table.s()));
			}
			this.getModel().setValue(EpdmDatamodelTableEnum.catalog.s(), mDm.get(EpdmDatamodelEnum.catalog.s()));
			this.getModel().setValue(EpdmDatamodelTableEnum.biz.s(), mDm.get(EpdmDatamodelEnum.biz.s()));
			this.getModel().setValue(EpdmDatamodelTableEnum.remark.s(), mDm.get(EpdmDatamodelEnum.remark.s()));
			// ETL-catalog models get an exception below that keeps varchar lengths editable even
			// after the table exists.
			boolean isEtlCatalog = mDm.getLong(EpdmDatamodelEnum.catalog.s()) == EPDMConstant.ETL_CATALOG_ID;

			DynamicObjectCollection fields = DataModelPresetHelper.queryPreset(model);
			// Sorts rows whose label is "1" after all others, then by id, so ids 5 (label 1), 3
			// and 9 load as 3, 9, 5; the row counter below must follow this same order to address
			// the right grid row.
			fields.sort(Comparator
					.comparingLong((DynamicObject o) -> "1".equalsIgnoreCase(EpdmDmPresetEnum.label.getString(o)) ? 1
							: 0)
					.thenComparingLong(EpdmDmPresetEnum.id::getLong));
			DynamicObjectCollection entries = this.getModel().getEntryEntity(EpdmDatamodelTableEnum.fields.s());
			// Cleared first so the grid holds exactly the loaded fields, one row per preset
			// record, with row indexes matching the loop counter.
			entries.clear();
			int row = 0;
			for (DynamicObject dy : fields) {
				boolean ispreset = isCopy ? false : dy.getBoolean(EpdmDmPresetEnum.ispreset.s());
				DynamicObject sub = entries.addNew();
				sub.set(EpdmDmPresetEnum.field.s(), dy.get(EpdmDmPresetEnum.field.s()));
				sub.set(EpdmDmPresetEnum.content.s(), dy.get(EpdmDmPresetEnum.content.s()));
				sub.set(EpdmDmPresetEnum.datatype.s(), dy.get(EpdmDmPresetEnum.datatype.s()));
				sub.set(EpdmDmPresetEnum.required.s(), dy.get(EpdmDmPresetEnum.required.s()));
				sub.set(EpdmDmPresetEnum.isprimary.s(), dy.get(EpdmDmPresetEnum.isprimary.s()));
				sub.set(EpdmDmPresetEnum.label.s(), dy.get(EpdmDmPresetEnum.label.s()));
				sub.set(EpdmDmPresetEnum.type.s(), dy.get(EpdmDmPresetEnum.type.s()));
				sub.set(EpdmDmPresetEnum.datalen.s(), dy.get(EpdmDmPresetEnum.datalen.s()));
				sub.set(EpdmDmPresetEnum.ispreset.s(), ispreset);
				// isunique is stored as a flag but shown as the text "unique" or an empty string.
				if (D.x(dy.get(EpdmDmPresetEnum.isunique.s()))) {
					IDataModelUtils.setValue(sub, EpdmDmPresetEnum.isunique.s(), "unique");
				} else {
					IDataModelUtils.setValue(sub, EpdmDmPresetEnum.isunique.s(), "");
				}
				// Each row carries the table-exists flag so deleteEntry can refuse to drop columns
				// already created in the database.
				sub.set(EpdmDatamodelEnum.tableexists.s(), tableexists);

				// Structural columns (name, type, required, primary, length) stay editable only
				// for non-preset rows of a table not yet created; either a preset row or an
				// existing table locks them.
				boolean enable = tableexists ? false : !ispreset;
				this.getView().setEnable(enable, row, EpdmDmPresetEnum.field.s(), EpdmDmPresetEnum.datatype.s(),
					EpdmDmPresetEnum.required.s(), EpdmDmPresetEnum.isprimary.s(), EpdmDmPresetEnum.datalen.s());
				// Description, label and type depend only on the preset flag, so they remain
				// editable on an existing table.
				this.getView().setEnable(!ispreset, row, EpdmDmPresetEnum.content.s(), EpdmDmPresetEnum.label.s(),
					EpdmDmPresetEnum.type.s());
				// ETL varchar rows get their length reopened after the lock above;
				// dataLengthChange then limits how that length may change.
				if (isEtlCatalog && DataModelFieldDataTypeEnum.VARCHAR.name()
						.equalsIgnoreCase(dy.getString(EpdmDmPresetEnum.datatype.s()))) {
					this.getView().setEnable(true, row, EpdmDmPresetEnum.datalen.s());
				}
				row++;
			}
			// 极星默认设置锁
			if (isEpdm) {
				this.setPageLock();
			}
		} else {
			this.getModel().setValue(EpdmDatamodelTableEnum.biz.s(), biz);
			Object catalog = this.getView().getFormShowParameter().getCustomParam("catalog");
			this.getModel().setValue(EpdmDatamodelTableEnum.catalog.s(), catalog);
			this.createPreCols();
		}
		// Header, grid and the save and import controls are editable for add, copy and EPDM
		// models; any other model is read-only and shows only the ok button.
		boolean enable = isAdd || isEpdm || isCopy;
		this.getView().setVisible(enable, newentry, btnsave, "import");
		this.getView().setVisible(!enable, btnok);
		this.getView().setEnable(false, EpdmDatamodelTableEnum.biz.s());
		// Number and table name are fixed once a model exists, so they open only when a new record
		// will be written.
		this.getView().setEnable(isAdd || isCopy, EpdmDatamodelTableEnum.number.s(), EpdmDatamodelTableEnum.table.s());
		this.getView().setEnable(enable, EpdmDatamodelTableEnum.name.s(), EpdmDatamodelTableEnum.remark.s(),
			EpdmDatamodelTableEnum.catalog.s(), EpdmDatamodelTableEnum.fields.s());
		this.getView().setVisible(isAdd, "advconbaritemap", "advconbaritemap1");
	}

	/**
	 * Id of the model being edited or copied; a null id as IDUtils judges it means add mode.
	 */
	private long getMainId() {
		return D.l(this.getView().getFormShowParameter().getCustomParam(EpdmDatamodelTableEnum.id.s()));
	}

	/**
	 * Id passed as the datamodel parameter; it keys the modify lock and is kept as the result id
	 * when editing.
	 */
	private long getResMainId() {
		return D.l(this.getView().getFormShowParameter().getCustomParam(EpdmDatamodelTableEnum.datamodel.s()));
	}

	/**
	 * Reacts to edits one cell at a time, reading only the first entry of the change set.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propkey = e.getProperty().getName();
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (propkey) {
			case "isprimary":
				// Makes the primary flag exclusive among user rows: setting it on one row clears
				// it on every other non-preset row, while preset rows keep their own value.
				if ((Boolean) newValue) {
					DynamicObjectCollection entryEntity = this.getModel()
							.getEntryEntity(EpdmDatamodelTableEnum.fields.s());
					for (int i = 0; i < entryEntity.size(); i++) {
						if (i != e.getChangeSet()[0].getRowIndex()
								&& !((DynamicObject) entryEntity.get(i)).getBoolean(EpdmDmPresetEnum.ispreset.s())) {
							((DynamicObject) entryEntity.get(i)).set(EpdmDmPresetEnum.isprimary.s(), false);
							this.getView().updateView(EpdmDmPresetEnum.isprimary.s(), i);
						}
					}
				}
				break;
			case "table":
				// Table names are lowercased and prefixed with t_, e.g. "Sales" becomes "t_sales"
				// and "T_Orders" becomes "t_orders"; the rewritten value already has that form, so
				// another pass leaves it unchanged.
				if (StringUtils.isNotEmpty((String) newValue)) {
					String tableName = ((String) newValue).toLowerCase(Locale.ENGLISH);
					if (!tableName.startsWith("t_")) {
						tableName = "t_" + tableName;
					}
					this.getView().getModel().setValue(propkey, tableName);
				}
				break;
			case "field":
				// Field names are lowercased in place on the changed row.
				if (StringUtils.isNotEmpty((String) newValue)) {
					this.getView().getModel().setValue(propkey, ((String) newValue).toLowerCase(Locale.ENGLISH),
							e.getChangeSet()[0].getRowIndex());
				}
				break;
			case "datatype":
				// Only the string type has a length: choosing it opens the length cell with a
				// default of 200, and any other type locks the cell and clears its value.
				boolean isVarchar = Objects.equals(BizModelErDataTypeEnum.STRING.getDbFieldDateTypeNumber(), newValue);
				this.getView().setEnable(isVarchar, e.getChangeSet()[0].getRowIndex(),
					EpdmDmPresetEnum.datalen.s());
				this.getView().getModel().setValue(EpdmDmPresetEnum.datalen.s(), isVarchar ? 200 : null,
						e.getChangeSet()[0].getRowIndex());
				break;
			case "datalen":
				dataLengthChange(e.getChangeSet()[0].getRowIndex(), e.getChangeSet()[0].getOldValue(),
				e.getChangeSet()[0].getNewValue());
				break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object src = args.getSource();
		// Save checks run in order and stop at the first failure, cancelling the operation with a
		// tip.
		if (src instanceof EntityOperate && "save".equals(((EntityOperate) src).getOperateKey())) {
			String number = (String) this.getModel().getValue(EpdmDatamodelTableEnum.number.s());
			String tableName = (String) this.getModel().getValue(EpdmDatamodelTableEnum.table.s());
			// Pattern for the number: no leading underscore, then letters, digits, underscores or
			// hyphens, optionally followed by @ and letters or dots; e.g. "sales_01" passes and
			// "_sales" fails.
			String regEx = "^(?!_)[A-Za-z0-9_-]+(@[A-Za-z\\.]+)?$";
			if (!NumberRuleUtils.checkNumber(number, regEx)) {
				this.getView().showTipNotification(NumberRuleUtils.getMessage());
				args.setCancel(true);
				return;
			}

			QFilter filter = new QFilter(EpdmDatamodelTableEnum.number.s(), "=", number);
			long model = this.getMainId();
			// When editing, the model's own record is excluded so that keeping its number is not a
			// clash; in add or copy mode the number must be unused everywhere.
			if (IDUtils.isNotNull(model) && !D.x(this.getView().getFormShowParameter().getCustomParam("isCopy"))) {
				filter.and(EpdmDatamodelTableEnum.id.s(), "!=", model);
			}
			if (QueryServiceHelper.exists(EpdmDatamodelEnum.getFormId(), filter.toArray())) {
				this.getView().showTipNotification(
					ResManager.loadKDString("编码已存在。", "DatamodelMainTableFromPlugin_2", "epm-epml-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}

			boolean isCopy = D.x(this.getView().getFormShowParameter().getCustomParam("isCopy"));
			// Table name validity is checked only when a new table will be created (add or copy),
			// and the result comes back as a message rather than an exception.
			Optional<String> errMsg = ((IDUtils.isNull(model) || isCopy) ? validityTable(tableName) : Optional.empty());
			if (errMsg.isPresent()) {
				this.getView().showTipNotification(errMsg.get());
				args.setCancel(true);
				return;
			}

			// The stored model's database link scopes the table-name check, so the same name may
			// exist under another link.
			DynamicObject dyn = IDUtils.isNotNull(model)
					? QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), EpdmDatamodelEnum.databaselink.s(),
							new QFilter(EpdmDatamodelTableEnum.id.s(), "=", model).toArray())
					: null;
			filter = new QFilter(EpdmDatamodelTableEnum.table.s(), "=", tableName);
			filter.and(EpdmDatamodelEnum.databaselink.s(), "=", EpdmDatamodelEnum.databaselink.getString(dyn));
			// Excludes the model's own id whenever there is one, which in copy mode is the source
			// model.
			if (IDUtils.isNotNull(model)) {
				filter.and(EpdmDatamodelTableEnum.id.s(), "!=", model);
			}
			if (QueryServiceHelper.exists(EpdmDatamodelEnum.getFormId(), filter.toArray())) {
				this.getView().showTipNotification(
					ResManager.loadKDString("数据表名已存在。", "DatamodelMainTableFromPlugin_3", "epm-epml-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}

			DataModelFieldValidator fieldValidator = new DataModelFieldValidator(true);
			DynamicObjectCollection entryEntity = this.getModel()
					.getEntryEntity(EpdmDatamodelTableEnum.fields.s());
			// Rows are validated in grid order using zero-based indexes, and the first error
			// message stops the save.
			for (int i = 1; i <= entryEntity.size(); i++) {
				DynamicObject entry = entryEntity.get(i - 1);
				String errorMes = fieldValidator.validate(entry, i - 1);
				if (StringUtils.isNotEmpty(errorMes)) {
					this.getView().showTipNotification(errorMes);
					args.setCancel(true);
					return;
				}
			}

			// Duplicate field names cancel the save; the utility receives the view and shows the
			// message itself.
			if (CustomFunctionUtil.isEntryDuplicate("fields", "field", getModel(), getView())) {
				args.setCancel(true);
			}

		}
		// Runs for every operation, not just save; it acts only when the source is a delete-entry
		// operation.
		this.deleteEntry(args);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if ("import".equals(itemKey)) {
			this.showFieldImportForm();
		}
	}

	/**
	 * Opens the field import form modally; its result comes back through the close callback keyed
	 * "field_import".
	 */
	private void showFieldImportForm() {
		FormShowParameter showParameter = new FormShowParameter();
		// 设置目标表单
		showParameter.setFormId(getMetaDataEntity(getView(), "epdm_datamodelfield_mport"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("modelId", getModelId());
		CloseCallBack callBack = new CloseCallBack(getPlugin(), "field_import");

		final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("fields");
		// Maps each existing field name to its one-based row number, e.g. fields a and b give
		// {a=1, b=2}; a repeated name keeps its later row.
		Map<String, Integer> fieldMap = new HashMap<>(entryEntity.size());
		for (int i = 1; i <= entryEntity.size(); i++) {
			DynamicObject dynamicObject = entryEntity.get(i - 1);
			fieldMap.put(dynamicObject.getString(EpdmDmPresetEnum.field.s()), i);
		}

		showParameter.setCustomParam("oldFieldMap", fieldMap);
		showParameter.setCloseCallBack(callBack);
		getView().showForm(showParameter);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// save() runs only after the save operation succeeded, so all checks in beforeDoOperation
		// have passed.
		if ("save".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
			this.save();
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// The cache entry exists only if setPageLock obtained the lock, so a read-only page
		// releases nothing.
		if (this.getPageCache().get(PAGE_LOCK) != null) {
			MutexServiceHelper.release(this.getPageCache().get(PAGE_LOCK),
				this.getView().getFormShowParameter().getFormId(), "modify");
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
	}

	/**
	 * Takes the modify lock on the datamodel id for this form. A returned message means the lock
	 * is held elsewhere: the page turns view-only and shows the message. Otherwise the page
	 * becomes editable and the id is cached under PAGE_LOCK for beforeClosed.
	 */
	protected void setPageLock() {
		long pkId = getResMainId();
		// With no datamodel id there is nothing to lock, and the page status is left as it is.
		if (!IDUtils.isNotNull(pkId)) {
			return;
		}
		// 获取页面锁
		Optional<String> require = MutexServiceHelper.requestMutex(String.valueOf(pkId),
				this.getView().getFormShowParameter().getFormId(), "modify");
		if (require.isPresent()) {
			this.getView().setStatus(OperationStatus.VIEW);
			this.getView().showErrorNotification(require.get());
		} else {
			this.getView().setStatus(OperationStatus.EDIT);
			this.getPageCache().put(PAGE_LOCK, String.valueOf(pkId));
		}

	}

	/**
	 * Writes the model from the current form values, then returns the result id with saveSuccess 1
	 * to the parent and closes the form.
	 */
	protected void save() {
		String number = (String) this.getModel().getValue(EpdmDatamodelTableEnum.number.s());
		Object name = this.getModel().getValue(EpdmDatamodelTableEnum.name.s());
		String tableName = (String) this.getModel().getValue(EpdmDatamodelTableEnum.table.s());
		DynamicObject catalog = (DynamicObject) this.getModel().getValue(EpdmDatamodelTableEnum.catalog.s());
		String remark = (String) this.getModel().getValue(EpdmDatamodelTableEnum.remark.s());
		DynamicObjectCollection entries = this.getModel().getEntryEntity(EpdmDatamodelTableEnum.fields.s());
		long mainModelId = getMainId();
		boolean isAdd = IDUtils.isNull(mainModelId);
		boolean isCopy = D.x(this.getView().getFormShowParameter().getCustomParam("isCopy"));
		// Add and copy get a freshly generated id; editing keeps the datamodel id passed in.
		Long resMainId = isAdd || isCopy ? IDService.get().genLongId() : getResMainId();
		// New models are saved and reversed inside one TXUtils.required block. Editing instead
		// calls updateModel and iscReverse as separate calls, passing a null id to the reverse
		// step.
		if (isAdd || isCopy) {
			Map<String, Object> tableInfos = MainModelCreateServiceHelper.fillTableInfo(number, name, tableName,
				catalog.getLong("id"), remark, entries);
			tableInfos.put("resMainId", resMainId);
			TXUtils.required(tx -> {
				MainModelCreateServiceHelper.saveModel(tableInfos);
				MainModelCreateServiceHelper.iscReverse(true, tableName, name, catalog, remark, entries,
					resMainId, false, (String) getFormCustomParam("source_app"), getResMainId());
			});
		} else {
			MainModelCreateServiceHelper.updateModel(mainModelId, name, tableName, catalog, remark, entries,
				resMainId);
			MainModelCreateServiceHelper.iscReverse(false, tableName, name, catalog, remark, entries,
				null, false, (String) getFormCustomParam("source_app"), getResMainId());
		}
		Map<String, Object> result = new HashMap<>(2);
		result.put("id", resMainId);
		result.put("saveSuccess", 1); // 1 成功
		this.getView().returnDataToParent(result);
		this.getView().close();
	}

	/**
	 * Replaces the grid with the preset columns from PreCols, each a varchar of length 50 with the
	 * system label, neither required nor primary. Every cell of these rows is locked, and
	 * deleteEntry refuses to remove them because they are flagged as preset.
	 */
	protected void createPreCols() {
		DynamicObjectCollection entries = this.getModel().getEntryEntity(EpdmDatamodelTableEnum.fields.s());
		entries.clear();
		int row = 0;
		for (ErTableColEnum dy : PreCols) {
			DynamicObject sub = entries.addNew();
			sub.set(EpdmDmPresetEnum.field.s(), dy.getCode());
			sub.set(EpdmDmPresetEnum.content.s(), dy.getDesc());
			sub.set(EpdmDmPresetEnum.datatype.s(), DbFieldDateTypeEnum.VARCHAR.getNumber());
			sub.set(EpdmDmPresetEnum.required.s(), false);
			sub.set(EpdmDmPresetEnum.isprimary.s(), false);
			sub.set(EpdmDmPresetEnum.label.s(), DataModelPresetLabelEnum.SYS.getValue());
			sub.set(EpdmDmPresetEnum.type.s(), DataModelPresetFieldTypeEnum.IT.name());
			sub.set(EpdmDmPresetEnum.datalen.s(), 50);
			sub.set(EpdmDmPresetEnum.ispreset.s(), true);
			this.getView().setEnable(false, row++, EpdmDmPresetEnum.field.s(), EpdmDmPresetEnum.datatype.s(),
				EpdmDmPresetEnum.required.s(), EpdmDmPresetEnum.isprimary.s(), EpdmDmPresetEnum.datalen.s(),
				EpdmDmPresetEnum.content.s(), EpdmDmPresetEnum.label.s(), EpdmDmPresetEnum.type.s());
		}
	}

	/**
	 * Returns false only for the field name f_sys_primary and true for any other name, including
	 * null.
	 */
	protected boolean validatePreCol(String field) {
		if ("f_sys_primary".equals(field)) {
			return false;
		}
		return true;
	}

	/**
	 * Cancels a row deletion when any selected row is protected. Rows whose table already exists
	 * are checked first, then preset rows. Only the first offending row is reported, one-based:
	 * e.g. selected indexes 2 and 5 with index 5 preset report row 6.
	 */
	protected void deleteEntry(BeforeDoOperationEventArgs args) {
		Object src = args.getSource();
		if (src instanceof DeleteEntry) {
			int[] rows = ((EntryGrid) this.getControl(EpdmDatamodelTableEnum.fields.s())).getSelectRows();
			int tableexistsRow = Arrays.stream(rows)
					.filter(row -> (boolean) this.getModel().getValue(EpdmDatamodelEnum.tableexists.s(), row))
					.findFirst().orElse(-1);
			if (tableexistsRow > -1) {
				String field = (String) this.getModel().getValue(EpdmDmPresetEnum.field.s(), tableexistsRow);
				this.getView().showTipNotification(String.format(
					ResManager.loadKDString("“字段”分录第 %1$s 行：%2$s 已创建，不允许删除。", "DatamodelMainTableFromPlugin_7",
						"epm-epml-formplugin", new Object[0]),
					tableexistsRow + 1, field));
				args.setCancel(true);
				return;
			}
			int ispreset = Arrays.stream(rows)
					.filter(row -> (boolean) this.getModel().getValue(EpdmDmPresetEnum.ispreset.s(), row)).findFirst()
					.orElse(-1);
			if (ispreset > -1) {
				String field = (String) this.getModel().getValue(EpdmDmPresetEnum.field.s(), ispreset);
				this.getView().showTipNotification(String.format(
					ResManager.loadKDString("“字段”分录第 %1$s 行：%2$s 为预置字段，不允许删除。",
						"DatamodelMainTableFromPlugin_12", "epm-epml-formplugin", new Object[0]),
					ispreset + 1, field));
				args.setCancel(true);
				return;
			}
		}
	}

	/**
	 * Turns the table-name check's EpbsDBException into an optional message, which is empty when
	 * the name passes.
	 */
	protected Optional<String> validityTable(String tableName) {
		try {
			ModelUtils.validityTable(tableName);
			return Optional.empty();
		} catch (EpbsDBException e) {
			return Optional.of(e.getMessage());
		}
	}

	/**
	 * Guards length edits on ETL-catalog models only; other catalogs accept any value.
	 */
	protected void dataLengthChange(int rowIndex, Object oldValue, Object newValue) {
		if (D.l(this.getModel().getValue(EpdmDatamodelEnum.catalog.s() + "_id")) == EPDMConstant.ETL_CATALOG_ID) {
			// On a string column, a shorter length is reverted while the old length is under 1000,
			// so 200 to 100 is undone. Otherwise any new length over 1000 is reverted, so 200 to
			// 1500 is undone, while 1200 to 800 passes both tests and is kept.
			if (Objects.equals(BizModelErDataTypeEnum.STRING.getDbFieldDateTypeNumber(),
					this.getModel().getValue(EpdmDmPresetEnum.datatype.s(), rowIndex))
					&& D.l(oldValue) > D.l(newValue) && D.l(oldValue) < 1000) {
				this.getView().showTipNotification(ResManager.loadKDString("修改后的数据长度不能小于原长度。",
					"DatamodelMainTableFromPlugin_14", "epm-epml-formplugin", new Object[0]));
				this.getModel().setValue(EpdmDmPresetEnum.datalen.s(), oldValue, rowIndex);
			} else if (D.l(newValue) > 1000) {
				this.getView().showTipNotification(ResManager.loadKDString("数据长度不能大于1000。",
					"DatamodelMainTableFromPlugin_15", "epm-epml-formplugin", new Object[0]));
				this.getModel().setValue(EpdmDmPresetEnum.datalen.s(), oldValue, rowIndex);
			}
		}
	}
}
