package kd.epm.epdm.business.di.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.bo.DIDimMappingBO;
import kd.epm.epdm.business.di.enums.MapScopeEnum;
import kd.epm.epdm.business.di.membermap.model.ModelInfo;

/**
 * Helpers of data integration: the dimensions of a target (its account, year and period dimensions,
 * which are named so: "Account", or of a table "faccount"), the text of a mapping row's source members,
 * the level tables of an integration scheme (epdm_discheme_level {scheme, taryear, yearname, tarperiod,
 * periodname, table}: the table of the converted rows of each year and period, "-" or empty for none),
 * its metrics (its measure and text fields, and its base entries marked ismetric,
 * epdm_dibaseentlist {scheme, number, name, ismetric}), and the tables of a run read by SQL.
 */
public class DIIntegrationUtil {

    private static final String LEVEL = "epdm_discheme_level";

    /** The dimension a field stands for: its number, less the leading "f" of a table's field. */
    private static String dimOf(String dimNumber) {
        String dim = dimNumber == null ? "" : dimNumber.toLowerCase(Locale.ENGLISH);
        return dim.length() > 1 && dim.startsWith("f") ? dim.substring(1) : dim;
    }

    /** Whether the target's dimension is its account dimension. */
    public static boolean isAccount(ModelInfo tarModel, String dimNumber) {
        return "account".equals(dimOf(dimNumber));
    }

    /** Whether the first source members of a target member may not be excluding and not at once: all but the account dimension. */
    public static boolean checkSrcType(ModelInfo tarModel, String targetDim) {
        return !isAccount(tarModel, targetDim);
    }

    /** Whether the target's dimension is neither its year nor its period. */
    public static boolean checkNoYearPeriod(ModelInfo tarModel, String targetDim) {
        String dim = dimOf(targetDim);
        return !"year".equals(dim) && !"period".equals(dim);
    }

    /**
     * The cell text of the source entries of one dimension: the member of an equal one, else the scope's
     * word and the members in brackets, e.g. "in(A1,A2)".
     */
    public static String getSrcNumber(List<DynamicObject> srcs) {
        if (srcs == null || srcs.isEmpty()) {
            return "";
        }
        MapScopeEnum scope = MapScopeEnum.getByIndex(srcs.get(0).getString("scope"));
        String members = srcs.stream().map(src -> src.getString("srcmembnumber") == null ? "" : src.getString("srcmembnumber")).collect(Collectors.joining(","));
        return scope.getKeyword().isEmpty() ? members : scope.getKeyword() + "(" + members + ")";
    }

    /**
     * A source cell's text read back (as getSrcNumber writes it): its scope and members, e.g. "in(A1,A2)"
     * is INCLUDE of A1 and A2 (the word in any case); no members for an empty text.
     */
    public static Pair<MapScopeEnum, List<String>> parseSrcNumber(String text) {
        List<String> members = new ArrayList<>();
        String value = text == null ? "" : text.trim();
        int open = value.indexOf('(');
        if (open > 0 && value.endsWith(")")) {
            String word = value.substring(0, open).trim().toLowerCase(Locale.ENGLISH);
            for (MapScopeEnum scope : MapScopeEnum.values()) {
                if (!scope.getKeyword().isEmpty() && scope.getKeyword().equals(word)) {
                    for (String member : value.substring(open + 1, value.length() - 1).split(",")) {
                        members.add(member.trim());
                    }
                    return Pair.onePair(scope, members);
                }
            }
        }
        if (!value.isEmpty()) {
            members.add(value);
        }
        return Pair.onePair(MapScopeEnum.EQUALS, members);
    }

    /**
     * The names of the dimensions of the rows (their ids in the field), joined by the separator: of the
     * system's dimensions (epbs_dimension) for a target, else of the scheme's base entries; an id of
     * neither stays as it is.
     */
    public static String getDimName(DynamicObjectCollection rows, String field, String separator, String app, String modelId, String busmodelId, String byFrom) {
        List<String> names = new ArrayList<>();
        for (DynamicObject row : rows) {
            long id = row.getLong(field);
            String entity = DIDimMappingBO.TAGBYFROM_CQ.equals(byFrom) ? "epbs_dimension" : "epdm_dibaseentlist";
            DynamicObject dim = QueryServiceHelper.queryOne(entity, "name", new QFilter("id", "=", id).toArray());
            names.add(dim == null ? String.valueOf(id) : dim.getString("name"));
        }
        return String.join(separator, names);
    }

    /** The years and the periods (number, name) of the scheme's level tables. */
    public static Pair<List<Pair<String, String>>, List<Pair<String, String>>> getLevelTableFYAndPeriod(long schemeId) {
        Map<String, String> years = new LinkedHashMap<>();
        Map<String, String> periods = new LinkedHashMap<>();
        for (DynamicObject level : QueryServiceHelper.query(LEVEL, "taryear,yearname,tarperiod,periodname", new QFilter("scheme", "=", schemeId).toArray(), "id")) {
            if (StringUtils.isNotEmpty(level.getString("taryear")) && !"-".equals(level.getString("taryear"))) {
                years.putIfAbsent(level.getString("taryear"), nameOr(level.getString("yearname"), level.getString("taryear")));
            }
            if (StringUtils.isNotEmpty(level.getString("tarperiod"))) {
                periods.putIfAbsent(level.getString("tarperiod"), nameOr(level.getString("periodname"), level.getString("tarperiod")));
            }
        }
        List<Pair<String, String>> yearList = new ArrayList<>();
        years.forEach((number, name) -> yearList.add(Pair.onePair(number, name)));
        List<Pair<String, String>> periodList = new ArrayList<>();
        periods.forEach((number, name) -> periodList.add(Pair.onePair(number, name)));
        return Pair.onePair(yearList, periodList);
    }

    private static String nameOr(String name, String number) {
        return StringUtils.isEmpty(name) ? number : name;
    }

    /**
     * The level table of the scheme's year and period ("-" and null: its only level): whether there is
     * one, and its level ("year-period") and table.
     */
    public static Pair<Boolean, Pair<String, String>> getLevelTable(Long schemeId, String yearNumber, String periodNumber) {
        for (DynamicObject level : QueryServiceHelper.query(LEVEL, "taryear,tarperiod,table", new QFilter("scheme", "=", schemeId).toArray(), "id")) {
            String year = StringUtils.isEmpty(level.getString("taryear")) ? "-" : level.getString("taryear");
            String period = StringUtils.isEmpty(level.getString("tarperiod")) ? null : level.getString("tarperiod");
            if (year.equals(yearNumber) && (period == null ? periodNumber == null : period.equals(periodNumber))) {
                return Pair.onePair(true, Pair.onePair(year + "-" + period, level.getString("table")));
            }
        }
        return Pair.onePair(false, Pair.onePair(null, null));
    }

    /** The metrics of the scheme: its measure and text fields and the base entries marked as metrics. */
    public static Set<String> getMetricsByScheme(Long schemeId) {
        Set<String> metrics = new LinkedHashSet<>();
        DynamicObject scheme = QueryServiceHelper.queryOne("epdm_discheme", "singlemetric,textfield", new QFilter("id", "=", schemeId).toArray());
        if (scheme != null) {
            for (String field : new String[]{scheme.getString("singlemetric"), scheme.getString("textfield")}) {
                if (StringUtils.isNotEmpty(field)) {
                    metrics.add(field);
                }
            }
        }
        for (DynamicObject entry : QueryServiceHelper.query("epdm_dibaseentlist", "number", new QFilter("scheme", "=", schemeId).and("ismetric", "=", true).toArray())) {
            metrics.add(entry.getString("number"));
        }
        return metrics;
    }

    /**
     * The dimensions (number, name) of the app's model (epbs_dimension {model, bizmodel, number, name}),
     * only those of the business model when asked and one is given.
     */
    public static List<Map<String, Object>> getAllDimenNumberByModel(Long modelId, Long busmodelId, String app, boolean byBizModel) {
        QFilter filter = new QFilter("model", "=", modelId);
        if (byBizModel && busmodelId != null && busmodelId != 0L) {
            filter.and("bizmodel", "=", busmodelId);
        }
        List<Map<String, Object>> dims = new ArrayList<>();
        for (DynamicObject dim : QueryServiceHelper.query("epbs_dimension", "number,name", filter.toArray(), "id")) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("number", dim.getString("number"));
            map.put("name", dim.getString("name"));
            dims.add(map);
        }
        return dims;
    }

    /** The primary key columns of a table, in order, in lower case. */
    public static List<String> getPrimaryKeys(DBRoute route, String table) {
        List<String> keys = new ArrayList<>();
        try (DataSet rows = DB.queryDataSet("getPrimaryKeys", route,
                "SELECT K.COLUMN_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS C JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE K"
                        + " ON K.CONSTRAINT_NAME = C.CONSTRAINT_NAME AND K.TABLE_NAME = C.TABLE_NAME"
                        + " WHERE C.CONSTRAINT_TYPE = 'PRIMARY KEY' AND UPPER(C.TABLE_NAME) = UPPER(?) ORDER BY K.ORDINAL_POSITION", new Object[]{table})) {
            rows.forEachRemaining(row -> keys.add(row.getString("column_name").toLowerCase(Locale.ENGLISH)));
        }
        return keys;
    }

    /** The columns of a table: name (lower case), data type and length. */
    public static List<FieldInfo> getFieldInfo(DBRoute route, String table) {
        List<FieldInfo> fields = new ArrayList<>();
        try (DataSet rows = DB.queryDataSet("getFieldInfo", route,
                "SELECT COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_NAME) = UPPER(?) ORDER BY ORDINAL_POSITION",
                new Object[]{table})) {
            rows.forEachRemaining(row -> fields.add(new FieldInfo(row.getString("column_name").toLowerCase(Locale.ENGLISH), row.getString("data_type"),
                    row.get("character_maximum_length") == null ? 0 : row.getLong("character_maximum_length").intValue())));
        }
        return fields;
    }

    /**
     * The rows a request asks of its table, by SQL: its fields (all when none), its filters (each a column
     * compared with a value, given as a parameter; "in" with the values) and its own condition.
     */
    public static DataSet getDataSetByRequest(BizTableRequest request, String algoKey) {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select ");
        List<String> selects = new ArrayList<>();
        for (BizDataModelRequest.SelectField field : request.getSelects()) {
            selects.add(name(field.getField()) + " as " + name(field.getAlias()));
        }
        sql.append(selects.isEmpty() ? "*" : String.join(", ", selects)).append(" from ").append(name(request.getTable())).append(" where 1 = 1");
        for (QFilter filter : request.getFilters()) {
            sql.append(" and ").append(condition(filter, params));
        }
        if (request.getWhere() != null) {
            sql.append(" ").append(request.getWhere());
        }
        return DB.queryDataSet(algoKey, new DBRoute(request.getDbRoute()), sql.toString(), params.toArray());
    }

    private static String condition(QFilter filter, List<Object> params) {
        String property = filter.getProperty().matches("\\d+") ? filter.getProperty() : name(filter.getProperty());
        String cp = filter.getCP();
        if ("in".equals(cp) || "not in".equals(cp)) {
            Collection<?> values = filter.getValue() instanceof Collection ? (Collection<?>) filter.getValue() : java.util.Collections.singletonList(filter.getValue());
            if (values.isEmpty()) {
                return "in".equals(cp) ? "1 = 0" : "1 = 1";
            }
            params.addAll(values);
            return property + " " + cp + " (" + values.stream().map(v -> "?").collect(Collectors.joining(", ")) + ")";
        }
        if (!cp.matches("=|<>|!=|>|<|>=|<=|like|not like")) {
            throw new IllegalArgumentException("not a comparison: " + cp);
        }
        params.add(filter.getValue());
        return property + " " + cp + " ?";
    }

    /** A table or column name, which must be a plain name. */
    private static String name(String name) {
        if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("not a plain name: " + name);
        }
        return name;
    }
}
