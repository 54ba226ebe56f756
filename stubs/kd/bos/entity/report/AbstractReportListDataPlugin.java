// Stand-in for the host platform's report data plug-in base (kd.bos): the host hands it the query
// parameters, asks it for the report's rows (a data set) and then for its columns. A plug-in that gives
// the keys of its rows (queryBatchBy, the key first in each row) is asked for its rows a batch of keys at
// a time.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    private ReportQueryParam queryParam;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    /** The keys of the report's rows, or null when it queries them at once. */
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        return null;
    }

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }
}
