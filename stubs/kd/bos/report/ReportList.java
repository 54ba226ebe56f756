// Stand-in for the host platform's report list control (kd.bos). A refresh runs the report's query as
// the host does: the report plug-ins verify it and set its parameters, then the query runs (no report
// data query is part of the build yet, so it gives no rows); the parameters it ran with are reported.
package kd.bos.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.runner.HostLog;

public class ReportList extends Control {

    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    private final ReportModel reportModel = new ReportModel();

    private final EntryState entryState = new EntryState();

    private ReportQueryParam queryParam;

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public ReportModel getReportModel() {
        return reportModel;
    }

    public EntryState getEntryState() {
        return entryState;
    }

    /** The parameters of the last query, or null. */
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public int getTotalRecords() {
        return reportModel.rows.size();
    }

    /** Selects the rows of the indexes (from 1). */
    public void selectRows(int[] rows, int focusRow) {
        entryState.selectedRows = rows;
        entryState.focusRow = focusRow;
    }

    public void clearSelection() {
        entryState.selectedRows = new int[0];
    }

    /** Runs the report's query. */
    public void refresh() {
        ReportQueryParam param = new ReportQueryParam();
        List<AbstractReportFormPlugin> plugins = new ArrayList<>();
        for (IFormPlugin plugin : ((FormView) getView()).getPlugins()) {
            if (plugin instanceof AbstractReportFormPlugin) {
                plugins.add((AbstractReportFormPlugin) plugin);
            }
        }
        for (AbstractReportFormPlugin plugin : plugins) {
            if (!plugin.verifyQuery(param)) {
                return;
            }
        }
        plugins.forEach(plugin -> plugin.beforeQuery(param));
        queryParam = param;
        reportModel.rows.clear();
        HostLog.add(getKey() + " queries with " + param.getCustomParam().keySet() + ": 0 rows");
    }

    @Override
    public void resetListeners() {
        super.resetListeners();
        hyperLinkListeners.clear();
    }

    /** The rows the report shows. */
    public static class ReportModel {

        private final DynamicObjectCollection rows = new DynamicObjectCollection();

        public int getRowCount() {
            return rows.size();
        }

        public DynamicObject getRowData(int row) {
            return rows.get(row);
        }

        public DynamicObjectCollection getRowData(int start, int count, boolean selectedOnly) {
            DynamicObjectCollection page = new DynamicObjectCollection();
            page.addAll(rows.subList(Math.min(start, rows.size()), Math.min(start + count, rows.size())));
            return page;
        }
    }

    /** The rows selected (from 1) and the focused row. */
    public static class EntryState {

        private int[] selectedRows = new int[0];

        private int focusRow;

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public int getFocusRow() {
            return focusRow;
        }

        @Override
        public String toString() {
            return Arrays.toString(selectedRows);
        }
    }
}
