package kd.epm.epdm.common.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.userSelect.UserFormConfigHelper;
import kd.epm.epbs.common.user.UserFormConfigBean;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;

/**
 * Loads a list's rows itself: the list's filters, the filters it was opened with and the user's data
 * permission filters, a page at a time; fields the user may not see come back empty. The rows of a data
 * model come from its table. Given a view, a list is grouped by the columns its grouping setting names
 * (the setting "ENTITY_group"): a row per group, amounts summed.
 */
public class QueryBillListService {

    private static final DBRoute ROUTE = new DBRoute("epm");

    private final String entityName;

    private final ListDataProvider provider;

    private Long dataModelId;

    private List<String> groupColumns;

    private final Map<Long, String[]> groupIdMap = new LinkedHashMap<>();

    private final List<QFilter> openListQFilters = new ArrayList<>();

    private final List<QFilter> permFilters = new ArrayList<>();

    private final Set<String> noPermFields = new LinkedHashSet<>();

    public QueryBillListService(String entityName, ListDataProvider provider) {
        this.entityName = entityName;
        this.provider = provider;
    }

    public QueryBillListService(String entityName, ListDataProvider provider, Long dataModelId) {
        this(entityName, provider);
        this.dataModelId = dataModelId;
    }

    public QueryBillListService(String entityName, ListDataProvider provider, List<QFilter> openListQFilters, IFormView groupFormView) {
        this(entityName, provider);
        if (openListQFilters != null) {
            this.openListQFilters.addAll(openListQFilters);
        }
        if (groupFormView != null) {
            List<String> columns = UserFormConfigHelper.getConfig(new UserFormConfigBean(0L, entityName + "_group", null), List.class);
            groupColumns = columns == null || columns.isEmpty() ? null : columns;
        }
    }

    public void addPermFilter(QFilter filter) {
        permFilters.add(filter);
    }

    public void addNoPermField(String field) {
        noPermFields.add(field);
    }

    /** The fields the user may not see. */
    public Set<String> getNoPermFields() {
        return noPermFields;
    }

    public boolean isGroupBy() {
        return groupColumns != null;
    }

    /** The columns grouped by, or null when the list is not grouped. */
    public List<String> getGroupColumns() {
        return groupColumns;
    }

    /** The values of the group columns of each group row loaded, by the row's id; null when not grouped. */
    public Map<Long, String[]> getGroupIdMap() {
        return isGroupBy() ? groupIdMap : null;
    }

    private QFilter[] filters() {
        List<QFilter> filters = new ArrayList<>(openListQFilters);
        if (provider != null && provider.getQueryBuilder() != null) {
            filters.addAll(Arrays.asList(provider.getQueryBuilder().getFilters()));
        }
        filters.addAll(permFilters);
        return filters.toArray(new QFilter[0]);
    }

    /** The rows of a data model's table that pass the filters, each a map from lower-case column to value. */
    static List<Map<String, Object>> tableRows(Long dataModelId, QFilter[] filters) {
        String table = DataModelServiceHelper.get().getTableName(BusinessDataServiceHelper.loadSingle(dataModelId, "epdm_dm")).replaceAll("\\W", "");
        List<Map<String, Object>> rows = DB.query(ROUTE, "select * from " + table, null, DB::rows);
        rows.removeIf(row -> Arrays.stream(filters).anyMatch(filter -> filter != null && !filter.test(row::get)));
        return rows;
    }

    private List<Map<String, Object>> rows() {
        if (dataModelId != null) {
            return tableRows(dataModelId, filters());
        }
        String orderBy = provider == null || provider.getQueryBuilder() == null ? null : provider.getQueryBuilder().getOrderBy();
        orderBy = orderBy == null ? defaultOrderBy() : orderBy;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object id : QueryServiceHelper.queryPrimaryKeys(entityName, filters(), orderBy, -1)) {
            rows.add(BusinessDataServiceHelper.loadSingle(id, entityName).values());
        }
        return isGroupBy() ? groups(rows) : rows;
    }

    /** A row per group of rows with the same values in the group columns; numbers summed, ids from 1. */
    private List<Map<String, Object>> groups(List<Map<String, Object>> rows) {
        Map<List<String>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            List<String> key = new ArrayList<>();
            groupColumns.forEach(column -> key.add(String.valueOf(row.get(column))));
            Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                Map<String, Object> values = new LinkedHashMap<>();
                values.put("id", (long) groups.size() + 1);
                groupColumns.forEach(column -> values.put(column, row.get(column)));
                groupIdMap.put((Long) values.get("id"), k.toArray(new String[0]));
                return values;
            });
            row.forEach((field, value) -> {
                if (value instanceof Number && !"id".equals(field) && !groupColumns.contains(field)) {
                    group.merge(field, new BigDecimal(value.toString()), (a, b) -> ((BigDecimal) a).add((BigDecimal) b));
                }
            });
        }
        return new ArrayList<>(groups.values());
    }

    /** The order of the rows when the list gives none. */
    protected String defaultOrderBy() {
        return null;
    }

    public int getRealCount() {
        return rows().size();
    }

    /** Adds the rows of the page to the collection and returns it. */
    public DynamicObjectCollection getData(DynamicObjectCollection data, int start, int limit) {
        List<Map<String, Object>> rows = rows();
        DynamicObjectType type = data.getDynamicObjectType() != null ? data.getDynamicObjectType() : MetadataServiceHelper.getDataEntityType(entityName);
        for (int i = Math.min(start, rows.size()); i < Math.min(start + limit, rows.size()); i++) {
            DynamicObject object = new DynamicObject(type);
            rows.get(i).forEach(object::set);
            if (dataModelId != null) {
                object.set("id", rows.get(i).containsKey("fid") ? rows.get(i).get("fid") : (long) i + 1);
            }
            noPermFields.forEach(field -> object.set(field, null));
            data.add(object);
        }
        return data;
    }
}
