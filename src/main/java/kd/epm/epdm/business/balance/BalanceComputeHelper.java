package kd.epm.epdm.business.balance;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.dataengine.computing.funcs.map.BalanceMapFunction;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.accountorg.AccountOrgHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.common.enums.DataModelPresetLabelEnum;

/**
 * Balance computation: compute plans (epml_balance_plan) and the logs of their runs
 * (epml_balance_computelog, one per batch). A compute runs as a schedule task ({@link BalanceComputeTask}).
 */
public class BalanceComputeHelper {

    /** The entity of balances; its properties name the columns of the balance table by alias. */
    public static final String BALANCE_ENTITY = "epdm_balance";

    /** The filter rows of a plan: which field, how compared, with what value ("A01,A02" for orgs). */
    public static final FiltersEntityKey filtersEntityKey = new FiltersEntityKey("filters", "filter_field", "filter_compare", "filter_value");

    private static final DBRoute ROUTE = new DBRoute("epm");

    private static final String[] VOUCHER_COLUMNS = {"fnumber", "faccount", "fcurrency", "fdebit", "fcredit", "fdebitlocal", "fcreditlocal", "fdescription"};

    /**
     * For rows a compute batch saved into another data model: each field of that model mapped to the
     * balance field it was saved from, from the plan's save-as mapping. Empty when the batch saved
     * nothing into that model.
     */
    public static Map<String, String> getModelAndBalanceFieldMap(String batchNo, Long datamodelId) {
        Map<String, String> fields = new LinkedHashMap<>();
        DynamicObject log = QueryServiceHelper.queryOne("epml_balance_computelog", "plan", new QFilter("batchno", "=", batchNo).toArray());
        DynamicObject plan = log == null ? null : BusinessDataServiceHelper.loadSingle(log.getLong("plan"), "epml_balance_plan");
        if (plan == null || !plan.getBoolean("saveas") || plan.getDynamicObject("tarmodel") == null
                || !datamodelId.equals(plan.getDynamicObject("tarmodel").getPkValue())) {
            return fields;
        }
        for (DynamicObject mapping : plan.getDynamicObjectCollection("mapping_entries")) {
            DynamicObject tar = mapping.getDynamicObject("tar_column");
            DynamicObject src = mapping.getDynamicObject("src_column");
            if (tar != null && src != null) {
                fields.put(tar.getString("field"), src.getString("field"));
            }
        }
        return fields;
    }

    /** The balance model's fields labelled as dimensions. */
    public static List<String> getDimFields() {
        return DataModelPresetHelper.queryPresets(DataModelPresetEnum.T_EPM_BALANCE.getId()).stream()
                .filter(preset -> DataModelPresetLabelEnum.DIM.getValue().equals(preset.getString("label")))
                .map(preset -> preset.getString("field")).collect(Collectors.toList());
    }

    /** Each aliased property of the balance entity by its column. */
    static Map<String, String> balanceProperties() {
        Map<String, String> properties = new LinkedHashMap<>();
        for (IDataEntityProperty property : MetadataServiceHelper.getDataEntityType(BALANCE_ENTITY).getProperties()) {
            if (property.getAlias() != null) {
                properties.put(property.getAlias(), property.getName());
            }
        }
        return properties;
    }

    /**
     * The vouchers a compute summed, narrowed by further conditions: each as the fields of the trace
     * form's voucher entry ("vch_" and the column without its "f"), amounts to two places.
     */
    public static List<Map<String, Object>> getVoucherRows(BalanceComputeOrgBean orgBean, String dimWhereSql) {
        String select = Arrays.stream(VOUCHER_COLUMNS).map(column -> column + " as vch_" + column.substring(1)).collect(Collectors.joining(", "));
        List<Map<String, Object>> rows = DB.query(ROUTE, "select " + select + " from " + DataModelPresetEnum.T_EPM_VOUCHER.getNumber() + " where "
                + orgBean.getVoucherWhere() + dimWhereSql + " order by fnumber", orgBean.getVoucherParams().toArray(), DB::rows);
        rows.forEach(row -> row.replaceAll((column, value) -> value instanceof BigDecimal ? ((BigDecimal) value).setScale(2, RoundingMode.HALF_UP) : value));
        return rows;
    }

    /** The balances a compute built on, narrowed by further conditions: their period and the given columns. */
    public static List<Map<String, Object>> getBalanceRows(BalanceComputeOrgBean orgBean, String dimWhereSql, List<String> selects) {
        return DB.query(ROUTE, "select fperiod, " + String.join(", ", selects) + " from " + orgBean.getBalanceTableName() + " where "
                + orgBean.getBalanceWhere() + dimWhereSql + " order by fperiod", orgBean.getBalanceParams().toArray(), DB::rows);
    }

    /** An empty collection of plan filter rows. */
    public static DynamicObjectCollection buildFilterCollection(FiltersEntityKey key) {
        return new DynamicObjectCollection(MetadataServiceHelper.getDataEntityType("epml_balance_plan." + key.getEntity()), null);
    }

    /**
     * The enabled orgs a plan's filter rows select, number by id: every org unless a row on the org
     * field (fentity) compares the org numbers with its value. The other rows are added to dimFiltersNoOrg.
     */
    public static Map<Long, String> getFiltersOrgs(DynamicObjectCollection filters, DynamicObjectCollection dimFiltersNoOrg, FiltersEntityKey key) {
        QFilter orgFilter = AccountOrgHelper.get().getEnableFilter("enable");
        for (DynamicObject row : filters) {
            DynamicObject field = row.getDynamicObject(key.getField());
            if (field != null && "fentity".equals(field.getString("field"))) {
                String compare = row.getString(key.getCompare());
                compare = compare == null || compare.isEmpty() || "=".equals(compare) ? "in" : "<>".equals(compare) || "!=".equals(compare) ? "not in" : compare;
                orgFilter.and("number", compare, compare.endsWith("in") ? splitValues(row.getString(key.getValue())) : row.getString(key.getValue()));
            } else {
                dimFiltersNoOrg.add(row);
            }
        }
        Map<Long, String> orgs = new LinkedHashMap<>();
        for (DynamicObject org : QueryServiceHelper.query("epml_accountorg", "id,number", orgFilter.toArray(), "number")) {
            orgs.put(org.getLong("id"), org.getString("number"));
        }
        return orgs;
    }

    /** The values of a filter row, "A01, A02" giving A01 and A02. */
    static Set<String> splitValues(String value) {
        return value == null ? new LinkedHashSet<>() : Arrays.stream(value.split(",")).map(String::trim)
                .filter(v -> !v.isEmpty()).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** Computes several plans, each over its own periods and orgs. */
    public static void createTask(AbstractFormPlugin plugin, String callBackId, List<?> planIds) {
        createTask(plugin, callBackId, planIds, new LinkedHashMap<>());
    }

    /**
     * Computes the plans as one schedule task, whose progress page calls the plug-in back when it
     * closes. A plan given settings ({periodstart, periodend, accountorg: number by id}) computes those
     * periods and orgs, any other its own.
     */
    public static void createTask(AbstractFormPlugin plugin, String callBackId, List<?> planIds, Map<Long, Map<String, Object>> periodSettings) {
        List<Map<String, Object>> plans = new ArrayList<>();
        for (Object planId : planIds) {
            DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, "epml_balance_plan");
            if (plan == null) {
                continue;
            }
            Map<String, Object> setting = periodSettings.get(D.l(planId));
            Map<String, Object> task = new LinkedHashMap<>();
            task.put("planId", D.l(planId));
            task.put("periodstart", idOf(setting != null ? setting.get("periodstart") : plan.get("periodstart")));
            task.put("periodend", idOf(setting != null ? setting.get("periodend") : plan.get("periodend")));
            Map<?, ?> orgs = setting != null && setting.get("accountorg") instanceof Map ? (Map<?, ?>) setting.get("accountorg")
                    : getFiltersOrgs(plan.getDynamicObjectCollection(filtersEntityKey.getEntity()), buildFilterCollection(filtersEntityKey), filtersEntityKey);
            task.put("orgs", orgs.keySet().stream().map(D::l).collect(Collectors.toList()));
            plans.add(task);
        }
        JobInfo job = new JobInfo();
        job.setName(ResManager.loadKDString("余额计算", "BalanceComputeHelper_1", "epm-epdm-business"));
        job.setAppId(plugin.getView().getFormShowParameter().getAppId());
        job.setTaskClassname(BalanceComputeTask.class.getName());
        job.getParams().put("plans", plans);
        JobForm.dispatch(job, plugin.getView(), new CloseCallBack(plugin, callBackId));
    }

    private static Long idOf(Object value) {
        return value instanceof DynamicObject ? D.l(((DynamicObject) value).getPkValue()) : value == null ? null : D.l(value);
    }

    /**
     * The progress page of a compute closed: one plan's result is shown; the results of several are put
     * into multiResult (errors as one validation result), and shown at once when all succeeded.
     */
    public static void balanceComputeTaskCloseCallBack(IFormView view, Object returnData, AtomicReference<OperationResult> multiResult) {
        Object taskInfo = returnData instanceof Map ? ((Map<?, ?>) returnData).get("taskinfo") : null;
        TaskInfo task = taskInfo == null ? null : SerializationUtils.fromJsonString((String) taskInfo, TaskInfo.class);
        if (task == null || task.getData() == null) {
            return;
        }
        JSONObject data = JSON.parseObject(task.getData());
        if (data.containsKey("error")) {
            view.showErrorNotification(data.getString("error"));
            return;
        }
        JSONArray results = data.getJSONArray("results");
        if (results.size() == 1) {
            JSONObject result = results.getJSONObject(0);
            if (result.getBooleanValue("success")) {
                view.showSuccessNotification(result.getString("message"));
            } else {
                view.showErrorNotification(result.getString("message"));
            }
            return;
        }
        ValidateResult validateResult = new ValidateResult();
        validateResult.setValidatorKey(ResManager.loadKDString("余额计算", "BalanceComputeHelper_1", "epm-epdm-business"));
        List<Object> successIds = new ArrayList<>();
        for (int i = 0; i < results.size(); i++) {
            JSONObject result = results.getJSONObject(i);
            if (result.getBooleanValue("success")) {
                successIds.add(result.getLong("planId"));
            } else {
                validateResult.getAllErrorInfo().add(new OperateErrorInfo(result.getLong("planId"), result.getString("number"), result.getString("message")));
            }
        }
        validateResult.getSuccessPkIds().addAll(successIds);
        OperationResult operationResult = new OperationResult(validateResult.getAllErrorInfo().isEmpty(), successIds);
        operationResult.getValidateResult().getValidateErrors().add(validateResult);
        multiResult.set(operationResult);
        if (validateResult.getAllErrorInfo().isEmpty()) {
            view.showSuccessNotification(String.format(ResManager.loadKDString("%d个方案计算完成。", "BalanceComputeHelper_2", "epm-epdm-business"), successIds.size()));
        }
    }

    /**
     * Computes one plan, opened in its editor, over its periods and the orgs its filters select, as a
     * schedule task whose progress page calls the plug-in back when it closes. The filters other than on
     * orgs are the plan's own, which the compute reads.
     */
    public static void createTask(AbstractFormPlugin plugin, String callBackId, DynamicObject plan, Map<Long, String> orgIdNumbers,
                                  DynamicObjectCollection dimFiltersNoOrg, FiltersEntityKey key) {
        Map<String, Object> setting = new LinkedHashMap<>();
        setting.put("periodstart", plan.get("periodstart"));
        setting.put("periodend", plan.get("periodend"));
        setting.put("accountorg", orgIdNumbers);
        Map<Long, Map<String, Object>> settings = new LinkedHashMap<>();
        settings.put(D.l(plan.getPkValue()), setting);
        createTask(plugin, callBackId, Collections.singletonList(plan.getPkValue()), settings);
    }

    /** Why the orgs cannot be computed: none selected, or some computing now; empty when they can. */
    public static Optional<String> checkOrg(Map<Long, String> orgIdNumbers) {
        if (orgIdNumbers.isEmpty()) {
            return Optional.of(ResManager.loadKDString("没有符合过滤设置的组织。", "BalanceComputeHelper_3", "epm-epdm-business"));
        }
        return BalanceComputeLogHelper.existComputingOrg(new ArrayList<>(orgIdNumbers.keySet()));
    }

    /** Sets whether a plan is enabled ("1" or "0"). */
    public static void updatePlanEnable(Long planId, String enable) {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, "epml_balance_plan", "enable");
        if (plan != null) {
            plan.set("enable", enable);
            SaveServiceHelper.save(new DynamicObject[]{plan});
        }
    }

    /** The balance fields a plan may save into another model: the dimensions, the metrics and their base-currency twins. */
    public static List<String> getSaveAsSrcFields() {
        List<String> fields = new ArrayList<>(getDimFields());
        for (String metric : BalanceMapFunction.fields_balance_metric) {
            fields.add(metric);
            fields.add(BalanceMapFunction.getBKey(metric, true));
        }
        return fields;
    }

    /** The preset fields of a data model {id, datamodel, field, datatype}. */
    public static DynamicObjectCollection getAllTarModelFields(Object dataModelId) {
        return QueryServiceHelper.query(DataModelPresetHelper.PRESET_ENTITY, "id,datamodel,field,datatype", new QFilter("datamodel", "=", dataModelId).toArray());
    }

    /** The preset field of a data model that is its primary key, or null. */
    public static DynamicObject getDataModelPKField(Long dataModelId) {
        return getDataModelPKField(getAllTarModelFields(dataModelId));
    }

    /** Of a data model's preset fields, the one that is the model's primary key (its field so marked), or null. */
    public static DynamicObject getDataModelPKField(DynamicObjectCollection modelFields) {
        if (modelFields.isEmpty()) {
            return null;
        }
        Set<String> keys = new LinkedHashSet<>();
        DataModelServiceHelper.get().getDataModelFields(modelFields.get(0).getLong("datamodel")).forEach(field -> {
            if (((JSONObject) field).getBooleanValue("is_primary_key")) {
                keys.add(((JSONObject) field).getString("field"));
            }
        });
        return modelFields.stream().filter(field -> keys.contains(field.getString("field"))).findFirst().orElse(null);
    }

    /** The columns of a data model's table, by column. */
    public static Map<String, FieldInfo> getDbFieldInfos(long dataModelId) {
        Map<String, FieldInfo> infos = new LinkedHashMap<>();
        DynamicObject model = QueryServiceHelper.queryOne("epdm_dm", "number", new QFilter("id", "=", dataModelId).toArray());
        if (model == null) {
            return infos;
        }
        List<Map<String, Object>> columns = DB.query(ROUTE, "select column_name, character_maximum_length from information_schema.columns where table_name = ?",
                new Object[]{model.getString("number").toUpperCase(Locale.ROOT)}, DB::rows);
        for (Map<String, Object> column : columns) {
            infos.put(((String) column.get("column_name")).toLowerCase(Locale.ROOT), new FieldInfo((int) D.l(column.get("character_maximum_length"))));
        }
        return infos;
    }

    /** The page that makes (or edits) the schedule of a plan's compute: a scheduler schedule of the compute task. */
    public static BillShowParameter openSchedulePage(Long planId, Object scheduleId, String name) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("sch_schedule");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setPkId(scheduleId);
        parameter.setStatus(scheduleId == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        parameter.setCustomParam("planId", planId);
        parameter.setCustomParam("name", name);
        parameter.setCustomParam("taskclassname", BalanceComputeTask.class.getName());
        return parameter;
    }

    /** The field keys of a plan's filter entry. */
    public static class FiltersEntityKey {

        private final String entity;

        private final String field;

        private final String compare;

        private final String value;

        public FiltersEntityKey(String entity, String field, String compare, String value) {
            this.entity = entity;
            this.field = field;
            this.compare = compare;
            this.value = value;
        }

        public String getEntity() {
            return entity;
        }

        public String getField() {
            return field;
        }

        public String getCompare() {
            return compare;
        }

        public String getValue() {
            return value;
        }
    }
}
