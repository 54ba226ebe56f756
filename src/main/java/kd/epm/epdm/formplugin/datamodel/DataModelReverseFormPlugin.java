/*
 * Backs a dialog that reverse-engineers data models from tables reached through a chosen database
 * link into a catalog. On the "ok" operation it splits the comma-separated table field and rejects
 * the whole request if any table is a preset model for the catalog's number. It then looks for
 * data-table models in that catalog whose numbers match the suffixed table names. If any exist, a
 * Yes/No confirm with callback id "btnok" must be answered Yes before save runs; otherwise save
 * runs at once. save builds resource models, imports each successful one, collects per-table
 * errors, and either shows them or returns a success map to the parent and closes.
 */
package kd.epm.epdm.formplugin.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.DBTypeEnum;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.datamodel.helper.ResEditorUtil;
import kd.epm.epdm.business.etl.helper.MainModelCreateServiceHelper;

/**
 * 
 * 数据模型-反向建模
 *
 */
public class DataModelReverseFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static final Log log = LogFactory.getLog(DataModelReverseFormPlugin.class);
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The catalog lookup is filtered for data-entity resources; the null check lets the form
		// work without a catalog control.
		BeforeF7SelectListener listener = new CatalogF7SelectListener(this, ResourceTypeEnum.DataEntity.getNumber());
		BasedataEdit catalogF7 = getView().getControl("catalog");
		if(catalogF7 != null)
			catalogF7.addBeforeF7SelectListener(listener);
		BasedataEdit databaselinkF7 = getView().getControl("databaselink");
		// The database link lookup is handled by this plugin's own beforeF7Select.
		databaselinkF7.addBeforeF7SelectListener(this);
	}

	/**
	 * 
	 * @see kd.bos.form.plugin.AbstractFormPlugin#afterCreateNewData(java.util.EventObject)
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		getModel().setValue("tip", ResManager.loadKDString("注意事项：逆向工程仅支持指定数据源/数据表从数据源中加载对应元数据至数据模型列表中，如您需要对原数据表进行修改（如指定数据表的隐私字段等），请在反向建模完成后，在数据模型列表打开对应的模型进行修改。", "DataModelReverseFormPlugin_1", "epm-epml-formplugin", new Object[] {}));
		// 从上级模型集打开回复数据目录
		Object catalog = getView().getFormShowParameter().getCustomParam("catalog");
		// The catalog comes from the opener's custom parameter, so an opener that passes none
		// leaves the field null.
		getModel().setValue("catalog", catalog);
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		// A failed operation stops here, while a null result is treated as success.
		if(operationResult != null && !operationResult.isSuccess())
			return;
		
		if("ok".equals(operateKey)) {
			DynamicObject dataBaseLink = (DynamicObject) this.getModel().getValue("databaselink");
			Long catalogId = (Long) this.getModel().getValue("catalog_id");
			String table = (String) this.getModel().getValue("table");
			// The table field holds comma-separated names, e.g. "t_a,t_b" gives ["t_a","t_b"]; no
			// trimming is done, so spaces after commas stay in the names.
			String[] tables = table.split(",");
			// The catalog number is needed because preset models are matched by table name
			// together with catalog number.
			DynamicObject cataLogDy = BusinessDataServiceHelper.loadSingle(catalogId,"iscx_catalog", "number");
            String cataLogNumber = cataLogDy.getString("number");
			for(String tableName : tables){
				//[Table1, Table2]
				DataModelPresetEnum dataModelPresetEnum = DataModelPresetEnum.getDataModelPreset(tableName, cataLogNumber);
				// The first preset table found shows a tip and aborts the operation, so none of
				// the listed tables are imported.
				if(dataModelPresetEnum != null){
					getView().showTipNotification(String.format(ResManager.loadKDString("表%s不允许生成数据模型。", "DataModelReverseFormPlugin_2", "epm-epml-formplugin", new Object[0]),tableName));
					return;
				}
			}

			//生成表编码加后缀（如果有）
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epdm_dm", "number,catalog",
					new QFilter[]{
							new QFilter("number", "in", addTableNameSuffix(tables, dataBaseLink)),
							new QFilter("type", "=", ResourceTypeEnum.DataTable.getNumber()),
							new QFilter("catalog", "=", catalogId)
					});

			// These are the suffixed numbers, so the confirm text shows names as stored rather
			// than as typed.
			List<String> existNumbers = dynamicObjects.stream().map(o -> o.getString("number")).collect(Collectors.toList());
			if(!existNumbers.isEmpty()){
				// The callback id "btnok" is what confirmCallBack matches before calling save.
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btnok", this);
				this.getView().showConfirm(
						String.format(ResManager.loadKDString("当前模型集下已经存在编码为：%s的数据模型，此操作会将所填数据表的最新表结构覆盖到对应数据模型中，请确认是否更新覆盖。", "DataModelReverseFormPlugin_3", "epm-epml-formplugin", new Object[0]),
								String.join("、", existNumbers)),
						"",
						MessageBoxOptions.YesNo,
						ConfirmTypes.Default,
						confirmCallBacks
				);
			}else{
				save();
			}
		}
	}
	
	// 表名加后缀
	private List<String> addTableNameSuffix(String[] tables, DynamicObject dataBaseLink) {
		// Only SELF and CURRENTDB links, compared case-insensitively, get the suffix, and only on
		// names without "@"; e.g. "orders" becomes "orders" plus the suffix, while "orders@x" and
		// every name from other link types pass unchanged. One output entry is made per input, in
		// order, with duplicates kept.
		String dataBaseType = dataBaseLink.getString("database_type");
		String tableNameSuffix = MainModelCreateServiceHelper.getTableNameSuffix();
		List<String> tableNameList = new ArrayList<>(tables.length);
		Arrays.stream(tables)
				.forEach(t -> {
					if (DBTypeEnum.SELF.name().equalsIgnoreCase(dataBaseType) || DBTypeEnum.CURRENTDB.name().equalsIgnoreCase(dataBaseType)) {
						if(t.indexOf("@") >= 0){
							tableNameList.add(t);
						}else{
							tableNameList.add(t + tableNameSuffix);
						}
					} else {
						tableNameList.add(t);
					}
				});

		return tableNameList;
	}
	
	private void save() {
		// Values are read again here because save also runs from the confirm callback, after
		// afterDoOperation has returned.
		DynamicObject dataBaseLink = (DynamicObject) this.getModel().getValue("databaselink");
		Long catalogId = (Long) this.getModel().getValue("catalog_id");
		String table = (String) this.getModel().getValue("table");
		String[] tables = table.split(",");
		StringBuilder msg = new StringBuilder();
		try {
			String databaselink = dataBaseLink.getString("number");
			// The same suffixed names used in the existence check are built here, so the confirmed
			// numbers and the imported ones agree; each returned map has an "id" or, when it is
			// null, an "error" text.
			List<Map<String, Object>> response = ResEditorUtil.buildResModel(dataBaseLink, addTableNameSuffix(tables, dataBaseLink), catalogId);
			for (int i = 0; i < response.size(); i++) {
				Map<String, Object> map = response.get(i);
				Long id = (Long) map.get("id");
				if (id == null) {
					// Errors are numbered by position, e.g. the second entry with "a\r\n\r\nb"
					// adds "2.a\r\nb" followed by a blank line.
					msg.append(i + 1).append(".").append(((String)map.get("error")).replace("\r\n\r\n", "\r\n")).append("\n\n");
				} else {
					DynamicObject iscxDataModelObject = DataModelServiceHelper.get().queryDataModel(id);
					//直接导入 更新结构
					MainModelCreateServiceHelper.saveEpdmDataModelFromIscx(iscxDataModelObject, true, databaselink, false);
				}
			}
		} catch (Exception e) {
			log.error("save error", e);
			// The exception is rethrown with its message, so the dialog stays open and nothing is
			// returned to the parent.
			throw new KDBizException(e.getMessage());
		}
		
		// If any table failed, only the messages are shown and the dialog stays open, even when
		// other tables were imported.
		if (msg.length() > 0) {
			getView().showMessage(ResManager.loadKDString("存在失败", "DataModelReverseFormPlugin_4", "epm-epml-formplugin", new Object[] {}), msg.toString(), MessageTypes.Default);
		} else {
			Map<String, Object> returnData = new HashMap<>(16);
			returnData.put("msg", "success");
			getView().returnDataToParent(returnData);//返回界面值
			getView().close();
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Only a Yes on the "btnok" confirm triggers save; No leaves the dialog unchanged.
		if(
			"btnok".equals(messageBoxClosedEvent.getCallBackId())
				&& 
			MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())
		) {
			save();
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		if("databaselink".equals(name)) {
			// The database link lookup form receives source_app "epm".
			beforeF7SelectEvent.getFormShowParameter().setCustomParam("source_app","epm");
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// The returned map's "id" becomes the catalog value; a null return keeps the current
		// catalog.
		if("catalog_select".equals(actionId)) {
			@SuppressWarnings("unchecked")
			Map<String, String> data = (Map<String, String>) closedCallBackEvent.getReturnData();
			if(data != null) {
				getModel().setValue("catalog", data.get("id"));
			}
		}
	}
	
}
