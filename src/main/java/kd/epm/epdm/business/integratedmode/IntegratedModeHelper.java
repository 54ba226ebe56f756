package kd.epm.epdm.business.integratedmode;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.dataengine.UnModelPersistenceTask;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.rules.models.PluginCallbackEvent;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.common.constant.IntegratedModeConstants;
import kd.epm.epdm.common.enums.EpdmQueryFuncsEnum;
import kd.epm.epdm.common.integratedmode.CalcField;
import kd.epm.epdm.common.integratedmode.EPDM_UNDM_TASK;
import kd.epm.epdm.common.integratedmode.FlowEdge;
import kd.epm.epdm.common.integratedmode.FlowNodeSerialize;
import kd.epm.epdm.common.integratedmode.IMColumn;
import kd.epm.epdm.common.integratedmode.TableField;
import kd.epm.epdm.common.integratedmode.UiData;

/**
 * Combined models (data models of the type DataComb), designed on a page of their own. A combined model is
 * a row of epdm_dm whose details hold its design (UiData, JSON); deployed ("status" deployed) once bound to
 * the reporting app, or given a table of its own (tableexists). Its storage scheme is a row of
 * epdm_undm_task (EPDM_UNDM_TASK), one per model; runs of it are recorded in epdm_undm_tk_monitor. A design
 * is queried with real SQL: its input nodes read the tables of their data models (alias t + the node's
 * alias number), a node they feed joins them on its joinOn ("1.fcode" = "2.fcode"), and the end node gives
 * out its checked fields under their output names.
 */
public class IntegratedModeHelper {

    private static final DBRoute ROUTE = new DBRoute("epm");

    private static final String MODEL = "epdm_dm";

    private static final String TASK = "epdm_undm_task";

    private static final String MONITOR = "epdm_undm_tk_monitor";

    /** The form that edits a combined model's number, name and catalog. */
    public static final String CREATE_FORM = "epdm_im_create";

    /** Opens the design page of the combined model (null: a new one, in the catalog) in a new tab. */
    public static void openForm(AbstractFormPlugin plugin, Long catalogId, Long dataModelId) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("catalog", catalogId);
        params.put("datamodel", dataModelId);
        params.put("source_app", "epm");
        String formId = ResourceTypeEnum.DataComb.getEditFormId();
        FormOpener.showForm(plugin, formId, null, params, "refresh_list", ShowType.MainNewTabPage, formId + (dataModelId == null ? "" : dataModelId));
    }

    // ---------------------------------------------------------------- the model and its design

    /** The design of the combined model; an empty one of its number and name when it has none; null when there is no such model. */
    public static UiData getUiData(Long dataModelId) {
        DynamicObject model = dataModelId == null ? null : BusinessDataServiceHelper.loadSingle(dataModelId, MODEL);
        if (model == null) {
            return null;
        }
        String details = model.getString("details");
        UiData data = details == null || details.trim().isEmpty() ? new UiData() : JSONUtils.parse(details, UiData.class);
        if (data.getNumber() == null) {
            data.setNumber(model.getString("number"));
            data.setName(model.getString("name"));
        }
        return data;
    }

    /** Saves the design (JSON) as the design of the page's model (its parameter "datamodel"). */
    public static void saveConfig(IFormView view, String json) {
        Long dataModelId = D.l(view.getFormShowParameter().getCustomParam("datamodel"));
        DynamicObject model = BusinessDataServiceHelper.loadSingle(dataModelId, MODEL);
        if (model == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据模型%s不存在。", "DataModelServiceHelper_1", "epm-epdm-business"), dataModelId));
        }
        model.set("details", json);
        SaveServiceHelper.save(new DynamicObject[]{model});
    }

    /** Saves a new combined model of the design in the catalog (its number not taken by any model); its id. */
    public static Long saveOrUpdateByLinkedModeId(UiData data, String catalog) {
        if (QueryServiceHelper.exists(MODEL, new QFilter("number", "=", data.getNumber()).toArray())) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码%s已存在。", "IntegratedModeHelper_1", "epm-epdm-business"), data.getNumber()));
        }
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject(MODEL);
        model.set("type", ResourceTypeEnum.DataComb.getNumber());
        model.set("number", data.getNumber());
        model.set("name", data.getName());
        model.set("catalog", D.l(catalog));
        model.set("details", JSONUtils.toString(data));
        SaveServiceHelper.save(new DynamicObject[]{model});
        return model.getLong("id");
    }

    /** The number, name and catalog of the model. */
    public static ThreeTuple<String, String, Long> getBasicInfo(Long dataModelId) {
        DynamicObject model = QueryServiceHelper.queryOne(MODEL, "number,name,catalog", new QFilter("id", "=", dataModelId).toArray());
        if (model == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据模型%s不存在。", "DataModelServiceHelper_1", "epm-epdm-business"), dataModelId));
        }
        return new ThreeTuple<>(model.getString("number"), model.getString("name"), model.getLong("catalog"));
    }

    /** A new name and catalog of the model (its design takes the name). */
    public static void editBasicInfo(Long dataModelId, String name, Long catalogId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(dataModelId, MODEL);
        UiData data = getUiData(dataModelId);
        data.setName(name);
        model.set("name", name);
        model.set("catalog", catalogId);
        model.set("details", JSONUtils.toString(data));
        SaveServiceHelper.save(new DynamicObject[]{model});
    }

    /** Opens the dialog editing the model's number, name and catalog; closing it refreshes the page's label. */
    public static void editBasicInfoForm(AbstractFormPlugin plugin, Map<String, Object> params) {
        Map<String, Object> edit = new HashMap<>(params);
        edit.put("edit", true);
        FormOpener.showForm(plugin, CREATE_FORM, null, edit, "refresh_form", ShowType.Modal);
    }

    /** The page's label shows the model's number and name. */
    public static void setLabel(IFormView view, String number, String name) {
        view.setVisible(true, "labelap");
        ((Label) view.getControl("labelap")).setText(number + " " + name);
    }

    /** Whether the model has its table (made by a DDL after it was deployed). */
    public static boolean isDDL(Long dataModelId) {
        return dataModelId != null && QueryServiceHelper.exists(MODEL, new QFilter("id", "=", dataModelId).and("tableexists", "=", true).toArray());
    }

    public static Map<Long, Boolean> isDDL(List<Long> dataModelIds) {
        Map<Long, Boolean> result = new HashMap<>();
        dataModelIds.forEach(id -> result.put(id, isDDL(id)));
        return result;
    }

    /** Whether the model is deployed (bound to the reporting app). */
    public static boolean isDeploy(Long dataModelId) {
        return dataModelId != null && DataQueryIMUtils.isDeploy(dataModelId);
    }

    public static Map<Long, Boolean> isDeploy(List<Long> dataModelIds) {
        Map<Long, Boolean> result = new HashMap<>();
        dataModelIds.forEach(id -> result.put(id, isDeploy(id)));
        return result;
    }

    /**
     * Plans of combined models not deployed cannot be published or logged: false, with a tip, when a
     * selected plan is one.
     */
    public static boolean executeComboTypeCheck(IFormView view, ListSelectedRowCollection rows) {
        for (ListSelectedRow row : rows) {
            DynamicObject plan = QueryServiceHelper.queryOne("epdm_analysis", "number,model", new QFilter("id", "=", row.getPrimaryKeyValue()).toArray());
            long modelId = plan == null ? 0L : plan.getLong("model");
            if (DataQueryIMUtils.isCombo(modelId) && !DataQueryIMUtils.isDeploy(modelId)) {
                view.showTipNotification(String.format(ResManager.loadKDString("查询方案%s的数据模型是未部署的组合模型，不支持此操作。", "IntegratedModeHelper_2", "epm-epdm-business"),
                        plan.getString("number")));
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- the flow designer

    /** Sends a message to the page's flow designer. */
    public static void SendToVue(IFormView view, PluginCallbackEvent event) {
        CustomControl control = view.getControl("customcontrolap");
        control.setData(event);
    }

    /** The flow designer starts with the design of the page's model. */
    public static void initialize(IFormView view) {
        SendToVue(view, new PluginCallbackEvent(IntegratedModeConstants.ResponseType.DATA_INIT.name(), getUiData(D.l(view.getFormShowParameter().getCustomParam("datamodel")))));
    }

    /** The flow designer's tree: the data tables it may read (id, number, name, catalog). */
    public static void treeInit(IFormView view) {
        List<Map<String, Object>> tables = new ArrayList<>();
        for (DynamicObject model : QueryServiceHelper.query(MODEL, "id,number,name,catalog", new QFilter("type", "=", ResourceTypeEnum.DataTable.getNumber()).toArray(), "number")) {
            Map<String, Object> table = new LinkedHashMap<>();
            table.put("id", model.get("id"));
            table.put("number", model.get("number"));
            table.put("name", model.get("name"));
            table.put("catalog", model.get("catalog"));
            tables.add(table);
        }
        SendToVue(view, new PluginCallbackEvent(IntegratedModeConstants.ResponseType.DATA_TREE_INIT.name(), tables));
    }

    /** The fields of the data table the front end asks for ({"dataModelId"}): they become a node's fields. */
    public static void queryTableInfo(IFormView view, JSONObject args) {
        long dataModelId = args == null ? 0L : D.l(args.get("dataModelId"));
        List<TableField> fields = new ArrayList<>();
        for (Map<String, Object> field : kd.epm.epdm.business.etl.EtlFieldSelectFormPluginHelper.getFieldsByDataModel(dataModelId, null, null)) {
            TableField tableField = new TableField();
            tableField.setId(D.s(field.get("id")));
            tableField.setNumber(D.s(field.get("field")));
            tableField.setName(D.s(field.get("label")));
            tableField.setDataType(D.s(field.get("data_type")));
            tableField.setRequired(Boolean.TRUE.equals(field.get("is_required")));
            fields.add(tableField);
        }
        SendToVue(view, new PluginCallbackEvent(IntegratedModeConstants.ResponseType.DATA_TABLE_INFO.name(), fields));
    }

    /** The variables of the model's storage scheme, sent to the flow designer as the message type given. */
    public static void updateVariables(IFormView view, String dataModelId, String type) {
        String varcfg = getStorageScheme(dataModelId).getVarcfg();
        SendToVue(view, new PluginCallbackEvent(type, varcfg == null || varcfg.isEmpty() ? new ArrayList<>() : JSONUtils.parse(varcfg, List.class)));
    }

    // ---------------------------------------------------------------- fields and queries of a design

    /**
     * The fields reachable at the node: its own (an input node's, or those a node keeps of its inputs),
     * else those of the nodes that feed it; and its calculated fields.
     */
    public static List<TableField> getFields(FlowNodeSerialize node, List<FlowNodeSerialize> nodes, List<FlowEdge> edges) {
        List<TableField> fields = new ArrayList<>();
        if (node == null) {
            return fields;
        }
        if (!node.getFields().isEmpty()) {
            fields.addAll(node.getFields());
        } else {
            for (FlowEdge edge : edges) {
                if (node.getId().equals(edge.getTarget())) {
                    nodes.stream().filter(n -> n.getId().equals(edge.getSource())).findFirst().ifPresent(source -> fields.addAll(getFields(source, nodes, edges)));
                }
            }
        }
        for (CalcField calc : node.getCalcFields()) {
            TableField field = new TableField();
            field.setId(calc.getId());
            field.setNumber(calc.getNumber());
            field.setName(calc.getName());
            field.setDataType(calc.getDataType());
            field.setChecked(true);
            field.setFromTable(node.getAliasNumber());
            fields.add(field);
        }
        return fields;
    }

    /** The field's name unique over the tables of a design: its table's alias number and its number. */
    public static String getFieldUniqueName(TableField field) {
        return field.getFromTable() + "_" + field.getNumber();
    }

    /** A field to add to a data model: its number, and the values given. */
    public static Map<String, Object> buildField(String number, Map<String, Object> overwrite) {
        Map<String, Object> field = new LinkedHashMap<>();
        field.put("field", number);
        field.putAll(overwrite);
        return field;
    }

    /**
     * A page (from 1, of the size) of the design's rows: the checked fields of its end node under their
     * output numbers. A design without an end node, or that reads no table, fails.
     */
    public static EPDMDataResponse<Tuple<List<IMColumn>, List<JSONObject>>> query(UiData data, Object variables, int size, int page) {
        try {
            FlowNodeSerialize end = endNode(data);
            if (end == null) {
                return EPDMDataResponse.fail(500, ResManager.loadKDString("末端输出节点未配置。", "IntegratedModeHelper_3", "epm-epdm-business"));
            }
            Map<Integer, Set<String>> columns = new HashMap<>();
            StringBuilder from = new StringBuilder();
            joinFrom(end, data, columns, from, new LinkedHashSet<>());
            List<IMColumn> heads = new ArrayList<>();
            List<String> selects = new ArrayList<>();
            for (TableField field : getFields(end, data.getFlowNodes(), data.getFlowEdges())) {
                if (!Boolean.TRUE.equals(field.getChecked())) {
                    continue;
                }
                String output = IntegratedModeConverter.getRenameMapOutputNumber(field, getFieldUniqueName(field), end.getFieldRenames());
                CalcField calc = end.getCalcFields().stream().filter(c -> c.getNumber().equals(field.getNumber())).findFirst().orElse(null);
                String expression = calc != null ? EpdmQueryFuncsEnum.toSql(calc.getScript(), allColumns(columns))
                        : "t" + field.getFromTable() + "." + column(field.getFromTable(), field.getNumber(), columns);
                selects.add(expression + " as \"" + output.toLowerCase(Locale.ROOT).replace("\"", "\"\"") + "\"");
                heads.add(new IMColumn(output, field.getName(), field.getDataType()));
            }
            if (selects.isEmpty()) {
                return EPDMDataResponse.fail(500, ResManager.loadKDString("未配置输出字段。", "IntegratedModeHelper_4", "epm-epdm-business"));
            }
            String sql = "select " + String.join(", ", selects) + " from " + from + " limit ? offset ?";
            List<JSONObject> rows = new ArrayList<>();
            for (Map<String, Object> row : DB.query(ROUTE, sql, new Object[]{size, Math.max(0, page - 1) * size}, DB::rows)) {
                JSONObject values = new JSONObject(true);
                row.forEach((key, value) -> values.put(key.toLowerCase(Locale.ROOT), value));
                rows.add(values);
            }
            return new EPDMDataResponse<>(new Tuple<>(heads, rows), rows.size());
        } catch (KDBizException e) {
            return EPDMDataResponse.fail(500, e.getMessage());
        }
    }

    /** The node of the design that feeds none (with edges: that is fed but feeds none; alone: the only one). */
    static FlowNodeSerialize endNode(UiData data) {
        if (data == null || data.getFlowNodes().isEmpty()) {
            return null;
        }
        if (data.getFlowNodes().size() == 1) {
            return data.getFlowNodes().get(0);
        }
        for (FlowNodeSerialize node : data.getFlowNodes()) {
            boolean fed = data.getFlowEdges().stream().anyMatch(e -> node.getId().equals(e.getTarget()));
            boolean feeds = data.getFlowEdges().stream().anyMatch(e -> node.getId().equals(e.getSource()));
            if (fed && !feeds) {
                return node;
            }
        }
        return null;
    }

    /** The FROM of the node: an input node its table, a joining node the join of the nodes that feed it. */
    private static void joinFrom(FlowNodeSerialize node, UiData data, Map<Integer, Set<String>> columns, StringBuilder from, Set<String> seen) {
        if (!seen.add(node.getId())) {
            throw new KDBizException(ResManager.loadKDString("模型的流程有环。", "IntegratedModeHelper_5", "epm-epdm-business"));
        }
        if (node.getDataModelId() != null && node.getDataModelId() > 0) {
            DynamicObject model = BusinessDataServiceHelper.loadSingle(node.getDataModelId(), MODEL);
            if (model == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("数据模型%s不存在。", "DataModelServiceHelper_1", "epm-epdm-business"), node.getDataModelId()));
            }
            String table = DataModelServiceHelper.get().getTableName(model);
            Set<String> known = DataModelServiceHelper.get().queryTableColumns(table);
            if (known.isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("数据模型“%s”的数据表不存在。", "DataModelServiceHelper_2", "epm-epdm-business"), model.getString("name")));
            }
            columns.put(node.getAliasNumber(), known);
            from.append(table).append(" t").append(node.getAliasNumber());
            return;
        }
        boolean first = true;
        for (FlowEdge edge : data.getFlowEdges()) {
            if (!node.getId().equals(edge.getTarget())) {
                continue;
            }
            FlowNodeSerialize source = data.getFlowNodes().stream().filter(n -> n.getId().equals(edge.getSource())).findFirst()
                    .orElseThrow(() -> new KDBizException(ResManager.loadKDString("模型的流程有未知节点。", "IntegratedModeHelper_6", "epm-epdm-business")));
            if (!first) {
                from.append("left".equalsIgnoreCase(node.getJoinType()) ? " left join " : " join ");
            }
            joinFrom(source, data, columns, from, seen);
            if (!first) {
                List<String> on = new ArrayList<>();
                for (Map.Entry<String, String> pair : node.getJoinOn().entrySet()) {
                    on.add(qualified(pair.getKey(), columns) + " = " + qualified(pair.getValue(), columns));
                }
                if (on.isEmpty()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("节点%s没有连接条件。", "IntegratedModeHelper_7", "epm-epdm-business"), node.getName()));
                }
                from.append(" on ").append(String.join(" and ", on));
            }
            first = false;
        }
        if (first) {
            throw new KDBizException(String.format(ResManager.loadKDString("节点%s没有输入。", "IntegratedModeHelper_8", "epm-epdm-business"), node.getName()));
        }
    }

    /** "1.fcode" as t1.fcode, a column of table 1. */
    private static String qualified(String text, Map<Integer, Set<String>> columns) {
        int dot = text.indexOf('.');
        int alias = dot < 0 ? 0 : D.i(text.substring(0, dot));
        return "t" + alias + "." + column(alias, text.substring(dot + 1), columns);
    }

    private static String column(int alias, String field, Map<Integer, Set<String>> columns) {
        String column = D.s(field).toLowerCase(Locale.ROOT);
        if (!columns.getOrDefault(alias, new LinkedHashSet<>()).contains(column)) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据表中没有字段：%s。", "EtlDataViewHelper_3", "epm-epdm-business"), field));
        }
        return column;
    }

    private static Set<String> allColumns(Map<Integer, Set<String>> columns) {
        Set<String> all = new LinkedHashSet<>();
        columns.values().forEach(all::addAll);
        return all;
    }

    // ---------------------------------------------------------------- storage schemes

    /** The storage scheme of the model; a new one (on a schedule, the full table, daily at 0:00, disabled) when it has none. */
    public static EPDM_UNDM_TASK getStorageScheme(String dataModelId) {
        DynamicObject row = QueryServiceHelper.queryOne(TASK, "id", new QFilter("linkmodelid", "=", D.l(dataModelId)).toArray());
        if (row != null) {
            return getStorageSchemeById(row.getLong("id"));
        }
        EPDM_UNDM_TASK task = new EPDM_UNDM_TASK();
        task.setLinkmodelid(D.l(dataModelId));
        task.setAct("1");
        task.setType("1");
        task.setMinute("0");
        task.setHour("0");
        task.setDay("*");
        task.setMonth("*");
        task.setWeek("?");
        task.setDepstatus("0");
        task.setRunstatus("0");
        return task;
    }

    /** The storage scheme of the id, or null. */
    public static EPDM_UNDM_TASK getStorageSchemeById(Long id) {
        DynamicObject row = id == null ? null : BusinessDataServiceHelper.loadSingle(id, TASK);
        if (row == null) {
            return null;
        }
        EPDM_UNDM_TASK task = new EPDM_UNDM_TASK();
        task.setId(row.getLong("id"));
        task.setNumber(row.getString("number"));
        task.setName(row.getString("name"));
        task.setType(row.getString("type"));
        task.setAct(row.getString("act"));
        task.setMinute(row.getString("minute"));
        task.setHour(row.getString("hour"));
        task.setDay(row.getString("day"));
        task.setMonth(row.getString("month"));
        task.setWeek(row.getString("week"));
        task.setLinkmodelid(row.getLong("linkmodelid"));
        task.setRunstatus(row.getString("runstatus"));
        task.setDepstatus(row.getString("depstatus"));
        task.setSchedule(row.getString("schedule"));
        task.setVarcfg(row.getString("varcfg"));
        task.setContent(row.getString("content"));
        return task;
    }

    /** Saves the storage scheme as the one of its model (replacing the model's earlier one); its id. */
    public static Long saveOrUpdateByLinkedModeId(EPDM_UNDM_TASK task) {
        DynamicObject row = QueryServiceHelper.queryOne(TASK, "id", new QFilter("linkmodelid", "=", task.getLinkmodelid()).toArray());
        DynamicObject stored = row != null ? BusinessDataServiceHelper.loadSingle(row.getLong("id"), TASK) : BusinessDataServiceHelper.newDynamicObject(TASK);
        stored.set("number", task.getNumber());
        stored.set("name", task.getName());
        stored.set("type", task.getType());
        stored.set("act", task.getAct());
        stored.set("minute", task.getMinute());
        stored.set("hour", task.getHour());
        stored.set("day", task.getDay());
        stored.set("month", task.getMonth());
        stored.set("week", task.getWeek());
        stored.set("linkmodelid", task.getLinkmodelid());
        stored.set("runstatus", task.getRunstatus());
        stored.set("depstatus", task.getDepstatus());
        stored.set("schedule", task.getSchedule());
        stored.set("varcfg", task.getVarcfg());
        stored.set("content", task.getContent());
        stored.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{stored});
        task.setId(stored.getLong("id"));
        return task.getId();
    }

    /**
     * Runs the storage scheme of the id now: the scheme is saved running with its variables, a run is
     * recorded, and the data engine's task that stores the model's data is started.
     */
    public static void execute(EPDM_UNDM_TASK task, Long id) {
        task.setRunstatus("1");
        saveOrUpdateByLinkedModeId(task);
        DynamicObject monitor = BusinessDataServiceHelper.newDynamicObject(MONITOR);
        monitor.set("task", id);
        monitor.set("number", task.getNumber());
        monitor.set("runstatus", "1");
        monitor.set("content", task.getVarcfg());
        monitor.set("createtime", new Date());
        monitor.set("modifytime", new Date());
        monitor.set("percent", java.math.BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[]{monitor});
        JobInfo job = new JobInfo();
        job.setName(task.getName());
        job.setAppId("epdm");
        job.setTaskClassname(UnModelPersistenceTask.class.getName());
        Map<String, Object> params = new HashMap<>();
        params.put("dataModelId", task.getLinkmodelid());
        params.put("taskId", id);
        params.put("monitorId", monitor.getLong("id"));
        params.put("varcfg", task.getVarcfg());
        job.setParams(params);
        JobClient.dispatch(job);
    }
}
