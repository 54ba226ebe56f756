package kd.epm.epdm.business.etl.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.vo.FilterEntityKey;
import kd.epm.epdm.common.enums.CompareTypeEnum;

/**
 * Reads rows of a data model's table over a database link for a preview. Its conditions travel as JSON
 * ([{field, compare, value, left_bracket, right_bracket, link}], made from filter rows; a row's link "or"
 * joins it to the next by or, else by and) and become SQL with the values as parameters; fields and order
 * must be fields of the model.
 */
public class EtlDataViewHelper {

    private static final int PREVIEW_ROWS = 100;

    /** Whether the data model is an entity (of the resource type dataentity). */
    public static boolean isEntity(DynamicObject dataModel) {
        return dataModel != null && DataModelServiceHelper.get().isEntityModel((Long) dataModel.getPkValue());
    }

    /** Whether a field of the type holds numbers. */
    public static boolean likeNumber(String dataType, String defaultValue) {
        return DataModelFieldDataTypeEnum.isNumberType(dataType);
    }

    /**
     * The conditions of filter rows as JSON [{field, compare, value, left_bracket, right_bracket, link}] (the
     * brackets and link of the keys the rows have); a row without a field or a known compare, or without a
     * value to compare with, is refused.
     */
    public static String getWhereFromFilterEntity(DynamicObjectCollection rows, FilterEntityKey key) {
        JSONArray conditions = new JSONArray();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            String field = row.getString(key.getField());
            CompareTypeEnum compare = CompareTypeEnum.get(row.getString(key.getCompare()));
            String value = D.s(row.get(key.getValue()));
            boolean nullTest = compare == CompareTypeEnum.IS_NULL || compare == CompareTypeEnum.IS_NOT_NULL;
            if (D.s(field).isEmpty() || compare == null || value.isEmpty() && !nullTest) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行过滤条件不完整。", "EtlDataViewHelper_1", "epm-epdm-business"), i + 1));
            }
            JSONObject condition = new JSONObject(true);
            condition.put("field", field);
            condition.put("compare", compare.getName());
            condition.put("value", nullTest ? null : value);
            for (String[] part : new String[][]{{"left_bracket", key.getLeftBracket()}, {"right_bracket", key.getRightBracket()}, {"link", key.getLink()}}) {
                condition.put(part[0], row.containsProperty(part[1]) ? D.s(row.get(part[1])) : "");
            }
            conditions.add(condition);
        }
        return conditions.toJSONString();
    }

    /**
     * The rows of the data model's table over the link: the fields given (all when none), those meeting
     * the conditions, in the order given ("field asc, field desc"); the first rows only.
     */
    public static List<Map<String, Object>> select(long dbLinkId, long dataModelId, Map<String, Integer> fieldMap, String where, String order) {
        DynamicObject link = BusinessDataServiceHelper.loadSingle(dbLinkId, "isc_database_link");
        DynamicObject model = BusinessDataServiceHelper.loadSingle(dataModelId, "epdm_dm");
        if (link == null || model == null) {
            throw new KDBizException(ResManager.loadKDString("连接或数据模型不存在。", "EtlDataViewHelper_2", "epm-epdm-business"));
        }
        String table = DataModelServiceHelper.get().getTableName(model);
        Set<String> known = DataModelServiceHelper.get().queryTableColumns(table);
        List<String> fields = fieldMap == null || fieldMap.isEmpty() ? new ArrayList<>(known)
                : fieldMap.entrySet().stream().sorted(Map.Entry.comparingByValue()).map(Map.Entry::getKey).collect(Collectors.toList());
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select ").append(String.join(", ", checked(fields, known))).append(" from ").append(table);
        JSONArray conditions = where == null || where.trim().isEmpty() ? new JSONArray() : JSON.parseArray(where);
        for (int i = 0; i < conditions.size(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            sql.append(i == 0 ? " where " : "or".equalsIgnoreCase(conditions.getJSONObject(i - 1).getString("link")) ? " or " : " and ")
                    .append(D.s(condition.getString("left_bracket")).replaceAll("[^(]", "")).append(condition(condition, known, params))
                    .append(D.s(condition.getString("right_bracket")).replaceAll("[^)]", ""));
        }
        if (order != null && !order.trim().isEmpty()) {
            List<String> orders = new ArrayList<>();
            for (String item : order.split(",")) {
                String[] parts = item.trim().split("\\s+");
                orders.add(checked(Collections.singletonList(parts[0]), known).get(0) + (parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " desc" : " asc"));
            }
            sql.append(" order by ").append(String.join(", ", orders));
        }
        sql.append(" limit ").append(PREVIEW_ROWS);
        return DB.query(new DBRoute(link.getString("number")), sql.toString(), params.toArray(), DB::rows);
    }

    public static String condition(JSONObject condition, Set<String> known, List<Object> params) {
        String field = checked(Collections.singletonList(condition.getString("field")), known).get(0);
        CompareTypeEnum compare = CompareTypeEnum.get(condition.getString("compare"));
        if (compare == CompareTypeEnum.IS_NULL || compare == CompareTypeEnum.IS_NOT_NULL) {
            return field + " " + compare.getName();
        }
        if (compare == CompareTypeEnum.IN || compare == CompareTypeEnum.NOT_IN) {
            List<String> values = new ArrayList<>();
            for (String value : condition.getString("value").split(",")) {
                params.add(value.trim());
                values.add("?");
            }
            return field + " " + compare.getName() + " (" + String.join(", ", values) + ")";
        }
        params.add(condition.getString("value"));
        return field + " " + compare.getName() + " ?";
    }

    /** The fields, each a column of the table. */
    public static List<String> checked(List<String> fields, Set<String> known) {
        Set<String> unknown = new LinkedHashSet<>();
        List<String> columns = new ArrayList<>();
        for (String field : fields) {
            String column = D.s(field).toLowerCase(Locale.ROOT);
            if (!known.contains(column)) {
                unknown.add(field);
            }
            columns.add(column);
        }
        if (!unknown.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据表中没有字段：%s。", "EtlDataViewHelper_3", "epm-epdm-business"), String.join(",", unknown)));
        }
        return columns;
    }
}
