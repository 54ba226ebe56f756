/*
 * Backs the edit form for a data view, a DataView resource defined by SQL plus a field list.
 * beforeBindData loads an existing iscx_resource when an id parameter is given and fills the
 * header, SQL and field rows; with "is_copy" set, the name gets a copy marker, the number is
 * cleared and both become editable. Clicking "view_sql_editor" opens an SQL editor whose result
 * returns through closedCallBack under "get_sql". The "autofill" operation rebuilds the field rows
 * by parsing the select list of sql_tag. A successful "save" writes the resource in one new
 * transaction, syncs the EPM data model in a second, then returns the id to the parent and closes.
 */
package kd.epm.epdm.formplugin.datamodel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.database.ModelUtils;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.ResEditorUtil;
import kd.epm.epdm.business.etl.helper.MainModelCreateServiceHelper;
import kd.epm.epdm.common.enums.form.EpdmDatamodelViewEnum;
import kd.epm.epdm.common.util.MetadataUtil;

public class DataModelViewPlugin extends AbstractBaseFormPlugin {
	
	private static final Log log = LogFactory.getLog(DataModelViewPlugin.class);

	/**
	 * These are the entry columns copied from each stored field into the grid in
	 * fillViewModelField.
	 */
	private final String[] showFieldNames = new String[] { "field", "data_type", "label", "is_required", "is_primary_key", "is_private" };

	@Override
	public void beforeBindData(EventObject e) {
		if(null == getView().getFormShowParameter())
			return;
		// source_app is copied from the opener on every bind, even for a new view.
		getModel().setValue(EpdmDatamodelViewEnum.source_app.s(), D.s(getView().getFormShowParameter().getCustomParam("source_app")));
		long resModelId = getResMainId();
		// A positive id means an existing view is being edited or copied; otherwise the form
		// starts empty.
		if(resModelId > 0L) {
			DynamicObject resDy = BusinessDataServiceHelper.loadSingle(resModelId, "iscx_resource");
			fillViewModelField(resDy);
			// Name and number are editable only for a copy; editing an existing view locks them.
			getView().setEnable(isCopy(), EpdmDatamodelViewEnum.name.s(), EpdmDatamodelViewEnum.number.s());
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] { "view_sql_editor" });
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		HashMap<String, Object> params = new HashMap<>();
		if(src instanceof FieldEdit) {
			String key = ((FieldEdit)src).getKey();
			if("view_sql_editor".equals(key)) {
				// The editor receives the readable SQL as "remark" and sql_tag as "script";
				// "get_sql" is the action id its close is matched on.
				params.put("remark", getModel().getValue("sql"));
				params.put("script", getModel().getValue("sql_tag"));
				params.put("field", "view_sql");
				FormOpener.showForm(this, "isc_sql_editor",ResManager.loadKDString("SQL编辑","DataModelViewPlugin_1", "epm-epml-formplugin"), params, "get_sql");
			}
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String action = e.getActionId();
		if("get_sql".equals(action)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> params = (Map<String, Object>)e.getReturnData();
			if(params != null) {
				// The mapping is reversed on return: script goes to sql_tag, and remark goes to
				// both sql and the editor field; each updateView refreshes the client.
				getModel().setValue("sql_tag", params.get("script"));
				getModel().setValue("sql", params.get("remark"));
				getModel().setValue("view_sql_editor", params.get("remark"));
				getView().updateView("sql_tag");
				getView().updateView("sql");
				getView().updateView("view_sql_editor");
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if("autofill".equals(e.getOperateKey())) {
			// The rows are cleared before parsing, so when autoFilling returns early the grid
			// stays empty.
			getModel().deleteEntryData("fields");
			autoFilling();
		}else if("save".equals(e.getOperateKey())){
			// The helper save runs only after the platform save succeeded.
			if(e.getOperationResult().isSuccess()){
				save();
			}
		}
	}

	private void save() {
		long resMainId = getResMainId();
		// A copy or new view gets a fresh id, and an edit keeps the loaded one.
		long id = (resMainId == 0L || isCopy()) ? IDService.get().genLongId() : resMainId;
		// isAdd follows the same rule as the id above: a new view or a copy is created, anything
		// else is updated.
		boolean isAdd = resMainId == 0L || isCopy();
		String type = ResourceTypeEnum.DataView.getNumber();
		String number = D.s(getModel().getValue(EpdmDatamodelViewEnum.number.s()));
		Object name = getModel().getValue(EpdmDatamodelViewEnum.name.s());
		String remark = D.s(getModel().getValue(EpdmDatamodelViewEnum.remark.s()));
		String digestFormat = D.s(getModel().getValue("digest_format"));
		String sql = D.s(getModel().getValue(EpdmDatamodelViewEnum.sql.s()));
		String sqlTag = D.s(getModel().getValue("sql_tag"));
		DynamicObject catalog = (DynamicObject)getModel().getValue(EpdmDatamodelViewEnum.catalog.s());
		DynamicObjectCollection entries = getModel().getEntryEntity(EpdmDatamodelViewEnum.fields.s());
		Map<String, Object> details = new HashMap<>(16);
		details.put("id", id);
		details.put("field", number);
		details.put("label", D.s(name));
		// The view itself is stored as a STRUCT whose field is the number and whose label is the
		// name.
		details.put("data_type", "STRUCT");
		details.put("digest_format", digestFormat);
		details.put("sql", sql);
		details.put("sql_tag", sqlTag);
		LinkedList<Map<String, Object>> fields = new LinkedList<>();
		for (DynamicObject dy : entries) {
			Map<String, Object> data = new HashMap<>();
			// Every field row gets a fresh generated id on each save, including updates.
			data.put("id", IDService.get().genLongId());
			data.put("field", dy.getString("field"));
			data.put("data_type", dy.getString("data_type"));
			data.put("label", dy.getString("label"));
			data.put("is_required", dy.getBoolean("is_required"));
			data.put("is_primary_key", dy.getBoolean("is_primary_key"));
			data.put("is_private", dy.getBoolean("is_private"));
			fields.add(data);
		}
		details.put("fields", fields);
		// The first transaction writes the resource, passing the chosen id so the model lookup
		// below can find it by that id.
		TXUtils.requiresNew((TXHandle tx) -> {
			if(isAdd) {
				Map<String, Object> params = new HashMap<>(4);
				params.put("source_app", "epm");
				//主键id
				params.put("customResId", id);
				ResEditorUtil.createResourceWithParam(type, number, (Map<String, Object>)name, remark, catalog, details, params);
			}else {
				ResEditorUtil.updateResource(resMainId, number, (Map<String, Object>)name, remark, catalog, details);
			}
		});
		//同步模型

		Map<Long,Long> modelIdMap = DataModelPresetHelper.getDataModelMainIdMap(Lists.newArrayList(id));
		DynamicObject epmDataModel = MainModelCreateServiceHelper.getDataModel(number);
		try{
			TXUtils.requiresNew((TXHandle tx) -> {
				if(modelIdMap.isEmpty() && epmDataModel == null){
					Map<String, Object> viewInfos = MainModelCreateServiceHelper.fillViewInfo(number, name, catalog.getLong("id"), remark, sql, sqlTag, entries);
					viewInfos.put("resMainId",resMainId);
					MainModelCreateServiceHelper.saveModel(viewInfos);
				}else{
					// 更新配置
					Long mainModelId = modelIdMap.get(id);
					if(mainModelId == null || mainModelId == 0l){
						// With no mapping for the id, the model found by number supplies the id.
						mainModelId = epmDataModel.getLong("id");
					}
					MainModelCreateServiceHelper.updateView(mainModelId, id, name, catalog, remark, entries);
				}
			});
		}catch (Exception exception){
			// Sync failures are only logged as a warning; the resource save stands and the parent
			// still receives saveSuccess.
			log.warn(exception);
		}

		Map<String, Object> result = new HashMap<>(2);
		result.put("id", id);
		result.put("saveSuccess",1);
		// The parent receives the resource id and saveSuccess 1.
		getView().returnDataToParent(result);
		getView().close();
	}
	
    public void autoFilling() {
        String sqlString = (String)getModel().getValue("sql_tag");
        if(StringUtils.isEmpty(sqlString))
        	return;
        // The first "select" and the first "from" anywhere in the text bound the select list,
        // found case-insensitively.
        int selectStart = sqlString.toLowerCase(Locale.ROOT).indexOf("select");
        int fromStart = sqlString.toLowerCase(Locale.ROOT).indexOf("from");
        if (selectStart < 0 || fromStart < 0)
            return;
        Map<String, String> fieldMap = new LinkedHashMap<>(16);
        // The +6 skips "select"; e.g. "select a.id as ID, name from t" yields " a.id as ID, name
        // ".
        String selectField = sqlString.substring(selectStart + 6, fromStart);
        // Newlines and single or double quotes are removed before splitting on commas.
        selectField = selectField.replace("\n", "").replace("\'", "").replace("\"", "");
        String[] fieldArray = selectField.split(",");
        for (String field : fieldArray) {
            // Lowercase " as " is tried first and " AS " only when it is absent; any other casing
            // leaves the whole piece as a field name with an empty label, untrimmed, so " name "
            // stays " name ".
            int asStart = field.indexOf(" as ") > 0 ? field.indexOf(" as ") : field.indexOf(" AS ");
            if (asStart < 0) {
                fieldMap.put(field, "");
            } else {
                String f = field.substring(0, asStart).trim();
                // Text before the first dot is dropped and the alias becomes the label, so " a.id
                // as ID" gives field "id", label "ID"; a repeated field name keeps its first
                // position but takes the later label.
                fieldMap.put(f.indexOf(".") >= 0 ? f.substring(f.indexOf(".") + 1) : f, field.substring(asStart + 4).trim());
            }
        }
        if (fieldMap.isEmpty())
            return;
        // 保存到分录
        DynamicObjectCollection fieldsColl = getModel().getEntryEntity("fields");
        // The collection is cleared again so rows are never added on top of old ones.
        fieldsColl.clear();
        for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
            DynamicObject dy = fieldsColl.addNew();
            dy.set("field", entry.getKey());
            dy.set("label", entry.getValue());
        }
        getView().updateView("fields");
    }
	
	private void fillViewModelField(DynamicObject resDy) {
		// Only enum keys that are real properties of iscx_resource are copied, and the id is
		// skipped.
		Map<String, String> propertyMap = MetadataUtil.getAllProperties("iscx_resource");
		for (EpdmDatamodelViewEnum viewEnum : EpdmDatamodelViewEnum.values()) {
			if(viewEnum == EpdmDatamodelViewEnum.id)
				continue;
			if(!propertyMap.containsKey(viewEnum.s()))
				continue;
			getModel().setValue(viewEnum.s(), resDy.get(viewEnum.s()));
		}
		
		// The details JSON supplies sql_tag, sql, the field list and digest_format.
		JSONObject details = ModelUtils.getDataModelDetails(resDy);
		getModel().setValue("sql_tag", details.getString("sql_tag"));
		getModel().setValue("sql", details.getString("sql"));
		getModel().setValue("view_sql_editor", details.getString("sql"));

		JSONArray fieldArray = details.getJSONArray("fields");
		if (fieldArray.size() > 0) {
			// Rows are created in one batch, then each field is written by row index i.
			getModel().batchCreateNewEntryRow("fields", fieldArray.size());
			for (int i = 0; i < fieldArray.size(); i++) {
				JSONObject field = (JSONObject)fieldArray.get(i);
				for (String name : showFieldNames) {
					getModel().setValue(name, field.getString(name), i);
				}
			}
		}
		getModel().setValue("digest_format", details.getString("digest_format"));

		if(isCopy()) {
			// A copy gets the copy marker on its name and an empty number, which the user must
			// fill in.
			getModel().setValue(EpdmDatamodelViewEnum.name.s(), String.format(ResManager.loadKDString("%s（复制）", "DataModelViewPlugin_2", "epm-epml-formplugin"), resDy.getString(EpdmDatamodelViewEnum.name.s())));
			getModel().setValue(EpdmDatamodelViewEnum.number.s(), "");
		}
	}
	
	private long getResMainId() {
		// The id custom parameter; save treats 0 as a new view.
		return D.l(getView().getFormShowParameter().getCustomParam(EpdmDatamodelViewEnum.id.s()));
	}
	
	private boolean isCopy() {
		// Copy mode is read from the "is_copy" parameter on each call, so load, enablement and
		// save all agree.
		return D.x(getView().getFormShowParameter().getCustomParam("is_copy"));
	}
}
