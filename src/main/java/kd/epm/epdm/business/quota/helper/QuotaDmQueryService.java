/*
 * Builds and runs one parameterized SQL select over the data model's table, after checking every
 * name it will put into the text. The model's field numbers, lower-cased, form the set against
 * which field() and expression() check group fields, filter fields and expression names, so only
 * known fields and the checked function reach the SQL, while filter values travel as parameters.
 * The group columns come first in the select and again in the group by; the aggregate follows,
 * then the filters joined by each previous filter's union, then the row cap.
 */
package kd.epm.epdm.business.quota.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.quota.model.DmQuotaDetail;
import kd.epm.epdm.business.quota.model.DmQuotaEntryDetail;
import kd.epm.epdm.common.enums.DataQueryGroupActionDescEnum;

/**
 * The trial calculation of a data model quota, on the model's table in the host database: its function over its
 * expression (of the model's fields), grouped by its fields, filtered by its filters (values as parameters);
 * at most 1000 rows, the columns in lower case (the aggregate named after function and expression).
 */
public class QuotaDmQueryService {

    private static final QuotaDmQueryService INSTANCE = new QuotaDmQueryService();

    private static final List<String> COMPARES = Arrays.asList("=", "<>", ">", "<", ">=", "<=", "like");

    public static QuotaDmQueryService get() {
        return INSTANCE;
    }

    public List<Map<String, Object>> queryData(DmQuotaDetail detail) {
        if (detail.getDmTreeNode() == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择数据模型。", "EtlFieldSelectFormPluginHelper_1", "epm-epml-business"));
        }
        // D.l turns the tree node's id into the model id used for the model, its fields and its
        // table.
        Long modelId = D.l(detail.getDmTreeNode().getId());
        DynamicObject model = DataModelServiceHelper.get().queryDataModel(modelId);
        // Lower-casing here and in field() makes the check case-insensitive: "Amount" and "AMOUNT"
        // both match a field numbered "amount".
        Set<String> fields = DataModelServiceHelper.get().getDataModelFieldInfo(modelId).stream()
                .map(field -> field.getNumber().toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        String gmethod = detail.getGmethod();
        if (!DataQueryGroupActionDescEnum.exists(gmethod)) {
            throw new KDBizException(String.format(ResManager.loadKDString("暂时不支持函数%s。", "QueryDesignerFuncHelper_3", "epm-epml-business"), gmethod));
        }
        List<String> groups = new ArrayList<>();
        // A null detail list means no group columns, so the query returns a single aggregate row.
        for (DmQuotaEntryDetail entry : detail.getDetailList() == null ? new ArrayList<DmQuotaEntryDetail>() : detail.getDetailList()) {
            groups.add(field(entry.getFieldName(), fields));
        }
        // The alias is built from the function and the expression and appended unquoted, so the
        // result column carries it.
        String aggregate = new EPDMDataRequest().validityContent(gmethod + "_" + detail.getExpression());
        StringBuilder sql = new StringBuilder("select ");
        groups.forEach(group -> sql.append(group).append(", "));
        sql.append(gmethod).append('(').append(expression(detail.getExpression(), fields)).append(") as ").append(aggregate)
                .append(" from ").append(DataModelServiceHelper.get().getTableName(model));
        List<Object> params = new ArrayList<>();
        List<Map<String, Object>> filters = detail.getFilterList();
        for (int i = 0; filters != null && i < filters.size(); i++) {
            Map<String, Object> filter = filters.get(i);
            String compare = D.s(filter.get("compare")).toLowerCase(Locale.ROOT);
            if (!COMPARES.contains(compare)) {
                throw new KDBizException(String.format(ResManager.loadKDString("不支持的比较方式：%s。", "QuotaHelper_3", "epm-epdm-business"), compare));
            }
            // The connector before filter i comes from the "union" of filter i-1; e.g. [{a, =, 5,
            // union or}, {b, >, 1}] yields " where a = ? or b > ?" with parameters [5, 1].
            sql.append(i == 0 ? " where " : "or".equalsIgnoreCase(D.s(filters.get(i - 1).get("union"))) ? " or " : " and ")
                    .append(field(D.s(filter.get("field")), fields)).append(' ').append(compare).append(" ?");
            Object value = filter.get("value");
            // Numbers of any type are passed as a BigDecimal built from their text, so Integer 5
            // becomes 5 and Double 1.5 becomes 1.5; other values pass as they are.
            params.add(value instanceof Number ? new BigDecimal(value.toString()) : value);
        }
        if (!groups.isEmpty()) {
            // Groups by exactly the non-aggregated select columns, in the same order.
            sql.append(" group by ").append(String.join(", ", groups));
        }
        sql.append(" limit 1000");
        // Runs on the "epdm" route, with the parameters in filter order.
        return DB.query(new DBRoute("epdm"), sql.toString(), params.toArray(), DB::rows);
    }

    /** The field of the model (its last part, when written with its entity); an error for any other name. */
    private static String field(String name, Set<String> fields) {
        // Only the part after the last dot counts: "t.Amount" is checked and used as "amount".
        String field = name == null ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (!fields.contains(field)) {
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”不是数据模型的字段。", "QuotaDmQueryService_1", "epm-epdm-business"), name));
        }
        return field;
    }

    /** The expression, when it is made of the model's fields, numbers, operators and brackets only. */
    private static String expression(String expression, Set<String> fields) {
        String text = D.s(expression);
        // Allows only ASCII letters, digits, "_", spaces, dots, + - * / and brackets; quotes,
        // commas and semicolons fail here.
        if (!text.matches("[\\w\\s.+\\-*/()]+")) {
            throw new KDBizException(String.format(ResManager.loadKDString("表达式“%s”无效。", "QuotaDmQueryService_2", "epm-epdm-business"), text));
        }
        // Each name starting with a letter or "_" must be a field, so in "amount*2+tax" both
        // "amount" and "tax" are checked and "2" is skipped; a prefix before a dot is checked as a
        // name of its own.
        Matcher names = Pattern.compile("[A-Za-z_]\\w*").matcher(text);
        while (names.find()) {
            field(names.group(), fields);
        }
        return text;
    }
}
