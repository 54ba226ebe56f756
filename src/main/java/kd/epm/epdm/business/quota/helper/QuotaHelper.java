package kd.epm.epdm.business.quota.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.quota.enums.QuotaStatusEnum;
import kd.epm.epdm.business.quota.model.NumericFormat;
import kd.epm.epdm.business.quota.model.OlapDetail;
import kd.epm.epdm.business.quota.model.SqlAnalysisResult;
import kd.epm.epdm.common.enums.DataQueryGroupActionDescEnum;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

/**
 * Quotas (epdm_quota {number, name, quotatype, category, sourceapp, status, detail}: the detail is the JSON of
 * what the quota computes, as its kind's editor keeps it), the dimensions of other apps' models they are built
 * on (epbs_model {shownumber, srcappnum}, epbs_bizmodel {model, number, type, extmodel}, epbs_dimension {model,
 * bizmodel, number, name, membermodel, mddimtype}: one without a business model is common to the model), and
 * the SQL of SQL quotas: read with a SQL parser, its trial calculation run on the host database.
 */
public class QuotaHelper {

    private static final QuotaHelper INSTANCE = new QuotaHelper();

    private static final String ENTITY = "epdm_quota";

    /** A name a query may use for a column (letters of any script, digits and "_"). */
    private static final Pattern NAME = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_]*");

    private static final List<String> COMPARES = Arrays.asList("=", "<>", ">", "<", ">=", "<=", "like");

    private static final int TRY_CALC_ROWS = 1000;

    public static QuotaHelper get() {
        return INSTANCE;
    }

    /** Rows of nothing but their ids, from start to the total (a page of at most limit rows). */
    public DynamicObjectCollection getNullResultView(int start, int limit, int total) {
        DynamicObjectCollection rows = new DynamicObjectCollection(MetadataServiceHelper.getDataEntityType("epdm_quota_trycalcentity"), null);
        for (int i = start; i < Math.min(start + limit, total); i++) {
            rows.addNew().set("id", (long) i);
        }
        return rows;
    }

    /** The next free number QTnnnn. */
    public String createQuotaNumber() {
        int next = QueryServiceHelper.query(ENTITY, "id", null).size() + 1;
        while (QueryServiceHelper.exists(ENTITY, new QFilter("number", "=", String.format("QT%04d", next)).toArray())) {
            next++;
        }
        return String.format("QT%04d", next);
    }

    /** The stored quota, or an error when it is gone. */
    public DynamicObject getQuota(Long pkId) {
        DynamicObject quota = BusinessDataServiceHelper.loadSingle(pkId, ENTITY);
        if (quota == null) {
            throw new KDBizException(ResManager.loadKDString("指标不存在或已被删除。", "QuotaHelper_1", "epm-epdm-business"));
        }
        return quota;
    }

    /** The fields every kind of quota keeps alike, besides its detail. */
    public List<String> getBaseInfoFields() {
        return Arrays.asList("number", "name", "quotatype", "category", "sourceapp");
    }

    /** Saves the quota of the id (new ones wait to be published) with the base fields of the page and the detail. */
    public void saveQuota(Long pkId, DynamicObject dataEntity, String detail) {
        DynamicObject quota = BusinessDataServiceHelper.loadSingle(pkId, ENTITY);
        if (quota == null) {
            quota = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            quota.set("id", pkId);
            quota.set("status", QuotaStatusEnum.QUOTA_STATUS_1.getCode());
        }
        for (String field : getBaseInfoFields()) {
            Object value = dataEntity.get(field);
            quota.set(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        quota.set("detail", detail);
        SaveServiceHelper.save(new DynamicObject[]{quota});
    }

    /** What the aggregation function says of itself. */
    public String getDescByFuncsEnum(String gmethod) {
        return DataQueryGroupActionDescEnum.valueOf(gmethod).getDesc();
    }

    /** The stored detail of the quota read as the class, or null when there is none. */
    public Object getQuotaDetail(Long pkId, Class<?> type) {
        DynamicObject quota = pkId == null ? null : BusinessDataServiceHelper.loadSingle(pkId, ENTITY);
        String detail = quota == null ? null : quota.getString("detail");
        return detail == null || detail.isEmpty() ? null : JSONUtils.parse(detail, type);
    }

    /** Whether the quota is stored. */
    public boolean existsData(Long pkId) {
        return pkId != null && QueryServiceHelper.exists(ENTITY, pkId);
    }

    /** The stored detail of the quota as a map (empty when there is none). */
    public Map<String, Object> getDetail(Long pkId) {
        Map<String, Object> detail = (Map<String, Object>) getQuotaDetail(pkId, HashMap.class);
        return detail == null ? new HashMap<>(16) : detail;
    }

    /** Replaces the stored detail of the quota. */
    public void updateDetail(Long pkId, Map<String, Object> detail) {
        DynamicObject quota = getQuota(pkId);
        quota.set("detail", JSONUtils.toJson(detail));
        SaveServiceHelper.save(new DynamicObject[]{quota});
    }

    /** A number format from its map (as a detail keeps it); the default format for none. */
    public NumericFormat turnNumericFormat(Map<String, Object> numericFormat) {
        return numericFormat == null ? new NumericFormat() : JSONUtils.parse(JSONUtils.toJson(numericFormat), NumericFormat.class);
    }

    /* Dimensions of other apps' models */

    /** The form of another app that stands for a form of the base module (its "epbs" prefix replaced by the app's). */
    public String buildAppFormId(String appNum, String formId) {
        return appNum + formId.substring(formId.indexOf('_'));
    }

    /** The app's picker of a dimension's members, adapted to be shown inside a page. */
    public String getMemberF7FormId(String appNum) {
        return buildAppFormId(appNum, "epbs_memberf7_adapt");
    }

    /** The app's member picker, to be shown inside a page. */
    public FormShowParameter initMemberF7AdaptPage(String appNum, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(getMemberF7FormId(appNum));
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.setCustomParam("app", appNum);
        if (params != null) {
            params.forEach(parameter::setCustomParam);
        }
        return parameter;
    }

    /** The dimensions {id, number, name, membermodel, mddimtype} of the model (and business model, when given), by number. */
    public Map<String, Map<String, Object>> getDimsMap(String appNum, String modelNumber, String bizModelNumber) {
        Map<String, Map<String, Object>> dims = new LinkedHashMap<>();
        for (DynamicObject row : queryDims(appNum, modelNumber, bizModelNumber, false)) {
            Map<String, Object> dim = new HashMap<>(8);
            dim.put("id", row.getLong("id"));
            dim.put("number", row.getString("number"));
            dim.put("name", row.getString("name"));
            dim.put("membermodel", row.getString("membermodel"));
            dim.put("mddimtype", row.getString("mddimtype"));
            dims.put(row.getString("number"), dim);
        }
        return dims;
    }

    public Map<String, Map<String, Object>> getDimsMap(OlapDetail olapDetail) {
        return getDimsMap(olapDetail.getApp(), olapDetail.getModelNumber(), olapDetail.getBizModelNumber());
    }

    /** The dimensions of the model (and business model, when given) as fields. */
    public List<FieldInfo> getDimsFieldInfo(String appNum, String modelNumber, String bizModelNumber) {
        return toFieldInfo(queryDims(appNum, modelNumber, bizModelNumber, false));
    }

    /** The dimensions of the quota's business model (all of the model without one), with the common ones when asked. */
    public List<FieldInfo> getDimsFieldInfo(OlapDetail olapDetail, boolean isCommon) {
        return toFieldInfo(queryDims(olapDetail.getApp(), olapDetail.getModelNumber(), olapDetail.getBizModelNumber(), isCommon));
    }

    /** Whether the quota's business model is multidimensional (type 1) and extends no other model. */
    public boolean isMultiAndNotExtModel(OlapDetail olapDetail) {
        DynamicObject bizModel = olapDetail.getBizModelId() == null ? null
                : QueryServiceHelper.queryOne("epbs_bizmodel", "id,type,extmodel", new QFilter("id", "=", olapDetail.getBizModelId()).toArray());
        return bizModel != null && "1".equals(bizModel.getString("type")) && D.l(bizModel.get("extmodel")) == 0L;
    }

    private DynamicObjectCollection queryDims(String appNum, String modelNumber, String bizModelNumber, boolean withCommon) {
        DynamicObject model = modelNumber == null ? null
                : QueryServiceHelper.queryOne("epbs_model", "id", new QFilter("shownumber", "=", modelNumber).and("srcappnum", "=", appNum).toArray());
        if (model == null) {
            return new DynamicObjectCollection();
        }
        QFilter filter = new QFilter("model", "=", model.getLong("id"));
        if (bizModelNumber != null && !bizModelNumber.isEmpty()) {
            DynamicObject bizModel = QueryServiceHelper.queryOne("epbs_bizmodel", "id", new QFilter("model", "=", model.getLong("id")).and("number", "=", bizModelNumber).toArray());
            QFilter ofBizModel = new QFilter("bizmodel", "=", bizModel == null ? 0L : bizModel.getLong("id"));
            filter.and(withCommon ? ofBizModel.or(new QFilter("bizmodel", "is null", null)) : ofBizModel);
        }
        return QueryServiceHelper.query("epbs_dimension", "id,number,name,membermodel,mddimtype", filter.toArray(), "id");
    }

    private List<FieldInfo> toFieldInfo(DynamicObjectCollection dims) {
        List<FieldInfo> fields = new ArrayList<>(dims.size());
        for (DynamicObject dim : dims) {
            FieldInfo field = new FieldInfo(dim.getLong("id"), dim.getString("number"), dim.getString("name"), dim.getString("membermodel"));
            field.setMdDimType(dim.getString("mddimtype"));
            fields.add(field);
        }
        return fields;
    }

    /* SQL quotas */

    /** How often each database ("@name" after a table) the SQL names is named. */
    public static Map<String, Integer> countAtValues(String sql) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        Matcher matcher = Pattern.compile("@(\\w+)").matcher(sql);
        while (matcher.find()) {
            counts.merge(matcher.group(1), 1, Integer::sum);
        }
        return counts;
    }

    /**
     * The columns a select statement selects, each with its alias (a plain column is its own alias) and whether it
     * needs one; not valid when the text is no single plain select.
     */
    public SqlAnalysisResult analyzeSql(String sql, Long databaseLinkId) {
        Statement statement;
        try {
            statement = CCJSqlParserUtil.parse(sql);
        } catch (JSQLParserException e) {
            return new SqlAnalysisResult(false, null);
        }
        if (!(statement instanceof PlainSelect)) {
            return new SqlAnalysisResult(false, null);
        }
        List<kd.epm.epdm.business.quota.model.FieldInfo> fields = new ArrayList<>();
        for (SelectItem<?> item : ((PlainSelect) statement).getSelectItems()) {
            Alias alias = item.getAlias();
            boolean column = item.getExpression() instanceof Column;
            String name = alias != null ? alias.getName() : column ? ((Column) item.getExpression()).getColumnName() : null;
            fields.add(new kd.epm.epdm.business.quota.model.FieldInfo(item.getExpression().toString(), name,
                    !column && !(item.getExpression() instanceof AllColumns)));
        }
        return new SqlAnalysisResult(true, fields);
    }

    /**
     * The trial calculation of a stored SQL quota: at most 1000 rows of its statement, filtered by its filter rows
     * (values as parameters) whose field the statement still selects under their alias, its chosen columns (by
     * their SQL aliases) aggregated by its function and grouped by its group field when it has them; and the label
     * of each column (its description, else its alias). A statement naming its database ("t_x@link") runs on that
     * link without the name, any other on the quota's link; a database error comes back as a message.
     */
    public Pair<List<Map<String, Object>>, Map<String, String>> getCalculateRes(Long pkId) {
        Map<String, Object> detail = getDetail(pkId);
        String sql = (String) detail.get("expression");
        Map<String, String> labels = new LinkedHashMap<>();
        if (sql == null || sql.trim().isEmpty()) {
            return Pair.onePair(new ArrayList<>(), labels);
        }
        SqlAnalysisResult analysis = analyzeSql(sql, D.l(detail.get("databaselink")));
        if (!analysis.isValid()) {
            throw new KDBizException(ResManager.loadKDString("SQL解析失败，请检查。", "QuotaHelper_2", "epm-epdm-business"));
        }
        Map<String, String> aliases = new HashMap<>();
        analysis.getSelectFields().forEach(field -> aliases.put(field.getRawExpression(), field.getAlias()));
        String gmethod = D.s(detail.get("gmethod"));
        String groupAlias = aliases.get(D.s(detail.get("gfield")));
        List<String> columns = new ArrayList<>();
        List<Map<String, Object>> items = (List<Map<String, Object>>) detail.get("detailItems");
        for (Map<String, Object> item : items == null ? new ArrayList<Map<String, Object>>() : items) {
            String alias = name(aliases.get(D.s(item.get("field"))));
            boolean aggregated = !gmethod.isEmpty() && !alias.equals(groupAlias);
            columns.add((aggregated ? function(gmethod) + "(q." + alias + ")" : "q." + alias) + " as " + alias);
            labels.put(alias.toLowerCase(), D.s(item.get("describe")).isEmpty() ? alias : D.s(item.get("describe")));
        }
        StringBuilder query = new StringBuilder("select ").append(columns.isEmpty() ? "*" : String.join(", ", columns))
                .append(" from (").append(sql.replaceAll("@\\w+", "")).append(") q");
        List<Object> params = new ArrayList<>();
        List<Map<String, Object>> filters = new ArrayList<>();
        List<Map<String, Object>> stored = (List<Map<String, Object>>) detail.get("sqlfilter");
        for (Map<String, Object> filter : stored == null ? new ArrayList<Map<String, Object>>() : stored) {
            if (filter.get("alias") != null && filter.get("alias").equals(aliases.get(D.s(filter.get("field"))))) {
                filters.add(filter);
            }
        }
        for (int i = 0; i < filters.size(); i++) {
            Map<String, Object> filter = filters.get(i);
            String compare = D.s(filter.get("comparetype")).toLowerCase();
            if (!COMPARES.contains(compare)) {
                throw new KDBizException(String.format(ResManager.loadKDString("不支持的比较方式：%s。", "QuotaHelper_3", "epm-epdm-business"), compare));
            }
            query.append(i == 0 ? " where " : "or".equalsIgnoreCase(D.s(filters.get(i - 1).get("conditiontype"))) ? " or " : " and ")
                    .append("q.").append(name(D.s(filter.get("alias")))).append(' ').append(compare).append(" ?");
            params.add(paramValue(filter.get("comparevalue"), D.s(filter.get("filedtype"))));
        }
        if (!gmethod.isEmpty() && groupAlias != null && !columns.isEmpty()) {
            query.append(" group by q.").append(name(groupAlias));
        }
        query.append(" limit ").append(TRY_CALC_ROWS);
        Map<String, Integer> databases = countAtValues(sql);
        DynamicObject link = BusinessDataServiceHelper.loadSingle(D.l(detail.get("databaselink")), "isc_database_link");
        String route = !databases.isEmpty() ? databases.keySet().iterator().next() : link != null ? link.getString("number") : "epdm";
        try {
            return Pair.onePair(DB.query(new DBRoute(route), query.toString(), params.toArray(), DB::rows), labels);
        } catch (RuntimeException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static String function(String gmethod) {
        if (!DataQueryGroupActionDescEnum.exists(gmethod)) {
            throw new KDBizException(String.format(ResManager.loadKDString("暂时不支持函数%s。", "QueryDesignerFuncHelper_3", "epm-epml-business"), gmethod));
        }
        return gmethod;
    }

    /** The name as a query may use it; an error for anything else. */
    static String name(String name) {
        if (name == null || !NAME.matcher(name).matches()) {
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”不是有效的字段名。", "QuotaHelper_4", "epm-epdm-business"), name));
        }
        return name;
    }

    private static Object paramValue(Object value, String type) {
        if (("number".equals(type) || "decimal".equals(type) || "integer".equals(type)) && value != null && !D.s(value).isEmpty()) {
            return new BigDecimal(D.s(value));
        }
        return value;
    }
}
