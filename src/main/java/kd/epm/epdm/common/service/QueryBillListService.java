package kd.epm.epdm.common.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Loads a list's rows itself: the list's filters, the filters it was opened with and the user's data
 * permission filters, a page at a time; fields the user may not see come back empty.
 */
public class QueryBillListService {

    private final String entityName;

    private final ListDataProvider provider;

    private final List<QFilter> openListQFilters = new ArrayList<>();

    private final List<QFilter> permFilters = new ArrayList<>();

    private final Set<String> noPermFields = new LinkedHashSet<>();

    public QueryBillListService(String entityName, ListDataProvider provider) {
        this.entityName = entityName;
        this.provider = provider;
    }

    public QueryBillListService(String entityName, ListDataProvider provider, List<QFilter> openListQFilters, IFormView groupFormView) {
        this(entityName, provider);
        if (openListQFilters != null) {
            this.openListQFilters.addAll(openListQFilters);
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

    private QFilter[] filters() {
        List<QFilter> filters = new ArrayList<>(openListQFilters);
        if (provider != null && provider.getQueryBuilder() != null) {
            filters.addAll(Arrays.asList(provider.getQueryBuilder().getFilters()));
        }
        filters.addAll(permFilters);
        return filters.toArray(new QFilter[0]);
    }

    public int getRealCount() {
        return MemoryStore.select(entityName, filters(), null).size();
    }

    /** Adds the rows of the page to the collection and returns it. */
    public DynamicObjectCollection getData(DynamicObjectCollection data, int start, int limit) {
        String orderBy = provider == null || provider.getQueryBuilder() == null ? null : provider.getQueryBuilder().getOrderBy();
        List<Map<String, Object>> rows = MemoryStore.select(entityName, filters(), orderBy);
        DynamicObjectType type = data.getDynamicObjectType() != null ? data.getDynamicObjectType() : MetadataServiceHelper.getDataEntityType(entityName);
        for (Map<String, Object> row : rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size()))) {
            DynamicObject object = new DynamicObject(type);
            BusinessDataServiceHelper.loadSingle(row.get("id"), entityName).values().forEach(object::set);
            noPermFields.forEach(field -> object.set(field, null));
            data.add(object);
        }
        return data;
    }
}
