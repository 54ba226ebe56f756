// Stand-in for the host platform's list data provider (kd.bos): the rows of the list query, a page at
// a time, from the in-memory store.
package kd.bos.mvc.list;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListDataProvider {

    private QueryBuilder queryBuilder;

    private final QueryResult queryResult = new QueryResult();

    private List<ListField> listFields;

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    /** The fields of the list's columns. */
    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    private List<Map<String, Object>> rows() {
        return MemoryStore.select(queryBuilder.getEntityName(), queryBuilder.getFilters(), queryBuilder.getOrderBy());
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection data = new DynamicObjectCollection(queryBuilder.getReturnEntityType(), null);
        List<Map<String, Object>> rows = rows();
        for (Map<String, Object> row : rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size()))) {
            DynamicObject object = new DynamicObject(queryBuilder.getReturnEntityType());
            BusinessDataServiceHelper.loadSingle(row.get("id"), queryBuilder.getEntityName()).values().forEach(object::set);
            data.add(object);
        }
        queryResult.setCollection(data);
        return data;
    }

    /** The rows last loaded. */
    public QueryResult getQueryResult() {
        return queryResult;
    }

    public int getRealCount() {
        return rows().size();
    }
}
