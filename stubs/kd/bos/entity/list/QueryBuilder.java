// Stand-in for the host platform's list query (kd.bos): the entity, the row type, the fields selected (the
// list's columns), filters and order.
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryBuilder {

    private final String entityName;

    private final DynamicObjectType returnEntityType;

    private QFilter[] filters;

    private String orderBy;

    private String selectFields;

    public QueryBuilder(String entityName, DynamicObjectType returnEntityType, QFilter[] filters, String orderBy) {
        this.entityName = entityName;
        this.returnEntityType = returnEntityType;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObjectType getReturnEntityType() {
        return returnEntityType;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public String getOrderBys() {
        return orderBy;
    }

    public void setOrderBys(String orderBy) {
        this.orderBy = orderBy;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    /** The fields the list selects: the primary key, then the fields of the list's columns. */
    public String getSelectFields() {
        return selectFields;
    }
}
