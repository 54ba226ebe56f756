// Stand-in for the base module's request of a table's rows (kd.epm.epbs): the table, the database route
// it is read on, a condition of SQL added to its filters (null: none), the fields it selects and its
// filters (all must pass).
package kd.epm.epbs.business.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BizTableRequest {

    private final String table;

    private final String dbRoute;

    private final String where;

    private List<BizDataModelRequest.SelectField> selects = new ArrayList<>();

    private List<QFilter> filters = new ArrayList<>();

    public BizTableRequest(String table, String dbRoute, String where) {
        this.table = table;
        this.dbRoute = dbRoute;
        this.where = where;
    }

    public String getTable() {
        return table;
    }

    public String getDbRoute() {
        return dbRoute;
    }

    public String getWhere() {
        return where;
    }

    public List<BizDataModelRequest.SelectField> getSelects() {
        return selects;
    }

    public void setSelects(List<BizDataModelRequest.SelectField> selects) {
        this.selects = selects;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }
}
