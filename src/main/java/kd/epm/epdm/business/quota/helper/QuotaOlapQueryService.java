/*
 * Filters and aggregates the model's cells in memory rather than in a query. queryData merges the
 * quota's dimensions and filter dimensions into per-dimension include and exclude sets of member
 * numbers. Each picked member is expanded through members() and children(), which read the member
 * tree. Each cell from OlapDataHelper that passes both sets adds the value() of the expression to
 * the group keyed by its values on the quota's dimensions. aggregate() then reduces each group to
 * one row, and the rows are cut to the requested page.
 */
package kd.epm.epdm.business.quota.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.olap.OlapDataHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.quota.model.OlapDetail;
import kd.epm.epdm.business.quota.model.OlapDetailDim;
import kd.epm.epdm.business.quota.model.OlapDetailDimMember;
import kd.epm.epdm.common.enums.DataQueryGroupActionDescEnum;

/**
 * The trial calculation of an OLAP quota over the cells of the app's model: the cells whose members the quota's
 * dimensions and filter dimensions include (members taken in with their scope, over the members of the model,
 * epbs_member {model, dimension, number, parent}) and do not exclude, grouped by the quota's dimensions, its
 * function over its expression (measures added or subtracted); a page of the groups, the columns in lower case.
 */
public class QuotaOlapQueryService {

    private static final QuotaOlapQueryService INSTANCE = new QuotaOlapQueryService();

    public static QuotaOlapQueryService get() {
        return INSTANCE;
    }

    public List<Map<String, Object>> queryData(OlapDetail detail) {
        String gmethod = D.s(detail.getGmethod());
        if (!DataQueryGroupActionDescEnum.exists(gmethod)) {
            throw new KDBizException(String.format(ResManager.loadKDString("暂时不支持函数%s。", "QueryDesignerFuncHelper_3", "epm-epml-business"), gmethod));
        }
        // Filter dimensions only restrict cells; unlike the quota's dimensions, they never become
        // group keys or columns.
        List<OlapDetailDim> conditions = new ArrayList<>();
        if (detail.getDims() != null) {
            conditions.addAll(detail.getDims());
        }
        if (detail.getFilterDims() != null) {
            conditions.addAll(detail.getFilterDims());
        }
        Map<String, Set<String>> includes = new LinkedHashMap<>();
        Map<String, Set<String>> excludes = new LinkedHashMap<>();
        for (OlapDetailDim dim : conditions) {
            if (dim.getIncludeMembers() != null && !dim.getIncludeMembers().isEmpty()) {
                // A dimension listed more than once gets the union of its member sets, so listing
                // it in both dimensions and filter dimensions widens rather than narrows what it
                // admits.
                includes.computeIfAbsent(dim.getDimNumber(), k -> new HashSet<>()).addAll(members(detail, dim.getDimNumber(), dim.getIncludeMembers()));
            }
            if (dim.getExcludeMembers() != null && !dim.getExcludeMembers().isEmpty()) {
                excludes.computeIfAbsent(dim.getDimNumber(), k -> new HashSet<>()).addAll(members(detail, dim.getDimNumber(), dim.getExcludeMembers()));
            }
        }
        // Lower-cased so the aggregate column follows the same case rule as the dimension columns.
        String aggregate = new EPDMDataRequest().validityContent(gmethod + "_" + detail.getExpression()).toLowerCase(Locale.ROOT);
        Map<List<Object>, List<BigDecimal>> groups = new LinkedHashMap<>();
        for (Map<String, Object> cell : OlapDataHelper.queryCells(detail.getApp(), detail.getModelNumber(), detail.getBizModelNumber())) {
            // A cell must hold an included member on every dimension that has includes, and an
            // excluded member on none; when no dimension has includes, every cell passes the first
            // test.
            if (includes.entrySet().stream().allMatch(e -> e.getValue().contains(D.s(cell.get(e.getKey()))))
                    && excludes.entrySet().stream().noneMatch(e -> e.getValue().contains(D.s(cell.get(e.getKey()))))) {
                List<Object> key = new ArrayList<>();
                if (detail.getDims() != null) {
                    // The key holds the cell's values in the order of the quota's dimensions;
                    // without dimensions it is empty, so all passing cells form one group.
                    detail.getDims().forEach(dim -> key.add(cell.get(dim.getDimNumber())));
                }
                // Keys are lists compared element by element, so cells with equal values share a
                // group, and the LinkedHashMap keeps groups in the order their first cell arrived.
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(value(detail.getExpression(), cell));
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<List<Object>, List<BigDecimal>> group : groups.entrySet()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < group.getKey().size(); i++) {
                // Column i is named after dimension i, matching the order in which the key was
                // built.
                row.put(detail.getDims().get(i).getDimNumber().toLowerCase(Locale.ROOT), group.getKey().get(i));
            }
            row.put(aggregate, aggregate(gmethod, group.getValue()));
            rows.add(row);
        }
        // Pages count from 1, and a page of 0 or less reads as the first. E.g. pageSize 20 and
        // page 3 give from 40: with 45 rows the result is rows 40 to 44, and with 30 rows it is
        // empty.
        int from = Math.max(detail.getPage() - 1, 0) * detail.getPageSize();
        // A page size of 0 or less returns every row; otherwise the slice is copied out of the
        // list.
        return detail.getPageSize() <= 0 ? rows : new ArrayList<>(rows.subList(Math.min(from, rows.size()), Math.min(from + detail.getPageSize(), rows.size())));
    }

    /** The numbers of the members with their scope (0 itself, 1 with its children, 2 with all below, 3 its children, 4 all below). */
    private Set<String> members(OlapDetail detail, String dimNumber, List<OlapDetailDimMember> picked) {
        Set<String> numbers = new HashSet<>();
        for (OlapDetailDimMember member : picked) {
            // Scopes 0, 1 and 2 keep the picked member itself; scopes 3 and 4 keep only what lies
            // below it.
            if (member.getScope() <= 2) {
                numbers.add(member.getNumber());
            }
            if (member.getScope() != 0) {
                // Scopes 2 and 4 walk the whole subtree, while 1 and 3 stop at direct children;
                // e.g. P with children A and B under scope 3 gives {A, B}.
                children(detail.getModelId(), dimNumber, member.getNumber(), member.getScope() == 2 || member.getScope() == 4, numbers);
            }
        }
        return numbers;
    }

    private void children(Long modelId, String dimNumber, String parentNumber, boolean all, Set<String> numbers) {
        QFilter ofDim = new QFilter("model", "=", modelId).and("dimension", "=", dimNumber);
        // Members are found by number within the model and dimension; a number with no member adds
        // nothing.
        DynamicObject parent = QueryServiceHelper.queryOne("epbs_member", "id", new QFilter[]{ofDim, new QFilter("number", "=", parentNumber)});
        if (parent == null) {
            return;
        }
        for (DynamicObject child : QueryServiceHelper.query("epbs_member", "number", new QFilter[]{ofDim, new QFilter("parent", "=", parent.getLong("id"))})) {
            numbers.add(child.getString("number"));
            if (all) {
                // The recursion looks each child up again by number, one query per member, so a
                // deep tree costs many queries.
                children(modelId, dimNumber, child.getString("number"), true, numbers);
            }
        }
    }

    /** The value of the expression (measures joined by + and -) in the cell; a measure the cell lacks is 0. */
    private static BigDecimal value(String expression, Map<String, Object> cell) {
        BigDecimal value = BigDecimal.ZERO;
        // Each "-" becomes "+-" before splitting on "+", so "a-b+c" gives the terms a, -b and c,
        // and the value is a - b + c; a leading "-a" leaves an empty first term, which is skipped.
        for (String term : D.s(expression).replace("-", "+-").split("\\+")) {
            String measure = term.trim();
            boolean negative = measure.startsWith("-");
            measure = negative ? measure.substring(1).trim() : measure;
            if (measure.isEmpty()) {
                continue;
            }
            Object cellValue = cell.get(measure);
            // A cell value that is not a number makes the BigDecimal constructor throw
            // NumberFormatException.
            BigDecimal number = cellValue == null || D.s(cellValue).isEmpty() ? BigDecimal.ZERO : new BigDecimal(D.s(cellValue));
            value = negative ? value.subtract(number) : value.add(number);
        }
        return value;
    }

    private static Object aggregate(String gmethod, List<BigDecimal> values) {
        switch (gmethod) {
            case "COUNT":
                // COUNT counts the cells of the group, not distinct values.
                return (long) values.size();
            case "MAX":
                return values.stream().reduce(BigDecimal::max).orElse(null);
            case "MIN":
                return values.stream().reduce(BigDecimal::min).orElse(null);
            case "AVG":
                // A group is only created when a value is added, so its size is never 0; the mean
                // keeps 6 decimals, rounded half up, so 1, 2 and 2 give 1.666667.
                return values.stream().reduce(BigDecimal.ZERO, BigDecimal::add).divide(BigDecimal.valueOf(values.size()), 6, BigDecimal.ROUND_HALF_UP);
            default:
                // Any other accepted function is the plain total of the group's values.
                return values.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        }
    }
}
