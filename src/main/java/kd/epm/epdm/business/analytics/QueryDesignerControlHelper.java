package kd.epm.epdm.business.analytics;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.bean.OpCodeInfo;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.ModelUtils;
import kd.epm.epbs.common.enums.DataQueryGroupActionEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.etl.EtlFieldSelectFormPluginHelper;
import kd.epm.epdm.business.etl.helper.EtlDataViewHelper;
import kd.epm.epdm.common.enums.EpdmAnalysisStatusEnum;
import kd.epm.epdm.common.enums.EpdmQueryFuncsEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisEnum;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * Query plans (epdm_analysis): their fields (entry fields {field, label, datatype, func, iscount, isnumber}),
 * groups (entry groups {group_field, group_label, group_datatype} with gmethod and gparam), filters (JSON of
 * rows {filter_field, filter_label, filter_datatype, filter_compare, filter_value}) and orders (JSON of rows
 * {order_field, order_label, order_datatype, order_type: asc or desc}) over one data model. The plan a page
 * works on (a temporary one made from a data model, or a draft of the designer) is kept in the app's cache
 * by the page's id. A plan is queried with real SQL on its model's table, the filters' values as
 * parameters; each column is named by its field's label.
 */
public class QueryDesignerControlHelper {

    private static final DBRoute ROUTE = new DBRoute("epm");

    private static final String PAGE_KEY = "epdm_analysis_page_";

    private static final String ID_KEY = "epdm_analysis_id_";

    private static final String TEMP_NUMBER = "TEMP_";

    /** The rows with each value under the header of its column (the n-th column under the n-th header). */
    public static List<Map<String, Object>> transferFieldAlias(long dataModelId, List<String> headers, List<Map<String, Object>> rows) {
        List<Map<String, Object>> shown = new ArrayList<>();
        for (Map<String, Object> row : rows == null ? new ArrayList<Map<String, Object>>() : rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            List<Object> cells = new ArrayList<>(row.values());
            for (int i = 0; i < headers.size() && i < cells.size(); i++) {
                values.put(headers.get(i), cells.get(i));
            }
            shown.add(values);
        }
        return shown;
    }

    /**
     * The fields picked (a list of {fullnumber, label, type, customData: {$row}}) go into the entry the
     * callback names, from the row it was opened for on, rows added as needed; each entry field takes
     * the picked key the mapping gives it.
     */
    public static void fieldsFullCallBack(IDataModel model, IFormView view, ClosedCallBackEvent event, Map<String, String> mapping) {
        if (!(event.getReturnData() instanceof List)) {
            return;
        }
        String entry = event.getActionId();
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        List<Map<String, Object>> picked = (List<Map<String, Object>>) event.getReturnData();
        for (int i = 0; i < picked.size(); i++) {
            Map<String, Object> field = picked.get(i);
            Object customData = field.get("customData");
            int row = (customData instanceof Map ? D.i(((Map<?, ?>) customData).get("$row")) : 0) + i;
            while (rows.size() <= row) {
                model.createNewEntryRow(entry);
            }
            for (Map.Entry<String, String> column : mapping.entrySet()) {
                rows.get(row).set(column.getKey(), field.get(column.getValue()));
            }
        }
    }

    /** The expression the function editor returned ({field, script, returntype, $row}) goes into its row of the fields. */
    public static void funcFullCallBack(IDataModel model, IFormView view, ClosedCallBackEvent event) {
        if (!(event.getReturnData() instanceof Map)) {
            return;
        }
        Map<String, Object> func = (Map<String, Object>) event.getReturnData();
        DynamicObjectCollection rows = model.getEntryEntity("fields");
        int row = D.i(func.get("$row"));
        while (rows.size() <= row) {
            model.createNewEntryRow("fields");
        }
        DynamicObject target = rows.get(row);
        target.set("field", func.get("field"));
        if (D.s(target.get("label")).isEmpty()) {
            target.set("label", func.get("field"));
        }
        target.set("func", func.get("script"));
        target.set("datatype", func.get("returntype"));
    }

    /** The data model picked for the designer (a list of ids, or one) becomes its model. */
    public static void modelCallBack(IDataModel model, ClosedCallBackEvent event) {
        Object data = event.getReturnData();
        Object id = data instanceof List ? (((List<?>) data).isEmpty() ? null : ((List<?>) data).get(0)) : data;
        if (id != null) {
            model.setValue(EpdmAnalysisEnum.model.s(), D.l(id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id));
        }
    }

    // ---------------------------------------------------------------- plans a user may use

    /**
     * The plans a user may pick: formal plans that are open to all (security 3 or 4), that the user made,
     * or that name the user among their users.
     */
    public static List<QFilter> listFilter() {
        long user = UserUtils.getUserId();
        List<Object> ids = new ArrayList<>();
        String fields = String.join(",", "id", EpdmAnalysisEnum.security.s(), EpdmAnalysisEnum.creatorid.s(), EpdmAnalysisEnum.users.s());
        for (DynamicObject row : BusinessDataServiceHelper.load(EpdmAnalysisEnum.getFormId(), fields, new QFilter(EpdmAnalysisEnum.status.s(), "=", EpdmAnalysisStatusEnum.Formal.getCode()).toArray())) {
            String security = D.s(row.get(EpdmAnalysisEnum.security.s()));
            if ("3".equals(security) || "4".equals(security) || D.l(idOf(row.get(EpdmAnalysisEnum.creatorid.s()))) == user || hasUser(row.get(EpdmAnalysisEnum.users.s()), user)) {
                ids.add(row.get("id"));
            }
        }
        return new ArrayList<>(Collections.singletonList(new QFilter("id", "in", ids)));
    }

    private static boolean hasUser(Object users, long user) {
        if (!(users instanceof Iterable)) {
            return false;
        }
        for (Object item : (Iterable<?>) users) {
            if (D.l(idOf(item)) == user) {
                return true;
            }
        }
        return false;
    }

    private static Object idOf(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            return object.get("fbasedataid") instanceof DynamicObject ? ((DynamicObject) object.get("fbasedataid")).getPkValue() : object.getPkValue();
        }
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            return map.containsKey("fbasedataid") ? idOf(map.get("fbasedataid")) : map.get("id");
        }
        return value;
    }

    /** Deletes the plans. */
    public static void deleteAnalysis(List<Long> ids) {
        DeleteServiceHelper.delete(EpdmAnalysisEnum.getFormId(), new QFilter[]{new QFilter("id", "in", ids)});
        ids.forEach(QueryDesignerControlHelper::removeEpbsCache);
    }

    /** Whether the number is a temporary plan's (made from a data model, never saved under a number of its own). */
    public static boolean isCacheNumber(String number) {
        return number != null && number.startsWith(TEMP_NUMBER);
    }

    // ---------------------------------------------------------------- the plan of a page

    public static DynamicObject getAnalysisCache(String pageId) {
        return GlobalCacheServiceHelper.getTemporaryCache().get(PAGE_KEY + pageId);
    }

    public static void putAnalysisCache(DynamicObject analysis, String pageId) {
        GlobalCacheServiceHelper.getTemporaryCache().put(PAGE_KEY + pageId, analysis);
    }

    public static void rmAnalysisCache(String pageId) {
        GlobalCacheServiceHelper.getTemporaryCache().invalidateStartsWithKey(PAGE_KEY + pageId);
    }

    /** Drops what is cached of the plan of the id. */
    public static void removeEpbsCache(Long id) {
        if (id != null) {
            GlobalCacheServiceHelper.getTemporaryCache().invalidateStartsWithKey(ID_KEY + id + "_");
        }
    }

    /** The draft the designer of a page left (the page's plan). */
    public static DynamicObject getFromDraft(String pageId) {
        return getAnalysisCache(pageId);
    }

    /** The plan of the page: the one it keeps, else the user's default plan (numbered by the user's id), else none. */
    public static DynamicObject getDefault(IFormView view, String pageId) {
        DynamicObject analysis = getAnalysisCache(pageId);
        if (analysis == null) {
            analysis = BusinessDataServiceHelper.loadSingle(EpdmAnalysisEnum.getFormId(),
                    new QFilter(EpdmAnalysisEnum.number.s(), "=", D.s(UserUtils.getUserId())).toArray());
        }
        return analysis;
    }

    /** The plan of the id (the page's own when the id is none or its own), else none. */
    public static DynamicObject getAnalysisDy(Long id, String pageId) {
        DynamicObject cached = getAnalysisCache(pageId);
        if (cached != null && (id == null || id <= 0 || cached.getLong("id") == id)) {
            return cached;
        }
        if (id == null || id <= 0) {
            return null;
        }
        String key = ID_KEY + id + "_plan";
        DynamicObject analysis = GlobalCacheServiceHelper.getTemporaryCache().get(key);
        if (analysis == null) {
            analysis = BusinessDataServiceHelper.loadSingle(id, EpdmAnalysisEnum.getFormId());
            if (analysis != null) {
                GlobalCacheServiceHelper.getTemporaryCache().put(key, analysis);
            }
        }
        return analysis;
    }

    /** The data model of the plan (else of the plan of the id, else of the page's). */
    public static Long getDataModelId(DynamicObject analysis, Long analysisId, String pageId) {
        DynamicObject plan = analysis != null ? analysis : getAnalysisDy(analysisId, pageId);
        return plan == null ? 0L : plan.getLong(EpdmAnalysisEnum.model.s() + "_id");
    }

    /** The session of a page's exports and queries (its log rows carry it). */
    public static String getExportSession(String pageId) {
        return pageId + "_" + UserUtils.getUserId();
    }

    /**
     * A temporary plan of the data model: every field, no filter, read over the model's database link;
     * numbered for the user, not saved.
     */
    public static DynamicObject createTempAnalysis(Long dataModelId, String name) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(dataModelId, "epdm_dm");
        List<Map<String, Object>> fields = EtlFieldSelectFormPluginHelper.getFieldsByDataModel(dataModelId, null, null);
        if (model == null || fields.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据模型（%s）没有字段，不能查询。", "QueryDesignerControlHelper_1", "epm-epdm-business"), name));
        }
        DynamicObject analysis = BusinessDataServiceHelper.newDynamicObject(EpdmAnalysisEnum.getFormId());
        analysis.set("id", 0L);
        analysis.set(EpdmAnalysisEnum.number.s(), TEMP_NUMBER + UserUtils.getUserId());
        analysis.set(EpdmAnalysisEnum.name.s(), "");
        analysis.set(EpdmAnalysisEnum.status.s(), EpdmAnalysisStatusEnum.Temp.getCode());
        analysis.set(EpdmAnalysisEnum.model.s(), model);
        analysis.set(EpdmAnalysisEnum.link.s(), model.get("databaselink") != null ? model.get("databaselink") : EPDMConstant.getSelfLink(false));
        DynamicObjectCollection rows = analysis.getDynamicObjectCollection(EpdmAnalysisEnum.fields.s());
        for (Map<String, Object> field : fields) {
            DynamicObject row = rows.addNew();
            row.set("field", field.get("field"));
            row.set("label", field.get("label"));
            row.set("datatype", field.get("data_type"));
        }
        analysis.set(EpdmAnalysisEnum.filters.s(), "[]");
        analysis.set(EpdmAnalysisEnum.orders.s(), "[]");
        return analysis;
    }

    // ---------------------------------------------------------------- the designer

    /** The rows a plan keeps as JSON text (filters, orders), or the rows of its entry of the key, as maps. */
    public static List<Map<String, Object>> getEntityFromDraft(DynamicObject analysis, String key) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Object value = analysis == null ? null : analysis.get(key);
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                Map<String, Object> map = new LinkedHashMap<>(row.values());
                map.remove("id");
                rows.add(map);
            }
        } else if (!D.s(value).trim().isEmpty()) {
            for (Object item : JSON.parseArray(D.s(value))) {
                rows.add(new LinkedHashMap<>((JSONObject) item));
            }
        }
        return rows;
    }

    /** The sort rows of a page (its entry orders) become the plan's. */
    public static void setOrder(IDataModel model, DynamicObject analysis) {
        analysis.set(EpdmAnalysisEnum.orders.s(), rowsJson(model.getEntryEntity(EpdmAnalysisEnum.orders.s())));
    }

    private static String rowsJson(DynamicObjectCollection rows) {
        JSONArray array = new JSONArray();
        for (DynamicObject row : rows) {
            JSONObject item = new JSONObject(true);
            row.values().forEach((key, value) -> {
                if (!"id".equals(key) && !"seq".equals(key)) {
                    item.put(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            });
            array.add(item);
        }
        return array.toJSONString();
    }

    /** The function cell of a field row is open only while the row counts (iscount). */
    public static void setFuncEnable(IFormView view, IDataModel model) {
        DynamicObjectCollection rows = model.getEntryEntity(EpdmAnalysisEnum.fields.s());
        for (int i = 0; i < rows.size(); i++) {
            view.setEnable(D.x(rows.get(i).get("iscount")), i, "func");
        }
    }

    /** The entry gets a row for each field of the page's data model it lacks and that is valid, the mapping naming each column's key. */
    public static void autofill(String entry, IFormView view, IDataModel model, Map<String, String> mapping, List<String> invalidFields) {
        long modelId = IDataModelUtils.getDynamicObjectId(EpdmAnalysisEnum.model.s(), model);
        List<String> present = IDataModelUtils.getEntryColValueList(model, entry, "field");
        for (Map<String, Object> field : EtlFieldSelectFormPluginHelper.getFieldsByDataModel(modelId, present, null)) {
            if (invalidFields != null && invalidFields.contains(D.s(field.get("field")))) {
                continue;
            }
            DynamicObject row = model.getEntryRowEntity(entry, model.createNewEntryRow(entry));
            mapping.forEach((column, key) -> row.set(column, field.get(key)));
        }
    }

    /** Refuses a design without a data model, or with a field row whose code is not a plain name. */
    public static void validity(IDataModel model) {
        if (IDataModelUtils.getDynamicObjectId(EpdmAnalysisEnum.model.s(), model) == 0L) {
            throw new KDBizException(ResManager.loadKDString("请选择数据模型。", "QueryDesignerControlHelper_2", "epm-epdm-business"));
        }
        for (DynamicObject row : model.getEntryEntity(EpdmAnalysisEnum.fields.s())) {
            ModelUtils.validityField(row.getString("field"));
        }
    }

    /**
     * The design of the page as a plan: the stored plan of the id (a new one when none) takes the page's
     * model, link, fields, groups, filters and orders; saved when asked (not for a save-as, which the save
     * dialog does).
     */
    public static DynamicObject saveDraft(IDataModel model, long id, boolean save, boolean saveOther) {
        DynamicObject analysis = id > 0 ? BusinessDataServiceHelper.loadSingle(id, EpdmAnalysisEnum.getFormId()) : null;
        if (analysis == null) {
            analysis = BusinessDataServiceHelper.newDynamicObject(EpdmAnalysisEnum.getFormId());
            analysis.set("id", id > 0 ? id : 0L);
            analysis.set(EpdmAnalysisEnum.number.s(), TEMP_NUMBER + UserUtils.getUserId());
            analysis.set(EpdmAnalysisEnum.status.s(), EpdmAnalysisStatusEnum.Temp.getCode());
        }
        analysis.set(EpdmAnalysisEnum.model.s(), model.getValue(EpdmAnalysisEnum.model.s()));
        analysis.set(EpdmAnalysisEnum.link.s(), model.getValue(EpdmAnalysisEnum.link.s()));
        IDataModelUtils.setEntry(model, EpdmAnalysisEnum.fields.s(), analysis);
        IDataModelUtils.setEntry(model, EpdmAnalysisEnum.groups.s(), analysis);
        analysis.set("gmethod", model.getValue("gmethod"));
        analysis.set("gparam", model.getValue("gparam"));
        analysis.set(EpdmAnalysisEnum.filters.s(), rowsJson(model.getEntryEntity(EpdmAnalysisEnum.filters.s())));
        analysis.set(EpdmAnalysisEnum.orders.s(), rowsJson(model.getEntryEntity(EpdmAnalysisEnum.orders.s())));
        if (save && !saveOther && analysis.getLong("id") > 0) {
            SaveServiceHelper.save(new DynamicObject[]{analysis});
            removeEpbsCache(analysis.getLong("id"));
        }
        return analysis;
    }

    /** The fields of the data model that are metrics (preset fields labelled "metric"), by field, with their names. */
    public static Map<String, String> getNoFilterModelFieldMetric(Long dataModelId) {
        Map<String, String> metrics = new LinkedHashMap<>();
        for (DynamicObject preset : QueryServiceHelper.query("epdm_dm_preset", "field,content",
                new QFilter("datamodel", "=", D.l(dataModelId)).and("label", "=", "metric").toArray())) {
            metrics.put(preset.getString("field"), preset.getString("content"));
        }
        return metrics;
    }

    /** Of the fields, only the data model's metrics stay, when it has metrics. */
    public static void removeNoMetricFields(List<String> fields, long dataModelId) {
        Map<String, String> metrics = getNoFilterModelFieldMetric(dataModelId);
        if (!metrics.isEmpty()) {
            fields.removeIf(field -> !metrics.containsKey(field));
        }
    }

    /** Writes the operation log of the page's form. */
    public static void writeLog(IFormView view, IDataModel model, OpCodeInfo opInfo, MultiLangEnumBridge description) {
        OperationLogUtil.writeLog(view.getFormShowParameter().getAppId(), model.getDataEntityType().getName(), opInfo, description, 0L);
    }

    // ---------------------------------------------------------------- list filters of the result grid

    /** Refuses a filter of the result grid that compares a number field of the data model with what is not a number. */
    public static void validateQfilterValue(long dataModelId, List<QFilter> filters) {
        Map<String, String> types = new HashMap<>();
        EtlFieldSelectFormPluginHelper.getFieldsByDataModel(dataModelId, null, null).forEach(field -> types.put(D.s(field.get("field")), D.s(field.get("data_type"))));
        for (QFilter filter : filters) {
            Object value = filter.getValue();
            if (DataModelFieldDataTypeEnum.isNumberType(types.get(filter.getProperty())) && value != null && !(value instanceof Number)
                    && !D.s(value).trim().matches("-?\\d+(\\.\\d+)?")) {
                throw new KDBizException(String.format(ResManager.loadKDString("字段%1$s的过滤值%2$s不是数值。", "QueryDesignerControlHelper_3", "epm-epdm-business"), filter.getProperty(), value));
            }
        }
    }

    public static String getQFilterMD5(QFilter[] filters) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(getQFiltersToSeria(filters).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The filters as text (a JSON array of the host's serialized filters). */
    public static String getQFiltersToSeria(QFilter[] filters) {
        JSONArray array = new JSONArray();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            array.add(JSON.parse(filter.toSerializedString()));
        }
        return array.toJSONString();
    }

    /** The filters of the result grid its page left in the page cache ("qfilter_key"). */
    public static QFilter[] getListQFilters(IPageCache pageCache) {
        String text = pageCache.get("qfilter_key");
        List<QFilter> filters = new ArrayList<>();
        if (text != null && !text.isEmpty()) {
            for (Object item : JSON.parseArray(text)) {
                filters.add(filterOf((JSONObject) item));
            }
        }
        return filters.toArray(new QFilter[0]);
    }

    private static QFilter filterOf(JSONObject text) {
        QFilter filter = new QFilter(text.getString("property"), text.getString("cp"), text.get("value"));
        JSONArray nests = text.getJSONArray("nests");
        for (int i = 0; nests != null && i < nests.size(); i++) {
            JSONObject nest = nests.getJSONObject(i);
            QFilter nested = filterOf(nest.getJSONObject("filter"));
            if (nest.getBooleanValue("and")) {
                filter.and(nested);
            } else {
                filter.or(nested);
            }
        }
        return filter;
    }

    // ---------------------------------------------------------------- queries

    /**
     * A page of the plan's rows (from 1, of the size), each a map of its columns by header; the headers
     * (the fields' labels, as columns are named) are added to the list given. The rows are those of its
     * query (through the page asked for) that the result grid's filters take.
     */
    public static List<Map<String, Object>> queryData(DynamicObject analysis, long analysisId, String pageId, LinkedList<String> headers, int page, int size, int total,
                                                      boolean widthDef, QFilter[] filters, Map<String, Object> logCfg) {
        DynamicObject plan = analysis != null ? analysis : getAnalysisDy(analysisId, pageId);
        if (plan == null) {
            return new ArrayList<>();
        }
        PlanQuery query = new PlanQuery(plan);
        headers.addAll(query.headers);
        List<Map<String, Object>> rows = query.rows(page * size, filters);
        int from = Math.max(0, (page - 1) * size);
        return from >= rows.size() ? new ArrayList<>() : new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size)));
    }

    /** The number of the plan's rows the filters take. */
    public static int count(DynamicObject analysis, String where, QFilter[] filters) {
        if (analysis == null) {
            return 0;
        }
        return new PlanQuery(analysis).rows(Integer.MAX_VALUE, filters).size();
    }

    /** The query of a plan: SQL on its model's table and its headers. */
    static class PlanQuery {

        final List<String> headers = new ArrayList<>();

        final Map<String, String> labelOfField = new HashMap<>();

        final StringBuilder sql = new StringBuilder("select ");

        final List<Object> params = new ArrayList<>();

        PlanQuery(DynamicObject plan) {
            DynamicObject model = plan.getDynamicObject(EpdmAnalysisEnum.model.s());
            DynamicObject stored = model == null ? null : BusinessDataServiceHelper.loadSingle(model.getPkValue(), "epdm_dm");
            if (stored == null) {
                throw new KDBizException(ResManager.loadKDString("查询方案没有数据模型。", "QueryDesignerControlHelper_4", "epm-epdm-business"));
            }
            String table = DataModelServiceHelper.get().getTableName(stored);
            Set<String> known = DataModelServiceHelper.get().queryTableColumns(table);
            if (known.isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("数据模型“%s”的数据表不存在。", "DataModelServiceHelper_2", "epm-epdm-business"), stored.getString("name")));
            }
            List<String> groups = new ArrayList<>();
            DynamicObjectCollection groupRows = plan.getDynamicObjectCollection(EpdmAnalysisEnum.groups.s());
            for (DynamicObject row : groupRows == null ? new DynamicObjectCollection() : groupRows) {
                if (!D.s(row.get("group_field")).isEmpty()) {
                    groups.add(EtlDataViewHelper.checked(Collections.singletonList(row.getString("group_field")), known).get(0));
                }
            }
            String gmethod = D.s(plan.get("gmethod"));
            List<String> gparams = D.s(plan.get("gparam")).isEmpty() ? new ArrayList<>() : Arrays.asList(D.s(plan.get("gparam")).split(","));
            List<String> selects = new ArrayList<>();
            for (DynamicObject row : plan.getDynamicObjectCollection(EpdmAnalysisEnum.fields.s())) {
                String field = row.getString("field");
                String label = ModelUtils.validityASLabel(D.s(row.get("label")).isEmpty() ? field : row.getString("label")).toLowerCase(Locale.ROOT);
                String func = D.s(row.get("func"));
                String expression = func.isEmpty() ? EtlDataViewHelper.checked(Collections.singletonList(field), known).get(0) : EpdmQueryFuncsEnum.toSql(func, known);
                if (!groups.isEmpty() && !groups.contains(expression)) {
                    if (!gparams.contains(field) && func.isEmpty()) {
                        continue;
                    }
                    expression = (gmethod.isEmpty() ? DataQueryGroupActionEnum.SUM.name() : gmethod) + "(" + expression + ")";
                }
                selects.add(expression + " as \"" + label + "\"");
                headers.add(label);
                labelOfField.put(field.toLowerCase(Locale.ROOT), label);
            }
            if (!groups.isEmpty() && DataQueryGroupActionEnum.COUNT.name().equalsIgnoreCase(gmethod) && gparams.isEmpty()) {
                selects.add("count(*) as \"count\"");
                headers.add("count");
            }
            sql.append(String.join(", ", selects)).append(" from ").append(table);
            List<Map<String, Object>> filters = getEntityFromDraft(plan, EpdmAnalysisEnum.filters.s());
            for (int i = 0; i < filters.size(); i++) {
                Map<String, Object> filter = filters.get(i);
                JSONObject condition = new JSONObject();
                condition.put("field", filter.get("filter_field"));
                condition.put("compare", D.s(filter.get("filter_compare")).isEmpty() ? "=" : filter.get("filter_compare"));
                condition.put("value", D.s(filter.get("filter_value")));
                sql.append(i == 0 ? " where " : " and ").append(EtlDataViewHelper.condition(condition, known, params));
            }
            if (!groups.isEmpty()) {
                sql.append(" group by ").append(String.join(", ", groups));
            }
            List<String> orders = new ArrayList<>();
            for (Map<String, Object> order : getEntityFromDraft(plan, EpdmAnalysisEnum.orders.s())) {
                orders.add(EtlDataViewHelper.checked(Collections.singletonList(D.s(order.get("order_field"))), known).get(0)
                        + ("desc".equalsIgnoreCase(D.s(order.get("order_type"))) ? " desc" : " asc"));
            }
            if (!orders.isEmpty()) {
                sql.append(" order by ").append(String.join(", ", orders));
            }
        }

        /** The rows (at most the limit) of the query that the filters take; a filter names a field by its code. */
        List<Map<String, Object>> rows(int limit, QFilter[] filters) {
            List<Object> values = new ArrayList<>(params);
            values.add(filters == null || filters.length == 0 ? limit : Integer.MAX_VALUE);
            List<Map<String, Object>> rows = DB.query(ROUTE, sql + " limit ?", values.toArray(), DB::rows);
            List<Map<String, Object>> shown = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                Map<String, Object> lowered = new LinkedHashMap<>();
                row.forEach((key, value) -> lowered.put(key.toLowerCase(Locale.ROOT), value));
                boolean taken = true;
                for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                    taken = taken && filter.test(key -> lowered.get(labelOfField.getOrDefault(key.toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT))));
                }
                if (taken && shown.size() < limit) {
                    shown.add(lowered);
                }
            }
            return shown;
        }
    }
}
