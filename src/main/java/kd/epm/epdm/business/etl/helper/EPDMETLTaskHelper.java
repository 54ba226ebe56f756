package kd.epm.epdm.business.etl.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.di.enums.DimMappTypeEnum;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.etl.EtlFieldSelectFormPluginHelper;
import kd.epm.epdm.business.etl.EtlRunningConfigService;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.RunningStatus;
import kd.epm.epdm.business.etl.vo.TableDataClearRange;
import kd.epm.epdm.business.fieldrange.Item;
import kd.epm.epdm.business.vo.FilterEntityKey;
import kd.epm.epdm.common.enums.CompareTypeEnum;
import kd.epm.epdm.common.enums.ETLTargetTypeEnum;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * ETL task helpers: for the pages that start collections, and for the task form, its list and the deploy
 * of a task (what kind of source and target a task has, its variables, mappings and ranges).
 */
public class EPDMETLTaskHelper {

    /** Opens the collection page for the tasks that collect into the data model. */
    public static void openEtlCollectionPage(AbstractFormPlugin plugin, Long datamodelId, String caption, String actionId) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("tartype", java.util.Collections.singletonList(datamodelId));
        FormOpener.showForm(plugin, "epdm_vouchercollection", caption, params, actionId);
    }

    /**
     * The parameter configs of a task, from its "params" entry: {number, name, type, value}, each
     * handed to the consumer before it is returned.
     */
    public static List<Map<String, Object>> getParamConfigById(Long taskId, Consumer<Map<String, Object>> consumer) {
        List<Map<String, Object>> params = new ArrayList<>();
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "epdm_etl_task");
        if (task == null) {
            return params;
        }
        for (DynamicObject row : task.getDynamicObjectCollection("params")) {
            Map<String, Object> param = new LinkedHashMap<>();
            param.put("number", row.getString("param_number"));
            param.put("name", row.getString("param_name"));
            param.put("type", row.getString("param_type"));
            param.put("value", row.get("param_value"));
            if (consumer != null) {
                consumer.accept(param);
            }
            params.add(param);
        }
        return params;
    }

    /**
     * The parameters of the tasks, one row per parameter of their "params" entry: {id (the task),
     * params.param_number, params.param_name, params.param_value, params.param_var_basedata (the id of
     * the variable it takes its value from, if any) and that variable's number and name}.
     */
    public static DynamicObjectCollection getParamsByTaskIds(List<Long> taskIds) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject task : BusinessDataServiceHelper.load(taskIds.toArray(), MetadataServiceHelper.getDataEntityType("epdm_etl_task"))) {
            for (DynamicObject param : task.getDynamicObjectCollection("params")) {
                DynamicObject row = new DynamicObject(new DynamicObjectType("epdm_etl_task"));
                row.set("id", task.getPkValue());
                row.set("params.param_number", param.getString("param_number"));
                row.set("params.param_name", param.getString("param_name"));
                row.set("params.param_value", param.get("param_value"));
                DynamicObject var = QueryServiceHelper.queryOne("epdm_etl_task_var", "id,number,name", new QFilter("id", "=", param.getLong("param_var_basedata")).toArray());
                row.set("params.param_var_basedata", var == null ? 0L : var.getLong("id"));
                row.set("params.param_var_basedata.number", var == null ? null : var.getString("number"));
                row.set("params.param_var_basedata.name", var == null ? null : var.getString("name"));
                rows.add(row);
            }
        }
        return rows;
    }

    /** Gives the task a new version id (vcid) before it is edited, so the editor works on its latest version. */
    public static void upgradeVcId(Long taskId) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "epdm_etl_task");
        task.set("vcid", GlobalIdUtil.genStringId());
        SaveServiceHelper.save(new DynamicObject[]{task});
    }

    /**
     * The collection page closed with {id: task id, parameter number: value, ...}: starts the task
     * with those values, tells the user, and returns the message for the operation log.
     */
    public static MultiLangEnumBridge collectionPageBack(IFormView view, Object returnData, Consumer<Object> paramConsumer) {
        Map<?, ?> values = (Map<?, ?>) returnData;
        Long taskId = (Long) values.get("id");
        RunningConfig conf = new RunningConfig();
        conf.setTaskId(taskId);
        conf.setParams(conf.listToParams(getParamConfigById(taskId, param -> {
            Map<String, Object> config = (Map<String, Object>) param;
            config.put("value", values.get(config.get("number")));
            if (paramConsumer != null) {
                paramConsumer.accept(config);
            }
        })));
        RunningStatus status = new EtlRunningConfigService().setRunningParams(conf);
        DynamicObject task = QueryServiceHelper.queryOne("epdm_etl_task", "number", new QFilter("id", "=", taskId).toArray());
        String number = task == null ? "" : task.getString("number");
        if (status.getCode() == 200) {
            MultiLangEnumBridge msg = new MultiLangEnumBridge("编码：%s，采集任务启动成功。", "EPDMETLTaskHelper_1", "epm-epdm-business", number);
            view.showSuccessNotification(msg.loadKDString());
            return msg;
        }
        MultiLangEnumBridge msg = new MultiLangEnumBridge("编码：%1$s，采集任务启动失败：%2$s", "EPDMETLTaskHelper_2", "epm-epdm-business", number, status.getMessage());
        view.showErrorNotification(msg.loadKDString());
        return msg;
    }

    /** The number of the local database link. */
    private static final String SELF_LINK = "self";

    /** Target fields the platform fills itself, not offered when a task's target fields are filled in. */
    public static final Set<String> tarIgnoreFields = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("fcreator", "fcreatetime", "fmodifier", "fmodifytime")));

    /**
     * The collection page of the task list closed with {id, parameter values}: starts the task as
     * collectionPageBack does and logs the start on the list's entity.
     */
    public static void etlCollectionPageBack(IFormView view, Object returnData, String entityId) {
        if (!(returnData instanceof Map)) {
            return;
        }
        MultiLangEnumBridge msg = collectionPageBack(view, returnData, null);
        OperationLogUtil.writeLog(view.getFormShowParameter().getAppId(), entityId,
                new OperationTypeInfo("starttask", new MultiLangEnumBridge("启动任务", "EPDMETLTaskHelper_3", "epm-epdm-business")), msg);
    }

    /** A drop-down item per app: its description, its number. */
    public static List<ComboItem> initAppComboItem(List<AppTypeEnum> apps) {
        List<ComboItem> items = new ArrayList<>();
        for (AppTypeEnum app : apps) {
            items.add(new ComboItem(new LocaleString(app.getDesc()), app.getAppNum()));
        }
        return items;
    }

    /** A value of a task: of the open form's model or of a loaded task. */
    private static Object value(Object task, String key) {
        if (task instanceof IDataModel) {
            return ((IDataModel) task).getValue(key);
        }
        return task instanceof DynamicObject ? ((DynamicObject) task).get(key) : null;
    }

    /** The target type of a task (tartype). */
    public static String getTarget(Object task) {
        return D.s(value(task, "tartype"));
    }

    /** Whether the task collects into a multi-dimensional model of an app (or a consolidation extension model). */
    public static boolean isMultiDsTarget(Object task) {
        String target = getTarget(task);
        return ETLTargetTypeEnum.MULTIDS.getNumber().equals(target) || ETLTargetTypeEnum.BCMEXT.getNumber().equals(target);
    }

    /** Whether the task collects into an extension model of the consolidation app. */
    public static boolean isBcmExtTarget(Object task) {
        return ETLTargetTypeEnum.BCMEXT.getNumber().equals(getTarget(task));
    }

    /** Whether the task collects into the entries of an app. */
    public static boolean isEntriesTarget(Object task) {
        return ETLTargetTypeEnum.ENTRIES.getNumber().equals(getTarget(task));
    }

    /** Whether the task reads a multi-dimensional model (sourcetype multids). */
    public static boolean isMultiDsSrc(Object task) {
        return "multids".equals(D.s(value(task, "sourcetype")));
    }

    /** Whether the task reads a web API (sourcetype webapi). */
    public static boolean isWebAPISrc(Object task) {
        return "webapi".equals(D.s(value(task, "sourcetype")));
    }

    /** Whether the task reads a data model that is an entity. */
    public static boolean isEntitySrc(Object task) {
        Object model = value(task, "datamodesrc");
        return model instanceof DynamicObject && ResourceTypeEnum.DataEntity.getNumber().equals(modelType((DynamicObject) model));
    }

    /** The type number of a data model. */
    private static String modelType(DynamicObject model) {
        DynamicObject stored = QueryServiceHelper.queryOne("epdm_dm", "type", new QFilter("id", "=", model.getPkValue()).toArray());
        return stored == null ? null : stored.getString("type");
    }

    /** The source field each target (middle) field of the task is mapped from (its mapping rows), by target field. */
    public static Map<String, String> getMidToSrcFieldMap(Long taskId) {
        Map<String, String> fields = new LinkedHashMap<>();
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "epdm_etl_task");
        if (task != null) {
            for (DynamicObject row : task.getDynamicObjectCollection("mapping_entries")) {
                if (StringUtils.isNotEmpty(row.getString("tar_column")) && StringUtils.isNotEmpty(row.getString("src_column"))) {
                    fields.put(row.getString("tar_column"), row.getString("src_column"));
                }
            }
        }
        return fields;
    }

    /** Whether the link is the local database link. */
    public static boolean isSelf(DynamicObject link) {
        return link != null && SELF_LINK.equals(link.getString("number"));
    }

    /** The local database link {id, number}. */
    public static DynamicObject getSelfDbLink() {
        return QueryServiceHelper.queryOne("isc_database_link", "id,number", new QFilter("number", "=", SELF_LINK).toArray());
    }

    public static boolean isBcm(String app) {
        return AppTypeEnum.CM.getAppNum().equals(app);
    }

    public static boolean isBcm(IDataModel model, String appKey) {
        return isBcm(D.s(model.getValue(appKey)));
    }

    public static boolean isBgmd(String app) {
        return AppTypeEnum.BGMD.getAppNum().equals(app);
    }

    public static boolean isBgmd(IDataModel model, String appKey) {
        return isBgmd(D.s(model.getValue(appKey)));
    }

    public static boolean isEmr(IDataModel model, String appKey) {
        return AppTypeEnum.EMR.getAppNum().equals(D.s(model.getValue(appKey)));
    }

    /** Whether the task reads a relation model of the report app (a data model with a business extension of that app). */
    public static boolean isEmrRelationSrc(DynamicObject task) {
        return isEmrRelation(task.getLong("datamodesrc_id"));
    }

    /** Whether the task collects into a relation model of the report app. */
    public static boolean isEmrRelationTarget(DynamicObject task) {
        return isEmrRelation(task.getLong("datamodetar_id"));
    }

    private static boolean isEmrRelation(long dataModelId) {
        MDModel model = dataModelId == 0L ? null : DataModelServiceHelper.get().queryDataModelBizExtByPreModel(dataModelId);
        return model != null && AppTypeEnum.EMR.getAppNum().equals(model.getApp());
    }

    /** Whether a mapping row of the task maps through a member map. */
    public static boolean hasMemberMap(DynamicObject task) {
        return task.getDynamicObjectCollection("mapping_entries").stream().anyMatch(row -> row.get("membermap") instanceof DynamicObject);
    }

    /** The data model the task collects into, with its type. */
    public static DynamicObject getTargetDataModel(DynamicObject task) {
        return BusinessDataServiceHelper.loadSingle(task.getLong("datamodetar_id"), "epdm_dm");
    }

    /** Whether the task reads an entity through filters, which the platform reads through a query script. */
    public static boolean isEntitySearchAndNeedAddScript(DynamicObject task) {
        return isEntitySrc(task) && !task.getDynamicObjectCollection("filters").isEmpty();
    }

    /** Refuses a task that reads an entity through filters without a query script. */
    public static void scriptSearchCheck(DynamicObject task) {
        if (StringUtils.isEmpty(task.getString("query_script_tag"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("任务%s：实体来源配置了过滤条件，请配置数据查询脚本。", "EPDMETLTaskHelper_4", "epm-epdm-business"),
                    task.getString("number")));
        }
    }

    /** Refuses a task that clears its target before collecting by a range on fields the target does not have. */
    public static void cleanDataConfigCheck(DynamicObject task) {
        String scope = task.getString("clearrangevalue");
        if (!task.getBoolean("preclear") || isMultiDsTarget(task) || StringUtils.isEmpty(scope)) {
            return;
        }
        Set<String> targets = task.getDynamicObjectCollection("tar_fields").stream().map(row -> row.getString("field_name_tar")).collect(Collectors.toSet());
        for (TableDataClearRange range : JSONUtils.parseArray(scope, TableDataClearRange.class)) {
            if (!targets.contains(range.getField())) {
                throw new KDBizException(String.format(ResManager.loadKDString("任务%1$s：清数范围的字段%2$s不是目标字段。", "EPDMETLTaskHelper_5", "epm-epdm-business"),
                        task.getString("number"), range.getField()));
            }
        }
    }

    /** Refuses a task whose multi-dimensional source is not a data source here. */
    public static void deployMultiDsSrc(DynamicObject task) {
        if (!isSelf(task.getDynamicObject("linksrc")) && !(task.get("multidssrc") instanceof DynamicObject)) {
            throw new KDBizException(String.format(ResManager.loadKDString("任务%s：来源多维数据源不存在。", "EPDMETLTaskHelper_6", "epm-epdm-business"), task.getString("number")));
        }
    }

    /**
     * Refuses a task whose multi-dimensional target, member maps or entries source are not here: each
     * member map a mapping row names must exist, and an entries target needs its source model.
     */
    public static void deployMultiDsTarget(DynamicObject task) {
        for (DynamicObject row : task.getDynamicObjectCollection("mapping_entries")) {
            Object map = row.get("membermap");
            if (map instanceof DynamicObject && !QueryServiceHelper.exists("epdm_dimembermap", ((DynamicObject) map).getPkValue())) {
                throw new KDBizException(String.format(ResManager.loadKDString("任务%1$s：目标字段%2$s的成员映射不存在。", "EPDMETLTaskHelper_7", "epm-epdm-business"),
                        task.getString("number"), row.getString("tar_column")));
            }
        }
        if (isEntriesTarget(task) && task.getLong("datamodesrc_id") == 0L) {
            throw new KDBizException(String.format(ResManager.loadKDString("任务%s：请选择来源模型。", "EPDMETLTaskHelper_8", "epm-epdm-business"), task.getString("number")));
        }
    }

    /** The filter of a value conversion rule by its number and the fields it converts. */
    public static QFilter getVcUniqueFilter(String vcNumber, String srcField, String tarField) {
        return new QFilter("number", "=", vcNumber).and("src_field", "=", srcField).and("tar_field", "=", tarField);
    }

    /** A filter row that takes no variable: its variable value ("<%...%>") and variables are cleared. */
    public static void cleanVarString(DynamicObject filterRow) {
        String value = filterRow.getString("filter_value_fixed");
        if (value != null && value.matches("(<%[^%]*%>,?)+")) {
            filterRow.set("filter_value_fixed", "");
        }
        if (filterRow.getDataEntityType().getProperty("vars_basedata") != null) {
            filterRow.getDynamicObjectCollection("vars_basedata").clear();
        }
    }

    /** The variables of the ids as the value of a filter row: "<%number%>", joined by commas. */
    public static String getMultiVarString(List<Object> varIds) {
        return QueryServiceHelper.query("epdm_etl_task_var", "number", new QFilter("id", "in", varIds).toArray()).stream()
                .map(row -> "<%" + row.getString("number") + "%>").collect(Collectors.joining(","));
    }

    /** The ids of the task variables of the numbers, by number. */
    public static Map<String, Long> queryTaskVarIdByNumber(Set<String> numbers) {
        Map<String, Long> ids = new LinkedHashMap<>();
        QueryServiceHelper.query("epdm_etl_task_var", "id,number", new QFilter("number", "in", numbers).toArray())
                .forEach(row -> ids.put(row.getString("number"), row.getLong("id")));
        return ids;
    }

    /** Why a filter row cannot take variables, shown as a tip; empty when it can. */
    public static Optional<String> checkFilterByIsVar(IFormView view, DynamicObject filterRow) {
        String message = null;
        if (filterRow == null || !filterRow.getBoolean("isvar")) {
            message = ResManager.loadKDString("请先打开该过滤条件的动态参数开关。", "EPDMETLTaskHelper_9", "epm-epdm-business");
        } else {
            CompareTypeEnum compare = CompareTypeEnum.get(filterRow.getString("filter_compare"));
            if (compare == CompareTypeEnum.IS_NULL || compare == CompareTypeEnum.IS_NOT_NULL) {
                message = ResManager.loadKDString("比较方式为空值判断时不能选择变量。", "EPDMETLTaskHelper_10", "epm-epdm-business");
            }
        }
        if (message != null) {
            view.showTipNotification(message);
        }
        return Optional.ofNullable(message);
    }

    /** The dimension type of each target field, by field. */
    public static Map<String, String> getTarFieldDimType(IDataModel model) {
        Map<String, String> types = new HashMap<>();
        model.getEntryEntity("tar_fields").forEach(row -> types.put(row.getString("field_name_tar"), row.getString("mddimtype")));
        return types;
    }

    /**
     * The mapped type of a mapping row: a row of all fields stays special; a measure target maps as a
     * measure; no source and no value takes the target's default; several source or target fields
     * combine; else simple.
     */
    public static void changeMappedTypeOneRow(DynamicObject mapping, Map<String, String> dimTypes) {
        if (mapping == null || DimMappTypeEnum.SPECIAL.getCode().equals(mapping.getString("mappedtype"))) {
            return;
        }
        String target = D.s(mapping.get("tar_column"));
        String source = D.s(mapping.get("src_column"));
        DimMappTypeEnum type;
        if (MDDimTypeEnum.MEASURE.getType().equals(dimTypes.get(target))) {
            type = DimMappTypeEnum.MEASURE;
        } else if (source.isEmpty() && D.s(mapping.get("fixed_value")).isEmpty()) {
            type = DimMappTypeEnum.TARGET_DEFAULT;
        } else if (source.contains(",") || target.contains(",")) {
            type = DimMappTypeEnum.COMBO;
        } else {
            type = DimMappTypeEnum.SIMPLE;
        }
        mapping.set("mappedtype", type.getCode());
    }

    /** The mapped type of a mapping row (-1: of every row). */
    public static void changeMappedType(IFormView view, IDataModel model, int row) {
        DynamicObjectCollection mappings = model.getEntryEntity("mapping_entries");
        Map<String, String> dimTypes = getTarFieldDimType(model);
        for (int i = 0; i < mappings.size(); i++) {
            if (row < 0 || row == i) {
                changeMappedTypeOneRow(mappings.get(i), dimTypes);
            }
        }
        view.updateView("mapping_entries");
    }

    /** Into a multi-dimensional model, the target of a mapping row of one target field is fixed; the others may be edited. */
    public static void enableTarColumn(IFormView view, IDataModel model) {
        if (!isMultiDsTarget(model)) {
            return;
        }
        DynamicObjectCollection mappings = model.getEntryEntity("mapping_entries");
        for (int i = 0; i < mappings.size(); i++) {
            String target = D.s(mappings.get(i).get("tar_column"));
            view.setEnable(target.isEmpty() || target.contains(","), i, "tar_column");
        }
    }

    /**
     * The dimensions of the task's multi-dimensional model (of the app's model chosen): into the source's
     * result fields, or the target fields (measures of the model as measures).
     */
    public static void syncDim(IFormView view, IDataModel model, boolean isSrc) {
        DynamicObject appModel = (DynamicObject) model.getValue(isSrc ? "modelsrc" : "modeltar");
        String app = D.s(model.getValue(isSrc ? "appsrc" : "apptar"));
        if (appModel == null || AppTypeEnum.getByAppNum(app) == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择应用和体系。", "EPDMETLTaskHelper_11", "epm-epdm-business"));
            return;
        }
        Map<Long, Map<String, Object>> dims = AppBizServiceHelper.proxy(AppTypeEnum.getByAppNum(app)).getAllDimenNumberByModel((Long) appModel.getPkValue(), 0L).getData();
        String entry = isSrc ? "api_result" : "tar_fields";
        model.deleteEntryData(entry);
        for (Map<String, Object> dim : dims.values()) {
            int row = model.createNewEntryRow(entry);
            DynamicObject field = model.getEntryRowEntity(entry, row);
            if (isSrc) {
                field.set("result_field_name", dim.get("number"));
                field.set("result_field_label", dim.get("name"));
                field.set("result_data_type", "STRING");
            } else {
                field.set("field_name_tar", dim.get("number"));
                field.set("field_label_tar", dim.get("name"));
                field.set("data_type_tar", "STRING");
                field.set("mddimtype", MDDimTypeEnum.DIMENSION.getType());
            }
        }
        view.updateView(entry);
    }

    /** The amount of a multi-dimensional source (fmoney) joins its result fields, once. */
    public static void addFmoneyDim(IFormView view, IDataModel model) {
        DynamicObjectCollection results = model.getEntryEntity("api_result");
        if (results.stream().noneMatch(row -> "fmoney".equals(row.getString("result_field_name")))) {
            int row = model.createNewEntryRow("api_result");
            DynamicObject field = model.getEntryRowEntity("api_result", row);
            field.set("result_field_name", "fmoney");
            field.set("result_field_label", ResManager.loadKDString("金额", "EPDMETLTaskHelper_12", "epm-epdm-business"));
            field.set("result_data_type", "BIGDECIMAL");
            view.updateView("api_result");
        }
    }

    /** The fields of the entries target's data model, as target fields labelled by their preset labels. */
    public static void syncEntriesFields(IFormView view, IDataModel model) {
        DynamicObject target = (DynamicObject) model.getValue("datamodetar");
        if (target == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择目标模型。", "EPDMETLTaskHelper_13", "epm-epdm-business"));
            return;
        }
        Map<String, String> labels = new HashMap<>();
        DataModelPresetHelper.queryPresets((Long) target.getPkValue()).forEach(preset -> labels.put(preset.getString("field"), preset.getString("label")));
        model.deleteEntryData("tar_fields");
        for (Map<String, Object> field : EtlFieldSelectFormPluginHelper.getFieldsByDataModel((Long) target.getPkValue(), null, null)) {
            int row = model.createNewEntryRow("tar_fields");
            DynamicObject tarField = model.getEntryRowEntity("tar_fields", row);
            tarField.set("field_name_tar", field.get("fullnumber"));
            tarField.set("field_label_tar", field.get("label"));
            tarField.set("data_type_tar", field.get("data_type"));
            tarField.set("is_required", field.get("is_required"));
            tarField.set("mddimtype", labels.get(D.s(field.get("fullnumber"))));
        }
        view.updateView("tar_fields");
    }

    /** Shows the fields of a multi-dimensional source (app, model, data source) or target, as the task is one. */
    public static void multiDsVisible(IFormView view, IDataModel model, boolean isSrc) {
        if (isSrc) {
            boolean multi = isMultiDsSrc(model);
            boolean self = isSelf((DynamicObject) model.getValue("linksrc"));
            view.setVisible(multi && self, "appsrc", "modelsrc");
            view.setVisible(multi && self && isBgmd(model, "appsrc"), "bizmodelsrc_basedata");
            view.setVisible(multi && !self, "multidssrc");
        } else {
            boolean multi = isMultiDsTarget(model);
            view.setVisible(multi, "apptar", "modeltar", "multids", "specialmapping", "defaultmeasure", "defaultmeatext");
            view.setVisible(multi && isBgmd(model, "apptar"), "bizmodeltar_basedata");
            view.setVisible(multi && isBcm(model, "apptar"), "extmodeltar_basedata");
        }
    }

    /** The import mode is offered for apps that import a range in place of another (consolidation, budget). */
    public static void importmodeVisible(IFormView view, String app) {
        view.setVisible(isBcm(app) || isBgmd(app), "importmode");
    }

    /** The default measures are set only for a multi-dimensional target. */
    public static void srcDefaultSettingVisible(IFormView view, IDataModel model) {
        view.setVisible(isMultiDsTarget(model), "defaultmeasure", "defaultmeatext");
    }

    /** The business model of the data model chosen (its business extension), kept in the id field. */
    public static void updateBizModelId(IDataModel model, String dataModelIdKey, String bizModelIdKey) {
        long dataModelId = D.l(model.getValue(dataModelIdKey));
        MDModel bizExt = dataModelId == 0L ? null : DataModelServiceHelper.get().queryDataModelBizExtByPreModel(dataModelId);
        model.setValue(bizModelIdKey, bizExt == null ? null : bizExt.getBusModelId());
    }

    /** The data models of the app's model chosen. */
    public static QFilter getModelQFilter(IDataModel model, String appKey, String modelIdKey) {
        return DataModelServiceHelper.get().getDataModelQfilterByAppModel(ResourceTypeEnum.DataStruct, D.s(model.getValue(appKey)), D.l(model.getValue(modelIdKey)));
    }

    /** Whether the source model is chosen; if not, a tip and the selection list is not opened. */
    public static boolean checkModelsrc(IFormView view, BeforeF7SelectEvent event) {
        return checkModelsrc(view, event, "modelsrc");
    }

    /** Whether the model of the key is chosen; if not, a tip and the selection list is not opened. */
    public static boolean checkModelsrc(IFormView view, BeforeF7SelectEvent event, String modelKey) {
        if (view.getModel().getValue(modelKey) == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择体系。", "EPDMETLTaskHelper_14", "epm-epdm-business"));
            event.setCancel(true);
            return false;
        }
        return true;
    }

    /** Whether the source's business model is chosen; if not, a tip and the selection list is not opened. */
    public static boolean checkbizmodelsrcBasedata(IFormView view, BeforeF7SelectEvent event) {
        if (view.getModel().getValue("bizmodelsrc_basedata") == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择多维模型。", "EPDMETLTaskHelper_15", "epm-epdm-business"));
            event.setCancel(true);
            return false;
        }
        return true;
    }

    /** The scope expressions of a business model of the report app (rows of emr_scopeexpress {model, bizmodel}). */
    public static Set<Long> getScopeExpressIds(Long modelId, Long bizModelId) {
        return QueryServiceHelper.query("emr_scopeexpress", "id", new QFilter("model", "=", modelId).and("bizmodel", "=", bizModelId).toArray())
                .stream().map(row -> row.getLong("id")).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Opens the range page of the other dimensions a replace import clears (of the target app's model and
     * business model), calling back "clearrange_" and the app.
     */
    public static void openClearDataPage(IFormView view, AbstractFormPlugin plugin) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("app", view.getModel().getValue("apptar"));
        params.put("model", IDataModelUtils.getModelValue("modeltar", view.getModel(), "id"));
        params.put("bizmodel", view.getModel().getValue("bizmodeltarid"));
        params.put("scopes", view.getModel().getValue("clearrangevalue"));
        FormOpener.showForm(plugin, "epdm_clearrange_select", ResManager.loadKDString("数据清理范围", "EPDMETLTaskHelper_16", "epm-epdm-business"),
                params, "clearrange_" + D.s(view.getModel().getValue("apptar")));
    }

    /** The clear range of a data table chosen: its conditions kept (as JSON) and shown. */
    public static void closedCallBackForRangeSelect(IDataModel model, DynamicObjectCollection rows) {
        List<TableDataClearRange> ranges = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (DynamicObject row : rows) {
            TableDataClearRange range = new TableDataClearRange();
            range.setId(row.getLong("id"));
            range.setField(row.getString("field"));
            range.setName(row.getString("name"));
            range.setDataType(row.getString("datatype"));
            range.setCompareType(row.getString("comparetype"));
            range.setValue(row.getString("value"));
            ranges.add(range);
            texts.add(D.s(range.getName()) + " " + D.s(range.getCompareType()) + " " + D.s(range.getValue()));
        }
        model.setValue("clearrangevalue", JSONUtils.toJson(ranges));
        model.setValue("clearrange", String.join("; ", texts));
    }

    /** The ranges of the other dimensions chosen (the dimensions and their values, as JSON): kept and shown. */
    public static void closedCallBackForEbRangeSelect(IFormView view, String items) {
        if (items == null) {
            return;
        }
        List<Item> dims = (List<Item>) ObjectSerialUtil.parseObject4Nested(items, List.class, Item.class);
        view.getModel().setValue("clearrangevalue", items);
        view.getModel().setValue("otherdim", dims.stream().map(Item::getNumber).collect(Collectors.joining(",")));
        view.getModel().setValue("clearrange", dims.stream().filter(dim -> dim.getValList() != null && !dim.getValList().isEmpty())
                .map(dim -> D.s(dim.getName()) + "(" + dim.getValList().size() + ")").collect(Collectors.joining(",")));
    }

    /** The scopes of the report app chosen: kept (as JSON of their rows) and shown by number. */
    public static void closedCallBackForEMRRangeSelect(IDataModel model, DynamicObjectCollection rows, String action) {
        List<Map<String, Object>> scopes = new ArrayList<>();
        rows.forEach(row -> scopes.add(new LinkedHashMap<>(row.values())));
        model.setValue("clearrangevalue", JSONUtils.toJson(scopes));
        model.setValue("clearrange", rows.stream().map(row -> D.s(row.get("number"))).collect(Collectors.joining(",")));
    }

    /**
     * Previews the source rows the task reads: the data view page over the source link, with its result
     * fields, filters (their variables left out) and order.
     */
    public static void viewData(AbstractFormPlugin plugin, IFormView view, IDataModel model) {
        DynamicObject link = (DynamicObject) model.getValue("linksrc");
        DynamicObject source = (DynamicObject) model.getValue("datamodesrc");
        if (link == null || source == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择来源连接和模型。", "EPDMETLTaskHelper_17", "epm-epdm-business"));
            return;
        }
        Map<String, Integer> fields = new LinkedHashMap<>();
        List<String> headers = new ArrayList<>();
        for (DynamicObject row : model.getEntryEntity("result_fields")) {
            fields.put(row.getString("field_name"), fields.size());
            headers.add(row.getString("field_name"));
        }
        DynamicObjectCollection filters = new DynamicObjectCollection();
        model.getEntryEntity("filters").stream().filter(row -> !row.getBoolean("isvar")).forEach(filters::add);
        String order = model.getEntryEntity("order_by_fields").stream()
                .map(row -> row.getString("sort_field") + ("desc".equalsIgnoreCase(row.getString("sort_mode")) ? " desc" : " asc"))
                .collect(Collectors.joining(","));
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("dblink", link.getPkValue());
        params.put("datamodel", source.getPkValue());
        params.put("fields", fields);
        params.put("where", EtlDataViewHelper.getWhereFromFilterEntity(filters, new FilterEntityKey("filter_column", "filter_compare", "filter_left_bracket",
                "filter_value_fixed", "filter_type", "filter_right_bracket", "filter_link", "isvar")));
        params.put("order", order);
        params.put("headers", JSONArray.parseArray(JSON.toJSONString(headers)));
        FormOpener.showForm(plugin, "epdm_etl_dataview", ResManager.loadKDString("数据预览", "EPDMETLTaskHelper_18", "epm-epdm-business"), params, null);
    }
}
