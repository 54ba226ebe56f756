/*
 * Serves the form plugins of an ETL task editor. It opens pickers and editors from a clicked field
 * key, writes the picked values back into the task's entry grids, and builds or rebuilds the rows
 * that map source fields to target fields. showFieldSelectForm sends each key to an opener. Each
 * opener passes its row and key in a "customData" map ("$row", "#FLAG"), and the setters read that
 * map back when the pop-up closes. Auto-mapping matches target fields to source fields by string
 * similarity and falls back to mappings saved in other recent tasks. It also deploys a task as an
 * integration data flow and answers questions about the chosen source and target models; all
 * methods are static and act only on the model and view they are given.
 */
package kd.epm.epdm.formplugin.etl.util;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.id.IDService;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.dataperm.DataModelPermHelper;
import kd.epm.epdm.business.di.enums.DimMappTypeEnum;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.etl.EtlFieldSelectFormPluginHelper;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.helper.EtlDataViewHelper;
import kd.epm.epdm.business.etl.mapping.SimilarityPair;
import kd.epm.epdm.business.etl.mapping.StringSimilarityUtil;
import kd.epm.epdm.business.etl.vo.iscx.flow.FlowType;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.common.util.IDataModelUtils;

public class DataQueryUtil {

    private static final Log log = LogFactory.getLog(DataQueryUtil.class);


    /**
     * Writes tar's number into the task's "status" field in memory, then deploys the flow under
     * the task id with the type chosen by getDataFlowType. The flow is enabled only when the
     * deploy result echoes that same id; then the task is returned, otherwise null. A null task
     * gives null without any service call. The retry argument is not read here.
     */
    public static DynamicObject deployOne(DynamicObject task, ETLStatusEnum tar, IscxService iscxService, int retry) throws JsonProcessingException {
        if (null != task) {
            task.set("status", tar.getNumber());
            //启用/更新数据流。
            long id = task.getLong("id");
            Map<String, Object> rs = iscxService.deploy(id, getDataFlowType(iscxService, task));
            // A null deploy result counts as id 0. Otherwise the map's "id" value must be a Long,
            // or the cast throws.
            long deployId = null != rs ? ((Long) rs.get("id")).longValue() : 0;
            // Success means the service answered with the task's own id; any other id leaves the
            // flow deployed but not enabled, and the caller gets null.
            if (deployId == id) {
                //新建成功的话。
                iscxService.enable(id);
                return task;
            }
        }
        return null;
    }

    /**
     * Chooses one of four flow types. run_type "manual" gives a Manual type and any other value,
     * null included, gives a Timer type. Within each group the Entity variant wins when
     * isNeedConvertEntity is true; otherwise Table is used only when the target model's type
     * number equals the DataTable number. Example: run_type "manual", no conversion, target type
     * DataTable gives ManualTable, while the same task with run_type "cron" gives TimerTable. The
     * target model and its "type.number" are dereferenced without a null check.
     */
    private static FlowType getDataFlowType(IscxService iscxService, DynamicObject task) {
        //实体--手动/定时: ManualEntity/TimerEntity公共函数 / 数据表--手动/定时: ManualTable/TimerTable
        String runType = task.getString("run_type");
        DynamicObject dy = EPDMETLTaskHelper.getTargetDataModel(task);
        String modelTypeName = dy.getString("type.number");
        if ("manual".equals(runType)) {
            if (iscxService.isNeedConvertEntity(task)) return FlowType.ManualEntity;
            if (modelTypeName.equals(ResourceTypeEnum.DataTable.getNumber())) {
                return FlowType.ManualTable;
            }
            return FlowType.ManualEntity;
        }
        if (iscxService.isNeedConvertEntity(task)) return FlowType.TimerEntity;
        if (modelTypeName.equals(ResourceTypeEnum.DataTable.getNumber())) {
            return FlowType.TimerTable;
        }
        return FlowType.TimerEntity;
    }

    /**
     * Runs the pre-deploy checks and sub-deployments in a fixed order before deployOne: the
     * data-cleaning config check, the script search check for entity searches that need a script,
     * the multi-source deployment, then the target-side deployment. A failure at any step stops
     * the later steps and the flow deploy.
     */
    public static DynamicObject deployOneWithRetry(DynamicObject task, ETLStatusEnum tar, IscxService iscxService, int retry) {
        try {
            //部署数据源。
			EPDMETLTaskHelper.cleanDataConfigCheck(task);
			if(EPDMETLTaskHelper.isEntitySearchAndNeedAddScript(task)){
				EPDMETLTaskHelper.scriptSearchCheck(task);
			}
			if (EPDMETLTaskHelper.isMultiDsSrc(task)) {
				EPDMETLTaskHelper.deployMultiDsSrc(task);
			}
			// Target-side resources are deployed when any one of three conditions holds. A
			// single-source target that only has a member map still goes through this step.
			if (EPDMETLTaskHelper.isMultiDsTarget(task)
					|| EPDMETLTaskHelper.hasMemberMap(task)
					|| EPDMETLTaskHelper.isEntriesTarget(task)) {
				EPDMETLTaskHelper.deployMultiDsTarget(task);
			}
			return deployOne(task, tar, iscxService, retry);
        } catch (Exception e) {
            // The stack trace is logged here because the rethrown KDBizException carries only a
            // message and no cause.
            log.error("deployOneWithRetry error", e);
            String message = e.getMessage();
            // A null or empty message is replaced by the localized DataQueryUtil_1 text, so the
            // user never sees a blank error.
            if (StringUtils.isEmpty(message)) {
				throw new KDBizException(ResManager.loadKDString("\u90e8\u7f72\u5931\u8d25\uff1a\u672a\u77e5\u9519\u8bef\uff0c\u8bf7\u786e\u8ba4\u914d\u7f6e\u65e0\u8bef\u540e\u91cd\u8bd5\u3002", "DataQueryUtil_1", "epm-epml-formplugin", new Object[0]));
            } else if (message.equals("No enum constant kd.isc.iscx.platform.resource.bean.ResTypeEnum.DataMapping_GroupingAggr")) {
				//聚合信息用到了新枚举，集成服务版本过低时不识别
				throw new KDBizException(ResManager.loadKDString("\u96c6\u6210\u670d\u52a1\u4e91\u7248\u672c\u8f83\u4f4e\uff0c\u8bf7\u5148\u5347\u7ea7\u96c6\u6210\u670d\u52a1\u4e91\u5e94\u7528\u3002", "DataQueryUtil_20", "epm-epml-formplugin", new Object[0]));
            } else {
                // Every other failure, including a KDBizException raised by the helpers, is
                // rethrown as a new KDBizException that carries only its message text.
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Handles the value returned by the variable picker for a filter row. Only the first returned
     * map is read; its customData "$row" picks the filter row, and its "fullnumber" is stored as a
     * "<%...%>" placeholder. Anything that is not a List, or that has no customData map, is
     * ignored.
     */
    public static void setFilterFixedValue(IDataModel model, IFormView view, Object returnData) {
        if (returnData instanceof List) {
            DynamicObjectCollection entries = model.getDataEntity(true).getDynamicObjectCollection("filters");
            // The list must hold at least one map; only element 0 is used even when more were
            // returned.
            Map<String, Object> data = (Map<String, Object>) ((List) returnData).get(0);
            Object customData = data.get("customData");
            if (customData instanceof Map) {
                int index = D.i(((Map<String, Object>) customData).get("$row"));
                DynamicObject entry = (DynamicObject) entries.get(index);
                String valueFixed = D.s(data.get("fullnumber"));
				// Dots become underscores before wrapping. Example: "task.start" is stored as
				// "<%task_start%>". An empty value is left as it is and still wrapped.
				if (!StringUtils.isEmpty(valueFixed)) valueFixed = valueFixed.replace(".", "_");
                entry.set("filter_value_fixed", "<%" + valueFixed + "%>");
				DataEntityPropertyCollection etype = entry.getDataEntityType().getProperties();
                // Some filter entry types have no "param_label" property, so the label is written
                // only when the property exists.
                if (etype.containsKey("param_label")) entry.set("param_label", data.get("fulllabel"));
                view.updateView("filters");
            }
        }
    }

    /**
     * Same flow as setFilterFixedValue, but for the "api_param" grid. The returned "fullnumber" is
     * lower-cased with Locale.ROOT, so the result does not depend on the server locale; "UserId"
     * becomes "userid". "label" and "type" fill the label and data-type columns of the picked row.
     */
    public static void setApiParamValue(IDataModel model, IFormView view, Object returnData) {
        if (returnData instanceof List) {
            DynamicObjectCollection entries = model.getDataEntity(true).getDynamicObjectCollection("api_param");
            Map<String, Object> data = (Map<String, Object>) ((List) returnData).get(0);
            Object customData = data.get("customData");
            if (customData instanceof Map) {
                int index = D.i(((Map<String, Object>) customData).get("$row"));
                DynamicObject entry = (DynamicObject) entries.get(index);
                entry.set("param_field_name", D.s(data.get("fullnumber")).toLowerCase(Locale.ROOT));
				entry.set("param_field_label", D.s(data.get("label")));
                entry.set("param_data_type", D.s(data.get("type")));
                view.updateView("api_param");
            }
        }
    }

    /**
     * Sends a clicked field or button key to the matching opener; unknown keys do nothing. The
     * callback key chosen here is the one the close handler receives. "src_column", "tar_column"
     * and "aggr_fn" reply under "get_fields" (aggr_fn's selector then uses its own fixed key);
     * "ts_field" and "param_field_name" reply under their own key.
     */
    public static void showFieldSelectForm(AbstractFormPlugin form, IDataModel model, String fieldKey, int row) {
        switch (fieldKey) {
            case "field_name_tar":
            case "field_name":
            case "filter_column":
            case "sort_field":
                //映射输入要素
                showOutputForm(form, model, fieldKey, row);
                break;
            case "filter_value_fixed":
                //过滤值
                showFilterValueFixedForm(form, model, fieldKey, row);
                break;
            case "ts_field":
            	// A web API source or a multi-source source has no data model to browse, so its
            	// fields come from the "api_result" grid instead.
            	if(isScriptQuery(model) || EPDMETLTaskHelper.isMultiDsSrc(model)){
					showApiResultFieldForm(form, model, fieldKey, row, fieldKey);
				}else{
					//映射时间戳字段
					showMappingOutputParamsForm(form, model, fieldKey, row, fieldKey);
				}
                break;
			case "src_column":
				if(isScriptQuery(model) || EPDMETLTaskHelper.isMultiDsSrc(model)){
					showApiResultFieldForm(form, model, fieldKey, row, "get_fields");
				}else {
					//映射-取数字段
					showMappingOutputParamsForm(form, model, fieldKey, row, "get_fields");
				}
                break;
            case "tar_column":
				// For a multi-source target the choices come from the "tar_fields" grid rather
				// than from the target data model.
				if(EPDMETLTaskHelper.isMultiDsTarget(model)){
					showDimensionFieldForm(form, model, fieldKey, row, "get_fields");
				}else {
					//映射-目标字段
					showMappingOutputParamsForm(form, model, fieldKey, row, "get_fields");
				}
                break;
            case "aggr_fn":
                showMappingOutputParamsForm(form, model, fieldKey, row, "get_fields");
                break;
            case "btn_open_default_script":
                //打开默认脚本代码编辑器
                ScriptMappingUtil.openScriptEditor(form, model, "default_script");
                break;
            case "btn_open_ext_script":
                //打开拓展脚本代码编辑器
                ScriptMappingUtil.openScriptEditor(form, model, "ext_script");
                break;
			case "btn_open_query_script":
				//打开查询脚本代码编辑器
				ScriptMappingUtil.openScriptEditor(form, model, "query_script");
				break;
            case "vc_rule":
                //值转换规则编辑器
                showValueConvertForm(form, model, row);
                break;
            case "schedule":
                // The current cron expression is passed in so the cron editor opens on it; the
                // result comes back under "schedule".
                Map<String, Object> params = new HashMap<>(1);
                params.put("cron_expr", model.getValue("schedule"));
				FormOpener.showForm(form, "epdm_etl_cron", "", params, "schedule");
                break;
            case "newbtn_err":
            case "newbtn_ok":
                showNoticeSendForm(form, model, fieldKey);
                break;
            case "defaultmeasure":
				// Same split as "src_column": the grid-based picker is used for web API or
				// multi-source sources, with the boolean choosing number-like fields (true) or the
				// others (false).
				if(isScriptQuery(model) || EPDMETLTaskHelper.isMultiDsSrc(model)){
					showApiResultNumberFilter(form, model, fieldKey, row, fieldKey,true);
				}else{
					openMeasureFields(form, model, fieldKey,true);
				}
                break;
            case "defaultmeatext":
				if(isScriptQuery(model) || EPDMETLTaskHelper.isMultiDsSrc(model)){
					showApiResultNumberFilter(form, model, fieldKey, row, fieldKey,false);
				}else{
					openMeasureFields(form, model, fieldKey,false);
				}
                break;
            case "param_field_name":
                showApiResultFieldForm(form, model, fieldKey, row, fieldKey);
                break;
            case "clearrange":
                showTableClearRangeForm(form, model, fieldKey);
                break;
            case "groupfield":
                showGroupFieldSelectForm(form, model, fieldKey, row);
                break;
        }
    }

	/**
	 * Opens a multi-select of target fields for grouping. It runs only when the "isaggr" switch is
	 * on and a target model is chosen; otherwise a tip is shown. The names of numeric-typed rows
	 * in "tar_fields" go in as filterList, and the current comma-separated value goes in as
	 * chooseList, so "org,period" preselects ["org","period"].
	 */
	public static void showGroupFieldSelectForm(AbstractFormPlugin form, IDataModel model, String fieldKey, int row) {
		boolean isAggr = D.x(model.getValue("isaggr"));
		if (!isAggr) {
			form.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u6253\u5f00\u76ee\u6807\u6570\u636e\u662f\u5426\u805a\u5408\u5f00\u5173\u3002", "DataQueryUtil_24", "epm-epml-formplugin", new Object[0]));
			return;
		}
		// Prefixing "tar_" makes getEntityDynamicObject read "datamodetar", so the target model is
		// used whatever fieldKey is.
		long outputId = getEntityId("tar_" + fieldKey, model);
		if (outputId == 0) {
			form.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u76ee\u6807\u6570\u636e\u3002", "DataQueryUtil_7", "epm-epml-formplugin", new Object[0]), 2000);
			return;
		}
		Map<String, Object> param = new HashMap<>(16);
		Map<String, Object> customData = new HashMap<>(16);
		customData.put("$row", row);
		customData.put("#FLAG", fieldKey);
		param.put("customData", customData);
		param.put("resourceId", outputId);
		param.put("single", Boolean.FALSE);
		DynamicObjectCollection entryEntity = model.getEntryEntity("tar_fields");
		List<String> filterList = entryEntity.stream().filter(item -> DataModelFieldDataTypeEnum.isNumberType(item.getString("data_type_tar"))).map(item -> item.getString("field_name_tar")).collect(Collectors.toList());
		param.put("filterList", filterList);
		String aggrValue = D.s(model.getValue(fieldKey));
		if (StringUtils.isNotEmpty(aggrValue)) {
			param.put("chooseList", Arrays.asList(aggrValue.split(",")));
		}
		FormOpener.showForm(form, "epdm_etl_field_select", "", param, fieldKey);
	}

    /**
     * Opens the editor for the range cleared before loading; it needs the "preclear" switch on.
     * When the target data model has a business-extension model, the rule-factor selector opens
     * with the model ids and the saved scope, and replies under fieldKey + "_emr" so its result
     * can be told apart. Otherwise the table clear-data form opens with the data model id and the
     * saved scope under the plain fieldKey.
     */
    public static void showTableClearRangeForm(AbstractFormPlugin form, IDataModel model, String fieldKey) {
        boolean preClear = D.x(model.getValue("preclear"));
        if (!preClear) {
			form.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u6253\u5f00\u524d\u7f6e\u6e05\u6570\u5f00\u5173\u3002", "DataQueryUtil_22", "epm-epml-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> params = new HashMap<>(16);
        String formId;
        String backKey;
		MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExtByPreModel((Long) IDataModelUtils.getModelValue("datamodetar", model, "id"));
        if (mdModel != null) {
            formId = "emr_rule_factors_select";
            params.put("primaryKey", "ScopedF7");
            params.put("isShareConfig", true);
            params.put("scopes", model.getValue("clearrangevalue"));
            params.put("modelid", mdModel.getModelId());
            // Business-model ids are added only when the extension model has a business model.
            // expressIds is added only when the scope lookup returns at least one id.
            if (mdModel.getBusModelId() != null){
                Set<Long> scopeExpressIds = getScopeExpressIds(mdModel.getModelId(),mdModel.getBusModelId());
                if (CollectionUtils.isNotEmpty(scopeExpressIds)) {
                    params.put("expressIds", scopeExpressIds);
                }
                params.put("bizmodelid", mdModel.getBusModelId());
            }
            backKey = fieldKey + "_emr";
        } else {
            backKey = fieldKey;
			params.put("dataModelId", IDataModelUtils.getModelValue("datamodetar", model, "id"));
            params.put("clearScope", model.getValue("clearrangevalue"));
            formId = "epdm_cleardata_table";
        }
		FormOpener.showForm(form, formId, ResManager.loadKDString("\u6e05\u6570\u8303\u56f4", "DataQueryUtil_23", "epm-epml-formplugin", new Object[0]), params, backKey);
    }

    /**
     * Delegates to EPDMETLTaskHelper with the same two ids.
     */
    public static Set<Long> getScopeExpressIds(Long modelId,Long bizModelId) {
		return EPDMETLTaskHelper.getScopeExpressIds(modelId, bizModelId);
    }

    /**
     * Opens the source-model field picker for the default measure or text field. It needs
     * "datamodesrc" to be set. The "result_fields" rows are split by likeNumber on their data type
     * with "0": isLikeNumber true keeps the number-like names and false keeps the rest, and these
     * names are passed as filterList.
     */
    private static void openMeasureFields(AbstractFormPlugin form, IDataModel model, String fieldKey, boolean isLikeNumber) {
        if (null == model.getValue("datamodesrc")) {
            form.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6765\u6e90\u6a21\u578b\u3002", "DataQueryUtil_19", "epm-epml-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection entryEntity = model.getEntryEntity("result_fields");
        List<String> filterList;
        if (isLikeNumber) {
            filterList = entryEntity.stream().filter(dy -> EtlDataViewHelper.likeNumber(dy.getString("data_type"), "0")).map(item -> item.getString("field_name")).collect(Collectors.toList());
        } else {
            filterList = entryEntity.stream().filter(dy -> !EtlDataViewHelper.likeNumber(dy.getString("data_type"), "0")).map(item -> item.getString("field_name")).collect(Collectors.toList());
        }
        Map<String, Object> param = new HashMap<>(8);
        param.put("resourceId", model.getValue("datamodesrc_id"));
        param.put("filterList", filterList);
		FormOpener.showForm(form, "epdm_etl_field_select", "", param, fieldKey);
    }


    public static void setEntry(IDataModel model, String entryId, DynamicObject update) {
		IDataModelUtils.setEntry(model, entryId, update);
    }

    /**
     * Opens the value-conversion rule editor for one mapping row. It needs a non-negative row in
     * "mapping_entries" whose src_column and tar_column are both filled; otherwise a tip is shown.
     * "input" and "output" default to "-" but are replaced by the row's columns before the form
     * opens.
     */
    private static void showValueConvertForm(AbstractFormPlugin form, IDataModel model, int row) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("$row", row);
        params.put("number", model.getValue("number"));
        params.put("input", "-");
        params.put("output", "-");
        DynamicObjectCollection dynamicObjects = model.getEntryEntity("mapping_entries");
        if (null != dynamicObjects && !dynamicObjects.isEmpty() && row >= 0) {
			DynamicObject obj = (DynamicObject) dynamicObjects.get(row);
            if (null != obj && !StringUtils.isEmpty(D.s(obj.get("src_column"))) && !StringUtils.isEmpty(D.s(obj.get("tar_column")))) {
                //VcRuleHiden是引用字段。
                Object vc = obj.get("vc_rule_hidden");
                // "vc_rule_hidden" holds a loaded record, so its number is read from that object;
                // with no record the number is null.
                String vcNumber = null != vc ? ((DynamicObject) vc).getString("number") : null;
                //判断是否删除
                params.put("vc_number", vcNumber);
                // When the visible rule text is empty but a hidden rule number remains, the saved
                // rule records matching that number and this source/target pair are deleted before
                // the editor opens.
                if (StringUtils.isEmpty(D.s(obj.get("vc_rule"))) && !StringUtils.isEmpty(D.s(vcNumber))) {
                    DeleteServiceHelper.delete("epdm_etl_vc_form", EPDMETLTaskHelper.getVcUniqueFilter(vcNumber, obj.getString("src_column"), obj.getString("tar_column")).toArray());
                }
                params.put("input", obj.get("src_column"));
                params.put("output", obj.get("tar_column"));
				FormOpener.showForm(form, "epdm_etl_vc_form_window", ResManager.loadKDString("\u503c\u8f6c\u6362\u89c4\u5219", "DataQueryUtil_2", "epm-epml-formplugin", new Object[0]), params, "mapping_vc_rule");
                return;
            }
        }
		form.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u586b\u5199\u6e90\u5b57\u6bb5\u548c\u76ee\u6807\u5b57\u6bb5\u3002", "DataQueryUtil_3", "epm-epml-formplugin", new Object[0]), 2000);
    }

	/**
	 * Opens the notification-sending form against the target model ("notice_tar" ends with
	 * "_tar"). "newbtn_ok" replies under "success_notice", and any other key (here "newbtn_err")
	 * under "failed_notice".
	 */
	private static void showNoticeSendForm(AbstractFormPlugin form, IDataModel model, String fieldKey) {
        IFormView view = form.getView();
        long outputId = getEntityId("notice_tar", model);
        if (outputId == 0) {
			view.showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9 \u5b9e\u4f53 / \u6570\u636e\u8868 / \u89c6\u56fe \u6570\u636e\u6a21\u578b\u3002", "DataQueryUtil_4", "epm-epml-formplugin", new Object[0]), 5000);
            return;
        }
        Map<String, Object> param = new HashMap<>(16);
        param.put("resourceId", outputId);
        String callBackKey;
		if ("newbtn_ok".equals(fieldKey)) {
			callBackKey = "success_notice";
        } else {
			callBackKey = "failed_notice";
        }
		FormOpener.showForm(form, "epdm_etl_notice_send", ResManager.loadKDString("\u6d88\u606f\u901a\u77e5", "DataQueryUtil_5", "epm-epml-formplugin", new Object[0]), param, callBackKey);
    }

    /**
     * For "aggr_fn", opens the aggregation-function selector with only the row; it always replies
     * under "get_aggr_fn", whatever callback was passed in. Other keys resolve the model by the
     * tar_/_tar rule: "tar_column" reads the target, "src_column" and "ts_field" the source. The
     * field picker opens in multi-select mode with the row and key in customData.
     */
    private static void showMappingOutputParamsForm(AbstractFormPlugin form, IDataModel model, String fieldKey, int row, String callback) {
        if (fieldKey.equals("aggr_fn")) {
            Map<String, Object> params = new HashMap<>(16);
            params.put("$row", row);
			FormOpener.showForm(form, "isc_aggr_fn_selecor", ResManager.loadKDString("\u9009\u62e9\u805a\u5408\u51fd\u6570", "DataQueryUtil_6", "epm-epml-formplugin", new Object[0]), params, "get_aggr_fn");
        } else {
            long outputId = getEntityId(fieldKey, model);
            if (outputId == 0) {
				form.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u76ee\u6807\u6570\u636e\u3002", "DataQueryUtil_7", "epm-epml-formplugin", new Object[0]), 2000);
            } else {
                Map<String, Object> param = new HashMap<>(16);
                Map<String, Object> customData = new HashMap<>(16);
                customData.put("$row", row);
                customData.put("#FLAG", fieldKey);
                param.put("customData", customData);
                param.put("resourceId", outputId);
                param.put("single", Boolean.FALSE);
                // "tar_column" gets every tar_column already in the grid as selectList and this
                // row's current values as chooseList. "src_column" gets the names of the result
                // fields as filterList plus its chooseList. "ts_field" gets neither list.
                if ("tar_column".equals(fieldKey)) {
					String entryName = getEntryName(fieldKey);
					DynamicObjectCollection entryEntity = model.getEntryEntity(entryName);
					List<String> selectList = entryEntity.stream().map(item -> item.getString(fieldKey)).collect(Collectors.toList());
					param.put("selectList", selectList);
					param.put("chooseList", getFieldValues(model, "mapping_entries", fieldKey, row));
				} else if ("src_column".equals(fieldKey)) {
					DynamicObjectCollection entryEntity = model.getEntryEntity("result_fields");
					List<String> filterList = entryEntity.stream().map(item -> item.getString("field_name")).collect(Collectors.toList());
					param.put("filterList", filterList);
					param.put("chooseList", getFieldValues(model, "mapping_entries", fieldKey, row));
                }
				FormOpener.showForm(form, getFieldSelectFormId(model, fieldKey), "", param, callback);
            }
        }
    }

	/**
	 * Splits the row's value on commas, so "a,b" gives ["a","b"]. A missing grid, a row at or past
	 * the end, or an empty value gives an empty list.
	 */
	private static List<String> getFieldValues(IDataModel model, String entry, String fieldKey, int row) {
		List<String> chooseList = new ArrayList<>(10);
		DynamicObjectCollection entryEntity = model.getEntryEntity(entry);
		if (entryEntity == null || entryEntity.size() <= row) {
			return chooseList;
		}
		String chooseValue = ((DynamicObject) entryEntity.get(row)).getString(fieldKey);
		if (StringUtils.isNotEmpty(chooseValue)) {
			//多选值(维度)
			Arrays.stream(chooseValue.split(",")).forEach(f -> chooseList.add(f));
		}
		return chooseList;
	}

	/**
	 * Reads the "api_result" grid of the current model and passes it on unfiltered.
	 */
	private static void showApiResultFieldForm(AbstractFormPlugin form, IDataModel model, String fieldKey, int row, String callback) {
		DynamicObjectCollection apiResults = model.getEntryEntity("api_result");
		showApiResultFieldForm(form, fieldKey, row, callback, apiResults);
	}


	//筛选数值类型的字段
	private static void showApiResultNumberFilter(AbstractFormPlugin form, IDataModel model, String fieldKey, int row, String callback,boolean isNumber) {
		DynamicObjectCollection entryResults = model.getEntryEntity("api_result");
		// The rows are copied into a new collection, so removeIf drops them only from the copy and
		// the form's grid keeps every row.
		DynamicObjectCollection apiResults = new DynamicObjectCollection(entryResults.getDynamicObjectType(), null);
		apiResults.addAll(entryResults);
		if (isNumber){
			apiResults.removeIf(result -> !EtlDataViewHelper.likeNumber(result.getString("result_data_type"), "0"));
		}else{
			apiResults.removeIf(result -> EtlDataViewHelper.likeNumber(result.getString("result_data_type"), "0"));
		}
		showApiResultFieldForm(form, fieldKey, row, callback, apiResults);
	}

	/**
	 * Opens the field picker on a flat, one-level field list built from the given rows instead of
	 * a data model. An empty or null collection shows a tip instead. Its label depends on whether
	 * the source is multi-source, a web API, or neither, in which case it is empty. Rows without
	 * "result_field_name" are skipped and do not use up an id, so rows [a, "", b] give ids 1 and
	 * 2.
	 */
	public static void showApiResultFieldForm(AbstractFormPlugin form, String fieldKey, int row, String callback, DynamicObjectCollection apiResults) {
		if (apiResults == null || apiResults.isEmpty()) {
			String labelStr = "";
			if (EPDMETLTaskHelper.isMultiDsSrc(form.getView().getModel())) {
				labelStr = ResManager.loadKDString("\u7ef4\u5ea6\u4fe1\u606f", "EtlTaskFormPlugin_25", "epm-epml-formplugin", new Object[0]);
			} else if (isScriptQuery(form.getView().getModel())) {
				labelStr = ResManager.loadKDString("\u8f93\u51fa\u7ed3\u679c", "EtlTaskFormPlugin_32", "epm-epml-formplugin", new Object[0]);
			}
			form.getView().showTipNotification(String.format(ResManager.loadKDString("\u8bf7\u5148\u586b\u5199%1$s\u5b57\u6bb5\u3002", "DataQueryUtil_8", "epm-epml-formplugin", new Object[0]), labelStr));
			return;
		}
		List<Map<String, Object>> fieldList = new ArrayList<>(10);
		Long fieldId = 0L;
		for (DynamicObject field : apiResults) {
			Map<String, Object> fieldMap = new HashMap<>(16);
			if (StringUtils.isEmpty(D.s(field.get("result_field_name")))) continue;
			// Ids run from 1 in row order; pid 0 and isLeaf true make every entry a top-level
			// leaf.
			fieldMap.put("id", ++fieldId);
			fieldMap.put("pid", 0L);
			fieldMap.put("fullnumber", field.get("result_field_name"));
			fieldMap.put("field", field.get("result_field_name"));
			fieldMap.put("data_type", field.get("result_data_type"));
			fieldMap.put("label", field.get("result_field_label"));
			fieldMap.put("is_multiple", field.get("result_is_multiple"));
			fieldMap.put("is_required", field.get("result_is_required"));
			fieldMap.put("is_primary_key", field.get("result_is_primary_key"));
			fieldMap.put("is_private", field.get("is_private"));
			fieldMap.put("isLeaf", true);
			fieldList.add(fieldMap);
		}
		Map<String, Object> param = new HashMap<>(16);
		Map<String, Object> customData = new HashMap<>(16);
		customData.put("$row", row);
		customData.put("#FLAG", fieldKey);
		param.put("fieldList", fieldList);
		param.put("customData", customData);
		FormOpener.showForm(form, "epdm_etl_field_select", "", param, callback);
	}

	/**
	 * Builds the same flat list from the "tar_fields" grid for a multi-source target. Unlike the
	 * API list, rows with empty names are kept, and the multiple, required, primary-key and
	 * private flags are all fixed to false. The row's current comma-separated values are passed as
	 * chooseList to preselect them.
	 */
	private static void showDimensionFieldForm(AbstractFormPlugin form, IDataModel model, String fieldKey, int row, String callback) {
		DynamicObjectCollection tarFields = model.getEntryEntity("tar_fields");
		if (tarFields == null || tarFields.isEmpty()) {
			form.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u586b\u5199\u591a\u7ef4\u6570\u636e\u6e90\u4fe1\u606f\u3002", "DataQueryUtil_17", "epm-epml-formplugin", new Object[0]));
			return;
		}
		List<Map<String, Object>> fieldList = new ArrayList<>(10);
		Long fieldId = 0L;
		for (DynamicObject field : tarFields) {
			Map<String, Object> fieldMap = new HashMap<>(16);
			fieldMap.put("id", ++fieldId);
			fieldMap.put("pid", 0L);
			fieldMap.put("fullnumber", field.get("field_name_tar"));
			fieldMap.put("field", field.get("field_name_tar"));
			fieldMap.put("data_type", field.get("data_type_tar"));
			fieldMap.put("label", field.get("field_label_tar"));
			fieldMap.put("is_multiple", false);
			fieldMap.put("is_required", false);
			fieldMap.put("is_primary_key", false);
			fieldMap.put("is_private", false);
			fieldMap.put("isLeaf", true);
			fieldList.add(fieldMap);
		}
		Map<String, Object> param = new HashMap<>(16);
		Map<String, Object> customData = new HashMap<>(16);
		customData.put("$row", row);
		customData.put("#FLAG", fieldKey);
		param.put("fieldList", fieldList);
		param.put("customData", customData);
		param.put("chooseList", getFieldValues(model, "mapping_entries", fieldKey, row));
		FormOpener.showForm(form, "epdm_etl_field_select", "", param, callback);
	}


    /**
     * Writes a value returned by an editor into one grid row. The return data must be a Map; both
     * "$row" and the given key must be present, or nothing changes. Example: {"$row": 2, "expr":
     * "x+1"} with key "expr" puts "x+1" into rowField of row 2.
     */
    public static void setReturnVariable(ClosedCallBackEvent evt, IFormView view, String entries, String key, String rowField) {
        Object data = evt.getReturnData();
        if (data == null) {
            return;
        }
        Map<?, ?> map = (Map<?, ?>) data;
        Object rowValue = map.get("$row");
        Object expression = map.get(key);
        if (rowValue != null && expression != null) {
            DynamicObject row = view.getModel().getEntryRowEntity(entries, D.i(rowValue));
            row.set(rowField, D.s(expression));
            //更新vc_rule_hidden。
            if ("vc_rule".equals(rowField)) {
                row.set("vc_rule_hidden", BusinessDataServiceHelper.loadSingle(map.get("vc_id"), "epdm_etl_vc_form"));
            }
            view.updateView(entries);
        }
    }

    /**
     * 找到需要重新映射的列
     * @param model
     * @param dataList
     * @return
     */
    public static List<String> findReMappingList(IDataModel model, List<Map<String, Object>> dataList) {
        // Lists the target columns whose mapping rows already hold a source column or a fixed
        // value and that a returned source pick would land on. The nth returned item is placed on
        // row "$row" + n, so a pick starting at row 2 with three items covers rows 2, 3 and 4.
        // Rows past the end are ignored, and a null or empty list gives an empty result.
        int index = 0;
        List<String> reMapping = new ArrayList<>();
        if (null != dataList && !dataList.isEmpty()) {
            DynamicObjectCollection entries = model.getDataEntity(true).getDynamicObjectCollection("mapping_entries");
            // Used as a set of already-mapped target columns; every value stored is true.
            Map<String, Boolean> tarSrcMapping = new HashMap<>(16);
            for (DynamicObject obj : entries) {
                String tarCol = obj.getString("tar_column");
                if (StringUtils.isEmpty(obj.getString("src_column")) && StringUtils.isEmpty(obj.getString("fixed_value"))) {
                    continue;
                }
                tarSrcMapping.put(tarCol, true);
            }
            int size = entries.size();
            Iterator<Map<String, Object>> iterator = dataList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> map = iterator.next();
                Map<String, Object> customData = (Map<String, Object>) map.get("customData");
                if ("src_column".equals(customData.get("#FLAG"))) {
                    // index counts every returned item, source pick or not, so the offset matches
                    // the placement used in updateMappingEntryByDataList.
                    int row = D.i(customData.get("$row")) + index;
                    if (row < size) {
                        DynamicObject object = (DynamicObject) entries.get(row);
                        String tarCol = object.getString("tar_column");
                        if (tarSrcMapping.containsKey(tarCol)) {
                            reMapping.add(tarCol);
                        }
                    }
                }
                index++;
            }
        }
        return reMapping;
    }

    /**
     * Applies the picker's result to "mapping_entries", then lets enableTarColumn reset cell
     * editability before the grid is refreshed. A null or empty list changes nothing.
     */
    public static void setMappingFields(AbstractFormPlugin form, IDataModel model, List<Map<String, Object>> dataList) {
        DynamicObjectCollection entries = model.getDataEntity(true).getDynamicObjectCollection("mapping_entries");
        if (null != dataList && !dataList.isEmpty()) {
            updateMappingEntryByDataList(entries, dataList, model);
			EPDMETLTaskHelper.enableTarColumn(form.getView(), model);
            form.getView().updateView("mapping_entries");
        }
    }

    /**
     * Writes picked fields into mapping rows. Items flagged "src_column" fill source columns and
     * any other flag adds target rows. For a multi-source target every item uses the same "$row"
     * and the joiners live across the loop, so the nth item writes the first n values joined by
     * commas; picks a, b, c leave "a,b,c". Otherwise the nth item uses row "$row" + n. A source
     * pick is written only when that row exists and already has a target column.
     */
    private static void updateMappingEntryByDataList(DynamicObjectCollection entries, List<Map<String, Object>> dataList, IDataModel model) {
        int index = 0;
		StringJoiner srcFieldJoiner = new StringJoiner(",");
		StringJoiner srcLabelJoiner = new StringJoiner(",");
		StringJoiner tarFieldJoiner = new StringJoiner(",");
		StringJoiner tarLabelJoiner = new StringJoiner(",");
        Iterator<Map<String, Object>> iterator = dataList.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> map = iterator.next();
            Map<String, Object> customData = (Map<String, Object>) map.get("customData");
            DynamicObject object = null;
            if ("src_column".equals(customData.get("#FLAG"))) {
				if (EPDMETLTaskHelper.isMultiDsTarget(model)) {
					int row = D.i(customData.get("$row"));
					object = (DynamicObject) entries.get(row);
					//刷新
					object.set("src_column", srcFieldJoiner.add(D.s(map.get("fullnumber"))).toString());
					object.set("src_desc", srcLabelJoiner.add(buildMappingDesc(map)).toString());
					// A fresh source pick clears any fixed value, and for multi-source targets
					// also the member map, so the row holds a single kind of mapping.
					object.set("fixed_value", null);
					object.set("membermap", "");
				} else {
					int row = D.i(customData.get("$row")) + index;
					if (row < entries.size()) {
						object = (DynamicObject) entries.get(row);
						if (null != object && !StringUtils.isEmpty(object.getString("tar_column"))) {
							object.set("src_column", map.get("fullnumber"));
							object.set("src_desc", buildMappingDesc(map));
							object.set("fixed_value", null);
						}
					}
				}
            } else {
				if (EPDMETLTaskHelper.isMultiDsTarget(model)) {
					int row = D.i(customData.get("$row"));
					// For a multi-source target each item still adds its own row, and because the
					// joiner keeps growing, picks x and y give one row with "x" and one with
					// "x,y".
					object = IDataModelUtils.addNewMappingEntry(entries, ID.genLongId(), row);
					object.set("tar_column", tarFieldJoiner.add(D.s(map.get("fullnumber"))).toString());
					object.set("tar_desc", tarLabelJoiner.add(buildMappingDesc(map)).toString());
					object.set("membermap", "");
				} else {
					int row = D.i(customData.get("$row")) + index;
					object = IDataModelUtils.addNewMappingEntry(entries, ID.genLongId(), row);
					object.set("tar_column", map.get("fullnumber"));
					object.set("tar_desc", buildMappingDesc(map));
				}
            }
			// The mapped type of the touched row is recomputed from the target fields' dimension
			// types after each item; object is null when a source pick was skipped.
			Map<String, String> mdDimTypeMap = EPDMETLTaskHelper.getTarFieldDimType(model);
			EPDMETLTaskHelper.changeMappedTypeOneRow(object, mdDimTypeMap);
            index++;
        }
    }

    /**
     * Builds a display label from "label", adding the localized primary-key suffix first and then
     * the required suffix. A field that is both wraps the label in both formats, the primary-key
     * one innermost.
     */
    private static String buildMappingDesc(Map<String, Object> map) {
        String desc = D.s(map.get("label"));
        if (D.x(map.get("is_primary_key"))) {
			desc = String.format(ResManager.loadKDString("%s-\u4e3b\u952e", "DataQueryUtil_9", "epm-epml-formplugin", new Object[0]), desc);
        }
        if (D.x(map.get("is_required"))) {
			desc = String.format(ResManager.loadKDString("%s-\u5fc5\u586b", "DataQueryUtil_10", "epm-epml-formplugin", new Object[0]), desc);
        }
        return desc;
    }

    /**
     * Opens the variable picker by clicking the "vars_basedata" control, but only when the row's
     * "isvar" flag is set; otherwise no picker opens.
     */
    protected static void showFilterValueFixedForm(AbstractFormPlugin form, IDataModel model, String fieldKey, int row) {
        boolean isvar = D.x(model.getValue("isvar", row));
        if (isvar) {
            BasedataEdit basedataEdit = (BasedataEdit) form.getControl("vars_basedata");
            basedataEdit.click();
        }
    }

    /**
     * Builds the basic picker parameters: customData with the row, plus the model id as
     * resourceId.
     */
    private static Map<String, Object> prepareParam(int row, long outputId) {
        Map<String, Object> param = new HashMap<>(16);
        Map<String, Object> customData = new HashMap<>(16);
        customData.put("$row", row);
        param.put("customData", customData);
        param.put("resourceId", outputId);
        return param;
    }

    /**
     * Opens the field picker for filter, result, target or sort fields. The model is resolved by
     * the tar_/_tar rule, so "field_name_tar" reads the target and the others read the source.
     * With no model chosen a tip is shown. The reply key is the grid name, "result_fields" for
     * "field_name", so the close handler knows which grid to fill.
     */
    public static void showOutputForm(AbstractFormPlugin form, IDataModel model, String fieldKey, int row) {
        IFormView view = form.getView();
        long outputId = getEntityId(fieldKey, model);
        if (outputId == 0) {
			view.showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9 \u5b9e\u4f53 / \u6570\u636e\u8868 / \u89c6\u56fe \u6570\u636e\u6a21\u578b\u3002", "DataQueryUtil_4", "epm-epml-formplugin", new Object[0]), 5000);
            return;
        }
        String entryName = getEntryName(fieldKey);
        Map<String, Object> param = new HashMap<>(16);
        Map<String, Object> customData = new HashMap<>(16);
        customData.put("$row", row);
        param.put("customData", customData);
        param.put("resourceId", outputId);
        // Sort, result and target pickers get the grid's current values as selectList; the filter
        // picker gets none.
        if ("sort_field".equals(fieldKey) || "field_name_tar".equals(fieldKey) || "field_name".equals(fieldKey)) {
            DynamicObjectCollection entryEntity = model.getEntryEntity(entryName);
            List<String> selectList = entryEntity.stream().map(item -> item.getString(fieldKey)).collect(Collectors.toList());
            param.put("selectList", selectList);
        }
		FormOpener.showForm(form, getFieldSelectFormId(model, fieldKey), "", param, entryName);
    }

    /**
     * Applies picked fields to a grid. fixKey runs first so "is_candidate_key" is already on the
     * returned maps when mapToEntry copies them. After the rows are written, candidate-key cells
     * are locked, but only for an EMR model. Non-list or empty results change nothing.
     */
    public static void setFields(IDataModel model, IFormView view, Object returnData, String entryName) throws KDBizException {
        if (returnData instanceof List) {
            DynamicObjectCollection entries = model.getDataEntity(true).getDynamicObjectCollection(entryName);
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) returnData;
            if (!dataList.isEmpty()) {
				boolean flag = fixKey(IDataModelUtils.getDynamicObjectId("datamodetar", model), dataList);
                updateEntryByDataList(entries, dataList, model, view);
                if (flag) disEnableCandidateKeyField(view, entryName, "is_candidate_key", entries);
                view.updateView(entryName);
            }
        }
    }


    /**
     * 电子病历（EMR）模型时，按预置字段的唯一性将字段设置为候选键
     *
     * @param modelId
     * @param dataList
     */
    public static boolean fixKey(final long modelId, final List<?> dataList) {
        // Returns false at once for model id 0, without a query.
        if (modelId == 0) return false;
        //数据模型是电子病历的。
        QFilter filter = new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", modelId).or(EpdmDmPresetEnum.datamodel.name(), "=", Long.valueOf(modelId));
        String selectFields = EpdmDmPresetEnum.get().selectFields();
        // Fetches the preset field rows whose main model or data model equals modelId. With none
        // found the result is false and dataList is left untouched.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), selectFields, new QFilter[]{filter});
        boolean flag = false;
        if (null == dynamicObjects || dynamicObjects.isEmpty()) return flag;
        // Only the first preset row's main model decides the EMR check; the other rows serve only
        // as the field lookup below.
        long mModelId = EpdmDmPresetEnum.mainmodel.getLong((DynamicObject) dynamicObjects.get(0));
        if (mModelId > 0) {
            DynamicObject object = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), EpdmDatamodelEnum.get().selectFields(), new QFilter[]{new QFilter("id", "=", mModelId)});
            // The main model's "appid" is compared to "EMR" ignoring case, so "emr" also sets the
            // flag.
            if (null != object && "EMR".equalsIgnoreCase(EpdmDatamodelEnum.appid.getString(object))) {
                flag = true;
            }
        }
        if (flag && null != dataList && !dataList.isEmpty()) {
            // Keyed by the preset field name; when two rows share a field, the later row wins.
            Map<String, DynamicObject> rs = new HashMap<>(dynamicObjects.size());
            for (DynamicObject dy : dynamicObjects) {
                rs.put(EpdmDmPresetEnum.field.getString(dy), dy);
            }
            for (Object obj : dataList) {
				String field;
                if (obj instanceof Map) {
                    Map<String, Object> row = (Map<String, Object>) obj;
                    // Each returned item is matched by "field" when that key exists, else by
                    // "fullnumber", and is changed in place by adding "is_candidate_key" from the
                    // preset's "isunique". Items with no preset keep their value.
                    if (row.containsKey("field")) {
						field = (String) row.get("field");
					} else {
						field = (String) row.get("fullnumber");
					}
					if (rs.containsKey(field)) row.put("is_candidate_key", EpdmDmPresetEnum.isunique.getBoolean(rs.get(field)));
                } else {
					JSONObject jobj = (JSONObject) obj;
					if (jobj.containsKey("field")) {
						field = (String) jobj.get("field");
					} else {
						field = (String) jobj.get("fullnumber");
					}
					if (rs.containsKey(field)) jobj.put("is_candidate_key", EpdmDmPresetEnum.isunique.getBoolean(rs.get(field)));
                }
            }
        }
        return flag;
    }

    /**
     * Collects the field names already in a grid so duplicate picks can be skipped. "filters"
     * always gives an empty set, so the same filter column may be added again. For other grids the
     * name column comes from getFieldNameByEntries, which throws for an unknown grid, but only
     * once there is a row to read.
     */
    public static Set<String> getExistedFieldSet(DynamicObjectCollection selectors, String entryName) throws KDBizException {
        Set<String> fieldSet = new HashSet<>();
        if (!"filters".equals(entryName)) {
            Iterator<DynamicObject> iterator = selectors.iterator();
            while (iterator.hasNext()) {
                DynamicObject selector = iterator.next();
                String field = D.s(selector.get(getFieldNameByEntries(entryName)));
                if (field != null) {
                    fieldSet.add(field);
                }
            }
        }
        return fieldSet;
    }

    /**
     * Returns 0 when no model is chosen, which every caller treats as "pick a model first".
     */
    public static long getEntityId(String fieldKey, IDataModel model) {
        DynamicObject dynamicObject = getEntityDynamicObject(fieldKey, model);
        return null == dynamicObject ? 0 : dynamicObject.getLong("id");
    }

    /**
     * Keys that start with "tar_" or end with "_tar" read "datamodetar", and every other key reads
     * "datamodesrc". So "field_name_tar" and "notice_tar" give the target and "src_column" gives
     * the source.
     */
    public static DynamicObject getEntityDynamicObject(String fieldKey, IDataModel model) {
        DynamicObject dynamicObject;
        if (fieldKey.startsWith("tar_") || fieldKey.endsWith("_tar")) {
            dynamicObject = (DynamicObject) model.getValue("datamodetar");
        } else {
            dynamicObject = (DynamicObject) model.getValue("datamodesrc");
        }
        return dynamicObject;
    }

    /**
     * Maps a field key to the grid that holds it; an unknown key gives an empty string.
     */
    public static String getEntryName(String fieldKey) {
        switch (fieldKey) {
            case "filter_column":
            case "filter_value_fixed":
            case "vars_basedata":
                return "filters";
            case "field_name":
                return "result_fields";
            case "field_name_tar":
                return "tar_fields";
            case "src_column":
            case "tar_column":
            case "aggr_fn":
            case "vc_rule":
                return "mapping_entries";
            case "sort_field":
                return "order_by_fields";
			case "param_field_name":
				return "api_param";
            default:
                return "";
        }
    }

    public static int getEntryRowIndex(AbstractFormPlugin form, String fieldKey) {
        String entryName = getEntryName(fieldKey);
		return IDataModelUtils.getEntryRowIndex(form, entryName);
    }

    /**
     * Fills a grid with every field of the chosen model after filtering by the user's data
     * permission. setModelEntry replaces the grid's old rows. With no model chosen only a tip is
     * shown.
     */
    public static void autofill(String fieldKey, IFormView view, IDataModel model) {
        long dataModelId = getEntityId(fieldKey, model);
        String entryName = getEntryName(fieldKey);
        if (dataModelId != 0) {
            List<Map<String, Object>> fields = EtlFieldSelectFormPluginHelper.getFieldsByDataModel(dataModelId, null, null);
			DataModelPermHelper.filterFields(dataModelId,fields);
            setModelEntry(view, model, entryName, fields);
        } else {
			view.showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6570\u636e\u6a21\u578b\u3002", "DataQueryUtil_12", "epm-epml-formplugin", new Object[0]));
        }
    }

    /**
     * Replaces a grid's rows with the given field maps. fixKey runs on the maps before any row is
     * created, so mapToObject can copy "is_candidate_key". Fields of type "REF" are left out of
     * result and target grids, and fields in tarIgnoreFields are left out of the target grid.
     * Candidate-key cells are locked only for an EMR model.
     */
    public static void setModelEntry(IFormView view, IDataModel model, String entryName, List<Map<String, Object>> list) {
        model.deleteEntryData(entryName);
		boolean flag = fixKey(IDataModelUtils.getDynamicObjectId("datamodetar", model), list);
        for (int i = 0; i < list.size(); ++i) {
            Map<String, Object> rowMap = list.get(i);
			//星空来源或目标&&引用数据类型无法支持映射
            if (("result_fields".equals(entryName) || "tar_fields".equals(entryName))
                    && "REF".equals(rowMap.get("data_type"))) {
                continue;
            }
			//忽略目标字段自动回写
			if ("tar_fields".equals(entryName) && EPDMETLTaskHelper.tarIgnoreFields.contains(rowMap.get("field"))) {
				continue;
			}
            int rowNum = model.createNewEntryRow(entryName);
            mapToObject(rowMap, model.getEntryRowEntity(entryName, rowNum), entryName);
        }
        if (flag) {
            DynamicObjectCollection entries = model.getDataEntity(true).getDynamicObjectCollection(entryName);
            disEnableCandidateKeyField(view, entryName, "is_candidate_key", entries);
        }
        view.updateView(entryName);
    }

    /**
     * Locks the given cell on each row where that boolean property exists and is true. Rows
     * without it are skipped, and no cell is ever unlocked here.
     */
    public static void disEnableCandidateKeyField(IFormView view, String entryName, String fieldName, DynamicObjectCollection entries) {
        int size = entries.size();
        for (int i = 0; i < size; ++i) {
            DynamicObject dy = (DynamicObject) entries.get(i);
            if (dy.containsProperty(fieldName) && dy.getBoolean(fieldName)) {
				view.setEnable(false, i, entryName, fieldName);
            }
        }
    }

    /**
     * 更新目标字段映射，与源字段无关
     *
     * @param view
     * @param model
     */
	public static void updateMapping(IFormView view, IDataModel model) {
		if (EPDMETLTaskHelper.isMultiDsTarget(model)) {
			updateMappingMultiDs(view, model);
		} else {
			updateMappingDataModel(view, model);
		}
    }

	/**
	 * Rebuilds "mapping_entries" so its rows follow the order of "tar_fields". With no target
	 * fields the grid is emptied. With no mapping rows, one row is made per target, and a target
	 * named "fid" gets a fixed value that produces a new id. Otherwise existing rows are kept by
	 * target column, rows for removed targets are dropped, and new targets get empty rows.
	 */
	private static void updateMappingDataModel(IFormView view, IDataModel model) {
        String entryName = "mapping_entries";
        DynamicObjectCollection mappingEntries = model.getEntryEntity(entryName);
        DynamicObjectCollection tarObjects = model.getEntryEntity("tar_fields");
        DynamicObjectCollection srcObjects = model.getEntryEntity("result_fields");
        if (tarObjects.isEmpty()) {
            mappingEntries.clear();
            view.updateView(entryName);
            return;
        }
        if (mappingEntries.isEmpty()) {
            for (DynamicObject tarObject : tarObjects) {
                DynamicObject entry = mappingEntries.addNew();
                String col = tarObject.getString("field_name_tar");
                if (StringUtils.isEmpty(col)) continue;
                entry.set("tar_column", col);
                entry.set("tar_desc", getMappingTarDesc(model, tarObject));
                if (col.equals("fid")) {
                    entry.set("fixed_value", "#{new_int_id()}");
                }
            }
        } else {
            Map<String, DynamicObject> mappingMap = new HashMap<>(16);
            // When two rows share a target column, the later one is the one kept.
            for (DynamicObject row : mappingEntries) {
                String col = row.getString("tar_column");
                mappingMap.put(col, row);
            }
            mappingEntries.clear();
            for (DynamicObject tarObject : tarObjects) {
                String col = (String) tarObject.get("field_name_tar");
                if (StringUtils.isEmpty(col)) continue;
                if (mappingMap.containsKey(col)) {
                    DynamicObject sub = mappingMap.get(col);
					sub.set("id", IDService.get().genLongId());
                    mappingEntries.add(sub);
                } else {
                    DynamicObject sub = mappingEntries.addNew();
                    sub.set("tar_column", col);
                    sub.set("tar_desc", getMappingTarDesc(model, tarObject));
                }
            }

            // Source columns no longer listed in "result_fields" are cleared. This runs only when
            // that grid has rows; with none, existing source picks are kept.
            if (!srcObjects.isEmpty()) {
                Map<String, DynamicObject> srcMap = new HashMap<>(16);
                for (DynamicObject srcObject : srcObjects) {
                    String col = (String) srcObject.get("field_name");
                    srcMap.put(col, srcObject);
                }
                for (DynamicObject row : mappingEntries) {
                    String col = row.getString("src_column");
                    if (!StringUtils.isEmpty(col) && !srcMap.containsKey(col)) {
                        row.set("src_column", "");
                        row.set("src_desc", "");
                    }
                }
            }
        }
        model.getDataEntity(true).set(entryName, mappingEntries);
        view.updateView(entryName);
    }

    /**
     * For an entries target with a dimension type the label is followed by the type between two
     * bracket characters, so label "Account" with type "ACC" reads as the label, then the type in
     * brackets. Otherwise it is only "field_label_tar".
     */
    private static String getMappingTarDesc(IDataModel model, DynamicObject tarObject) {
        StringBuilder sbd = new StringBuilder();
        //非多维模型，才支持维度类型
		if (EPDMETLTaskHelper.isEntriesTarget(model)) {
            String dimType = tarObject.getString("mddimtype");
            if (StringUtils.isEmpty(dimType)) {
                sbd.append(tarObject.getString("field_label_tar"));
            } else {
                sbd.append(tarObject.getString("field_label_tar")).append("\uff08")
                        .append(tarObject.getString("mddimtype")).append("\uff09");
            }
        } else {
            sbd.append(tarObject.getString("field_label_tar"));
        }
        return sbd.toString();
    }

	/**
	 * Sets up mapping rows for a multi-source target. With no target fields the grid is emptied.
	 * When it is empty, one read-only target row is made per target field; measure-type rows also
	 * get their member map cell locked, and "fid" gets the new-id fixed value. Existing rows are
	 * not reconciled; only editability is reset. The special mapping row is then added or removed.
	 */
	private static void updateMappingMultiDs(IFormView view, IDataModel model) {

		String entryName = "mapping_entries";
		DynamicObjectCollection mappingEntries = model.getEntryEntity(entryName);
		DynamicObjectCollection tarObjects = model.getEntryEntity("tar_fields");
		if (tarObjects.isEmpty()) {
			mappingEntries.clear();
			view.updateView(entryName);
			return;
		}
		if (mappingEntries.isEmpty()) {
			for (DynamicObject tarObject : tarObjects) {
				DynamicObject entry = mappingEntries.addNew();
				String col = tarObject.getString("field_name_tar");
				if (StringUtils.isEmpty(col)) continue;
				entry.set("tar_column", col);
				//设置只读状态
				view.setEnable(false, mappingEntries.size() - 1, "tar_column");
				entry.set("tar_desc", tarObject.get("field_label_tar"));
				if (col.equals("fid")) {
					entry.set("fixed_value", "#{new_int_id()}");
				}
				//度量值不需要映射
				if (MDDimTypeEnum.MEASURE.getType().equals(tarObject.getString("mddimtype"))) {
					view.setEnable(false, mappingEntries.size() - 1, "membermap");
				}
			}
		} else {
			EPDMETLTaskHelper.enableTarColumn(view, model);
		}
		addSpecialMapping(model, mappingEntries);
		model.getDataEntity(true).set(entryName, mappingEntries);
		view.updateView(entryName);
    }

	/**
	 * 添加特殊映射数据
	 *
	 * @param model
	 * @param mappingEntries
	 */
	private static void addSpecialMapping(IDataModel model, DynamicObjectCollection mappingEntries) {
		if (D.x(model.getValue("specialmapping"))) {
			DynamicObjectCollection tarObjects = model.getEntryEntity("tar_fields");
			DynamicObjectCollection srcObjects = model.getEntryEntity("result_fields");
			boolean hasSpecialMapping = false;
			for (DynamicObject mapping : mappingEntries) {
				if (DimMappTypeEnum.SPECIAL.getCode().equals(mapping.getString("mappedtype"))) {
					hasSpecialMapping = true;
				}
			}
			if (!hasSpecialMapping) {
				StringJoiner srcFieldName = new StringJoiner(",");
				StringJoiner srcFieldDesc = new StringJoiner(",");
				StringJoiner tarFieldName = new StringJoiner(",");
				StringJoiner tarFieldDesc = new StringJoiner(",");
				for (DynamicObject srcObject : srcObjects) {
					srcFieldName.add(srcObject.getString("field_name"));
					srcFieldDesc.add(srcObject.getString("field_label"));
				}
				for (DynamicObject tarObject : tarObjects) {
					tarFieldName.add(tarObject.getString("field_name_tar"));
					tarFieldDesc.add(tarObject.getString("field_label_tar"));
				}
				DynamicObject sub = mappingEntries.addNew();
				sub.set("tar_column", tarFieldName.toString());
				sub.set("tar_desc", tarFieldDesc.toString());
				sub.set("src_column", srcFieldName.toString());
				sub.set("src_desc", srcFieldDesc.toString());
				sub.set("mappedtype", DimMappTypeEnum.SPECIAL.getCode());
			}
		} else {
			//关闭特殊映射开关 or 删除多维数据模型，删除特殊映射数据
			mappingEntries.removeIf(item -> DimMappTypeEnum.SPECIAL.getCode().equals(item.getString("mappedtype")));
		}
	}

    /**
     * Runs auto-mapping against "api_result" for web API or multi-source sources and against
     * "result_fields" otherwise. Mapped types, the special row and editability are applied
     * afterwards because the auto-mapping step clears and rebuilds the grid.
     */
    public static void autoMapping(IFormView view, IDataModel model) {
        if(isScriptQuery(model) || EPDMETLTaskHelper.isMultiDsSrc(model)){
			autoMapping("tar_fields", "api_result", view, model, "mapping_entries", true, true);
        }else{
			autoMapping("tar_fields", "result_fields", view, model, "mapping_entries", true, true);
        }
		EPDMETLTaskHelper.changeMappedType(view, model, -1);
		addSpecialMapping(model, model.getEntryEntity("mapping_entries"));
		EPDMETLTaskHelper.enableTarColumn(view, model);
        view.updateView("mapping_entries");
    }

    /**
     * Matches each target field to a source field by name similarity, then rebuilds entryName with
     * one row per target in order. Only pairs scoring at least 0.8 count. A pair is also rejected
     * when the source has already scored higher against an earlier target: once source "amount"
     * scores 1.0 against target "amount", a later target "amt" scoring 0.85 cannot take it.
     * Targets with no match fall back to mappings stored in other tasks.
     */
    public static void autoMapping(String tarEntity, String srcEntity, IFormView view, IDataModel model, String entryName, boolean showTips, boolean ignoreCase) {
        DynamicObjectCollection srcObjects = model.getEntryEntity(srcEntity);
        if (srcObjects.isEmpty()) {
            if (showTips) {
				view.showTipNotification(ResManager.loadKDString("\u6e90\u53d6\u6570\u5b57\u6bb5\u4e0d\u80fd\u4e3a\u7a7a\u3002", "DataQueryUtil_13", "epm-epml-formplugin", new Object[0]));
            }
            return;
        }
        DynamicObjectCollection tarObjects = model.getEntryEntity(tarEntity);
        if (tarObjects.isEmpty()) {
            if (showTips) {
				view.showTipNotification(ResManager.loadKDString("\u76ee\u6807\u5b57\u6bb5\u4e0d\u80fd\u4e3a\u7a7a\u3002", "DataQueryUtil_14", "epm-epml-formplugin", new Object[0]));
            }
            return;
        }
        // Column names are found by prefix or suffix, so "field_name" resolves to "field_name_tar"
        // in "tar_fields" and to "result_field_name" in "api_result".
        String srcFieldName = getFieldByName(srcObjects, "field_name");
        String srcFieldLabel = getFieldByName(srcObjects, "field_label");
        String tarFieldName = getFieldByName(tarObjects, "field_name");
        String tarFieldLabel = getFieldByName(tarObjects, "field_label");
        // getFieldByName throws when no property matches, so this check stops only on empty names
        // and then returns without changing the grid.
        if (StringUtils.isEmpty(srcFieldName) || StringUtils.isEmpty(srcFieldLabel) || StringUtils.isEmpty(tarFieldName) || StringUtils.isEmpty(tarFieldLabel)) return;

        // With ignoreCase false a null algorithm name is passed on to calculateSimilarity.
        String algorithm = ignoreCase ? "IgCaseLongestCommonSubsquence" : null;
        Map<String, SimilarityPair<DynamicObject, DynamicObject>> mappingRs = new HashMap<>(16);
        double matchRatio = 0;
        //存储源字段相似度的最大值, 不允许一个源字段被两个目标字段关联
        Map<String, Double> maxRatioMap = new HashMap<>(16);
        for (DynamicObject tar : tarObjects) {
            String tarCol = tar.getString(tarFieldName);
            //遍历源字段
            for (DynamicObject src : srcObjects) {
                String srcCol = src.getString(srcFieldName);
                matchRatio = StringSimilarityUtil.calculateSimilarity(algorithm, tarCol, srcCol);
                if (!maxRatioMap.containsKey(srcCol) || matchRatio > maxRatioMap.get(srcCol)) {
                    maxRatioMap.put(srcCol, matchRatio);
                }
                if (matchRatio < 0.8 || matchRatio < maxRatioMap.get(srcCol)) {
                    continue;
                }
                //满足阈值时，与已有匹配结果比较相似度，取较大者作为结果
                if (!mappingRs.containsKey(tarCol) || mappingRs.get(tarCol).getMatchRatio() < matchRatio) {
                    mappingRs.put(tarCol, new SimilarityPair<>(tar, src, matchRatio));
                }
            }
            //如果源字段列标识比较级没有高于阈值的，则与源字段的title进行比较
            for (DynamicObject src : srcObjects) {
                if (mappingRs.containsKey(tarCol)) continue;
                String srcCol = src.getString(srcFieldName);
                matchRatio = StringSimilarityUtil.calculateSimilarity(algorithm, tar.getString(tarFieldLabel), src.getString(srcFieldLabel));
                if (!maxRatioMap.containsKey(srcCol) || matchRatio > maxRatioMap.get(srcCol)) {
                    maxRatioMap.put(srcCol, matchRatio);
                }
                if (matchRatio < 0.8 || matchRatio < maxRatioMap.get(srcCol)) {
                    continue;
                }
                //满足阈值时，与已有匹配结果比较相似度，取较大者作为结果
                if (!mappingRs.containsKey(tarCol) || mappingRs.get(tarCol).getMatchRatio() < matchRatio) {
                    mappingRs.put(tarCol, new SimilarityPair<>(tar, src, matchRatio));
                }
            }
        }

        DynamicObjectCollection entries = model.getEntryEntity(entryName);
        entries.clear();
        int size = tarObjects.size();
        //存在源字段的匹配
		Map<Integer, String> noMappingColumn = new HashMap<>(16);
        for (int i = 0; i < size; i++) {
            DynamicObject entry = entries.addNew();
            String col = (String) ((DynamicObject) tarObjects.get(i)).get(tarFieldName);
            entry.set("tar_column", col);
            //非多维模型，才支持维度类型
			if (EPDMETLTaskHelper.isEntriesTarget(model)) {
                entry.set("tar_desc", getMappingTarDesc(model, (DynamicObject) tarObjects.get(i)));
            } else {
                entry.set("tar_desc", ((DynamicObject) tarObjects.get(i)).get(tarFieldLabel));
            }

            if (mappingRs.containsKey(col)) {
                entry.set("src_column", ((DynamicObject) mappingRs.get(col).getValue()).get(srcFieldName));
                entry.set("src_desc", ((DynamicObject) mappingRs.get(col).getValue()).get(srcFieldLabel));
            } else {
                noMappingColumn.put(i, col);
            }
        }

		if (noMappingColumn.size() > 0) {
			//存在未匹配目标字段，按历史映射重新匹配源取数字段
			Map<String, Set<String>> historyMap = qryMappingHistory(D.l(model.getValue("id")));
			for (Map.Entry<Integer, String> entry : noMappingColumn.entrySet()) {
				String col = entry.getValue();
				if (!historyMap.containsKey(col)) continue;
				double maxMatchRatio = 0;
				String matchSrcField = "";
				String matchSrcLabel = "";
				Set<String> historySrcSet = historyMap.get(col);
				for (String historySrc : historySrcSet) {
					for (DynamicObject src : srcObjects) {
						matchRatio = StringSimilarityUtil.calculateSimilarity(algorithm, historySrc, src.getString(srcFieldName));
						if (matchRatio < 0.8 || matchRatio <= maxMatchRatio) {
							continue;
						}
						maxMatchRatio = matchRatio;
						matchSrcField = src.getString(srcFieldName);
						matchSrcLabel = src.getString(srcFieldLabel);
					}
				}
				if (StringUtils.isNotEmpty(matchSrcField)) {
					((DynamicObject) entries.get(entry.getKey())).set("src_column", matchSrcField);
					((DynamicObject) entries.get(entry.getKey())).set("src_desc", matchSrcLabel);
				}
			}
		}
        model.setValue(entryName, entries);
        view.updateView(entryName);
    }


	/**
	 * Builds a target-to-source-names map from the mapping rows of up to 100 other tasks, most
	 * recently modified first; the current task is excluded by id. Rows whose source holds more
	 * than one comma-separated name are skipped. Example: rows (x,a), (x,b), (y,"a,b") give
	 * {x:{a,b}}.
	 */
	private static Map<String, Set<String>> qryMappingHistory(Long taskId) {
		//映射历史
		Map<String, Set<String>> tarMap = new HashMap<>(64);
		//最近修改的其他任务
		DynamicObjectCollection taskCollection = QueryServiceHelper.query("epdm_etl_task", "id",
                new QFilter[]{new QFilter("id", "!=", taskId)}, "modifytime desc", 100);
		if (taskCollection.isEmpty()) return tarMap;
		List<Long> ids = taskCollection.stream().map(task -> task.getLong("id")).collect(Collectors.toList());
        //映射关系：目标：源取=1：N
		QFilter mappingFilter = new QFilter("id", "in", ids).and(new QFilter("mapping_entries.src_column", "!=", " "));
		DynamicObjectCollection mappingColl = QueryServiceHelper.query("epdm_etl_task",
				"mapping_entries.tar_column, mapping_entries.src_column",
				new QFilter[]{mappingFilter});
		if (mappingColl.isEmpty()) return tarMap;
		for (DynamicObject mapping : mappingColl) {
			String tar = mapping.getString("mapping_entries.tar_column");
			String src = mapping.getString("mapping_entries.src_column");
			if (src.split(",").length > 1) continue;
			if (tarMap.containsKey(tar)) {
				tarMap.get(tar).add(src);
			} else {
				Set<String> srcSet = new HashSet<>(8);
				srcSet.add(src);
				tarMap.put(tar, srcSet);
			}
		}
		return tarMap;
	}

    /**
     * Returns the name of the first property in the collection's type whose name starts or ends
     * with shortName. Property order decides ties. When none matches, Optional.get throws
     * NoSuchElementException.
     */
    public static String getFieldByName(DynamicObjectCollection objectCollection, String shortName) {
        return ((IDataEntityProperty) objectCollection.getDynamicObjectType().getProperties().stream().filter(prop -> {
            return prop.getName().startsWith(shortName) || prop.getName().endsWith(shortName);
        }).findFirst().get()).getName();
    }

    /**
     * Opens the task info form as a modal child of the current page. A non-null pkId opens it in
     * edit mode on that id, and null opens it in new mode. The result is delivered to form under
     * closeCallBack.
     */
    public static void openBaseInfoForm(AbstractFormPlugin form, Object pkId, String closeCallBack) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setParentPageId(form.getView().getPageId());
		formShowParameter.setFormId("epdm_etl_info");
        if (pkId != null) {
            formShowParameter.setCustomParam("id", pkId);
            formShowParameter.setCustomParam("actType", "edit");
        } else {
            formShowParameter.setCustomParam("id", null);
            formShowParameter.setCustomParam("actType", "new");
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(form, closeCallBack));
        form.getView().showForm(formShowParameter);
    }


	/**
	 * Opens the list of fromId as a modal without a title, sized in pixels, so 800 and 600 give a
	 * width of "800px" and a height of "600px".
	 */
	public static void openBaseList(AbstractFormPlugin form, int width, int height, String fromId) {
		ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(false);
        StyleCss css = new StyleCss();
		css.setHeight(height + "px");
		css.setWidth(width + "px");
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
		formShowParameter.setBillFormId(fromId);
		form.getView().showForm(formShowParameter);
	}


    /**
     * Copies a field map into a new grid row. Result and target rows take the name from
     * "fullnumber", while filter and sort rows take it from "field". "is_candidate_key" is copied
     * only when both the row type and the map have it. For any other grid name only that flag is
     * copied.
     */
    private static void mapToObject(Map<String, Object> rowMap, DynamicObject entry, String entryName) {
        if (entry.containsProperty("is_candidate_key") && rowMap.containsKey("is_candidate_key")) {
            entry.set("is_candidate_key", rowMap.get("is_candidate_key"));
        }
        if ("filters".equals(entryName)) {
            entry.set("id", rowMap.get("id"));
            entry.set("filter_column", rowMap.get("field"));
            entry.set("filter_type", rowMap.get("filter_type"));
            entry.set("filter_label", rowMap.get("label"));
            entry.set("filter_compare", rowMap.get("filter_compare"));
            entry.set("filter_value_fixed", rowMap.get("filter_value_fixed"));
            //数据查询节点才存在这三个字段。
			DataEntityPropertyCollection properties = entry.getDataEntityType().getProperties();
            boolean isDataQueryFilter = properties.containsKey("filter_left_bracket");
            if (isDataQueryFilter) {
                entry.set("filter_left_bracket", rowMap.get("filter_left_bracket"));
                entry.set("filter_right_bracket", rowMap.get("filter_right_bracket"));
                entry.set("filter_link", rowMap.get("filter_link"));
            }
			// The "param_label" column exists only on some filter types, so it is written only
			// when present.
			if (properties.containsKey("param_label")) {
				entry.set("param_label", rowMap.get("param_label"));
			}
        } else if ("result_fields".equals(entryName)) {
            entry.set("id", rowMap.get("id"));
            entry.set("field_name", rowMap.get("fullnumber"));
            entry.set("data_type", rowMap.get("data_type"));
            entry.set("field_label", rowMap.get("label"));
        } else if ("tar_fields".equals(entryName)) {
            entry.set("id", rowMap.get("id"));
            entry.set("field_name_tar", rowMap.get("fullnumber"));
            entry.set("data_type_tar", rowMap.get("data_type"));
            entry.set("field_label_tar", rowMap.get("label"));
            entry.set("is_required", rowMap.get("is_required"));
        } else if ("order_by_fields".equals(entryName)) {
            entry.set("id", rowMap.get("id"));
            entry.set("sort_field", rowMap.get("field"));
            entry.set("sort_field_label", rowMap.get("label"));
            entry.set("sort_mode", rowMap.get("sort_mode"));
        }
    }

    /**
     * Delegates to EPDMETLTaskHelper.cleanVarString on the given row.
     */
    public static void setFilterValueFixed(DynamicObject obj) {
		EPDMETLTaskHelper.cleanVarString(obj);
    }


    /**
     * Fills a row from a picker result and gives it a new id on every call. The data type is read
     * from "type" here, not from "data_type" as in mapToObject. Filter rows then go through
     * setFilterValueFixed. Any grid name not listed, "order_by_fields" included, is filled as a
     * sort row.
     */
    public static void mapToEntry(String entryName, Map<String, Object> dataMap, Object field, DynamicObject entry) {
        entry.set("id", ID.genLongId());
        if (entry.containsProperty("is_candidate_key") && dataMap.containsKey("is_candidate_key")) {
            entry.set("is_candidate_key", dataMap.get("is_candidate_key"));
        }
        switch (entryName) {
            case "filters":
                entry.set("filter_column", field);
                entry.set("filter_label", dataMap.get("label"));
                entry.set("filter_type", dataMap.get("type"));
                setFilterValueFixed(entry);
                break;
            case "result_fields":
                entry.set("field_name", field);
                entry.set("data_type", dataMap.get("type"));
                entry.set("field_label", dataMap.get("label"));
                break;
            case "tar_fields":
                entry.set("field_name_tar", field);
                entry.set("data_type_tar", dataMap.get("type"));
                entry.set("field_label_tar", dataMap.get("label"));
                entry.set("is_required", dataMap.get("is_required"));
                break;
            case "entryentity":
                entry.set("fieldname", field);
                entry.set("content", dataMap.get("label"));
                entry.set("isrequired", dataMap.get("is_required"));
                break;
            default:
                entry.set("sort_field", field);
                entry.set("sort_field_label", dataMap.get("label"));
                break;
        }

    }

    /**
     * Gives the column that holds the field name for each supported grid. Any other name throws a
     * KDBizException whose localized message includes that name.
     */
    private static String getFieldNameByEntries(String entryName) throws KDException {
        if ("filters".equals(entryName)) {
            return "filter_column";
        } else if ("result_fields".equals(entryName)) {
            return "field_name";
        } else if ("tar_fields".equals(entryName)) {
            return "field_name_tar";
        } else if ("order_by_fields".equals(entryName)) {
            return "sort_field";
        } else if ("entryentity".equals(entryName)) {
            return "fieldname";
        } else {
			throw new KDBizException(String.format(ResManager.loadKDString("\u53c2\u6570entryName\u4e0d\u5408\u6cd5\uff0c\u6ca1\u6709\u6807\u8bc6\u540d\u4e3a%s\u7684\u5206\u5f55\u3002", "DataQueryUtil_15", "epm-epml-formplugin", new Object[0]), entryName));
        }
    }

    /**
     * Writes picker results into a grid. The first record's customData "$row" is the anchor for
     * every item; without a customData map nothing happens. One item overwrites the anchor row.
     * Several items are inserted after it, and if the anchor row has no field name it is removed
     * first. Fields already in the grid are skipped in both cases.
     */
    private static void updateEntryByDataList(DynamicObjectCollection entries, List<Map<String, Object>> dataList, IDataModel model, IFormView view) throws KDException {
        String entryName = entries.getDynamicObjectType().getName();
        Map<String, Object> firstRecord = dataList.get(0);
        Object customData = firstRecord.get("customData");
        if (customData instanceof Map) {
            int index = D.i(((Map<String, Object>) customData).get("$row"));
            Set<String> fieldSet = getExistedFieldSet(entries, entryName);
            if (dataList.size() == 1) {
                updateOneRecord(dataList, index, fieldSet, entryName, model, view);
            } else {
                // getEntryRowEntity may return null, in which case the anchor row is kept.
                DynamicObject entry = model.getEntryRowEntity(entryName, index);
                String col = getFieldNameByEntries(entryName);
                if (null != entry && StringUtils.isEmpty(entry.getString(col))) {
                    entries.remove(index); // 位置被占用
                }
                updateSelectors(entries, index, dataList, fieldSet, entryName);
            }
        }
    }

    /**
     * Overwrites the anchor row with the single picked field, or shows a tip naming the field when
     * it is already in the grid.
     */
    private static void updateOneRecord(List<Map<String, Object>> dataList, int index, Set<String> fieldSet, String entryName, IDataModel model, IFormView view) {
        Map<String, Object> dataMap = dataList.get(0);
        Object field = dataMap.get("fullnumber");
        if (!fieldSet.contains(field)) {
            DynamicObject entry = model.getEntryRowEntity(entryName, index);
            mapToEntry(entryName, dataMap, field, entry);
        } else {
			view.showTipNotification(String.format(ResManager.loadKDString("\u5b57\u6bb5%s\u5df2\u5b58\u5728\u3002", "DataQueryUtil_16", "epm-epml-formplugin", new Object[0]), field));
        }
    }

    /**
     * Each new field increments index before insertEntries runs, so items go to successive
     * positions after the anchor. Skipped duplicates do not move the position.
     */
    private static void updateSelectors(DynamicObjectCollection entries, int index, List<Map<String, Object>> dataList, Set<String> fieldSet, String entryName) {
        Iterator<Map<String, Object>> iterator = dataList.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> dataMap = iterator.next();
            Object field = dataMap.get("fullnumber");
            if (!fieldSet.contains(field)) {
                ++index;
				DynamicObject entry = IDataModelUtils.insertEntries(index, entries);
                mapToEntry(entryName, dataMap, field, entry);
            }
        }
    }

    /**
	 * 是否为web api来源节点
     *
     * @param object 可能是一个model或entry
     * @return
     */
    public static boolean isScriptQuery(Object object) {
        String sourceType = D.s(EtlValidityUtil.getObjectValue(object, "sourcetype"));
        return "webapi".equals(sourceType);
    }



    /**
     * A null link config counts as true. Otherwise the database link is loaded by id and its
     * "database_type" is compared to the one constant. Each call does a separate load.
     */
    public static boolean isCk(DynamicObject cfg) {
        boolean isCk = true;
        if (null != cfg) {
            DynamicObject dyn = BusinessDataServiceHelper.loadSingle(Long.valueOf(cfg.getLong("id")), "isc_database_link");
            isCk = "KD_ClickHouse".equals(dyn.getString("database_type"));
        }
        return isCk;
    }

    /**
     * Loads the data model by id, then its resource type by "type.id", and compares that type's
     * number with DataEntity's.
     */
    public static boolean isDataModelEntity(DynamicObject dataModel) {
        DynamicObject dataModelDyn = BusinessDataServiceHelper.loadSingle(Long.valueOf(dataModel.getLong("id")), "epdm_dm");
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(dataModelDyn.get("type.id"), "iscx_resource_type");
        String dtype = dyn.getString("number");
        return ResourceTypeEnum.DataEntity.getNumber().equals(dtype);
    }

    /**
     * Returns the same picker form id whatever model and key are given.
     */
    public static String getFieldSelectFormId(IDataModel model, String fieldKey) {
        return "epdm_etl_field_select";
    }

    /**
     * True only when a link config is given whose database type is not the compared one and the
     * source model is a data entity. Arguments that are not DynamicObjects keep the defaults, so
     * the result is false. Any exception during the lookups is logged, and the defaults still give
     * false.
     */
    public static boolean isNotCKAndIsEntity(Object datamodesrc, Object linksrc) {
        boolean isCk = true;
        boolean isEntity = false;
        try {
            if (linksrc instanceof DynamicObject) isCk = isCk((DynamicObject) linksrc);
            if (datamodesrc instanceof DynamicObject) {
                isEntity = isDataModelEntity((DynamicObject) datamodesrc);
            }
        } catch (Exception e) {
            log.error("isNotCKAndIsEntity error", e);
        }
        return !isCk && isEntity;
    }


	/**
	 * Scores one target-source pair with the case-insensitive algorithm and updates both maps in
	 * place, using the same 0.8 threshold and per-source best-score rule as autoMapping. It keeps
	 * the source name, not a source row, in the pair. A qualifying pair replaces the target's
	 * current match only when it scores higher.
	 */
	public static void calculateSimilarity(Map<String, SimilarityPair<DynamicObject, String>> mappingRs,
                                           Map<String, Double> maxRatioMap, String tarCol, String srcCol, DynamicObject tar) {
		double matchRatio = StringSimilarityUtil.calculateSimilarity("IgCaseLongestCommonSubsquence", tarCol, srcCol);
        if (!maxRatioMap.containsKey(srcCol) || matchRatio > maxRatioMap.get(srcCol)) {
            maxRatioMap.put(srcCol, matchRatio);
        }
        if (matchRatio < 0.8 || matchRatio < maxRatioMap.get(srcCol)) {
            return;
        }
        //满足阈值时，与已有匹配结果比较相似度，取较大者作为结果
        if (!mappingRs.containsKey(tarCol) || mappingRs.get(tarCol).getMatchRatio() < matchRatio) {
			mappingRs.put(tarCol, new SimilarityPair<>(tar, srcCol, matchRatio));
        }
    }

    /**
     * Refreshes the label and type columns of every row in the key's grid from the current fields
     * of the model picked by fieldKey. Rows whose field is no longer in the model get empty
     * strings, which clears stale text. Keys in updateKeys other than the label and type keys
     * listed are ignored. When two fields share a key, the first one is used.
     */
    public static void updateFieldLabelAndType(AbstractFormPlugin form, String fieldKey, String... updateKeys) {
        IDataModel model = form.getView().getModel();
        long dataModelId = getEntityId(fieldKey, model);
        List<Map<String, Object>> fields = EtlFieldSelectFormPluginHelper.getFieldsByDataModel(dataModelId, null, null);
        Map<String, Map<String, Object>> presetMap = fields.stream().collect(Collectors.toMap(k -> D.s(k.get(EpdmDmPresetEnum.field.s())), v -> v, (v1, v2) -> v1));
        String entryName = getEntryName(fieldKey);
        DynamicObjectCollection entries = model.getEntryEntity(entryName);
        DynamicObject entry;
        String fieldValue;
        String fieldLabel;
        String dataType;
        Map<String, Object> preset;
        for (int i = 0; i < entries.size(); i++) {
            entry = (DynamicObject) entries.get(i);
            fieldValue = entry.getString(fieldKey);
            fieldLabel = "";
            dataType = "";
            if (presetMap.containsKey(fieldValue)) {
                preset = presetMap.get(fieldValue);
                fieldLabel = D.s(preset.get("label"));
                dataType = D.s(preset.get("data_type"));
            }
            for (String key : updateKeys) {
                switch (key) {
                    case "field_label":
                    case "filter_label":
                    case "sort_field_label":
                    case "src_desc":
                        model.setValue(key, fieldLabel, i);
                        break;
                    case "data_type":
                    case "filter_type":
                        model.setValue(key, dataType, i);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
