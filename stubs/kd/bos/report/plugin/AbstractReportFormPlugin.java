// Stand-in for the host platform's report form plug-in base (kd.bos): the query steps of a report, each
// doing nothing until a plug-in overrides it.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.SortAndFilterEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    /** The page opens: the report's first query parameters. */
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    }

    /** Whether the report may query now. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }

    /** The columns whose equal neighbouring cells merge. */
    public void setMergeColums(List<String> columns) {
    }

    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
    }

    public void packageData(PackageDataEvent packageDataEvent) {
    }
}
