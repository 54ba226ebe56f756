// Stand-in for the host platform's report list control (kd.bos). A refresh runs the report's query as
// the host does: the report plug-ins verify it and set its parameters, then the report data plug-in the
// form names in metadata.json ("reportquery": class) queries its rows (a batch of keys at a time, when
// it gives the keys first) and columns; the report plug-ins then process the rows, and the rows are shown
// (the visible columns), none selected. A form naming none gives no rows.
package kd.bos.report;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.runner.HostLog;
import kd.bos.servicehelper.MetadataServiceHelper;

public class ReportList extends Control {

    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    private final ReportModel reportModel = new ReportModel();

    private final EntryState entryState = new EntryState();

    private ReportQueryParam queryParam;

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** The user clicks the link of a field on the focused row: the hyperlink listeners are told (the row as rows are selected, from 1). */
    public void hyperLinkClick(String fieldName) {
        new ArrayList<>(hyperLinkListeners).forEach(listener -> listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, entryState.focusRow)));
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
        clearSelection();
        JSONObject form = MetadataServiceHelper.section("entities").getJSONObject(getView().getFormShowParameter().getFormId());
        String queryClass = form == null ? null : form.getString("reportquery");
        if (queryClass == null) {
            HostLog.add(getKey() + " queries with " + param.getCustomParam().keySet() + ": 0 rows");
            return;
        }
        List<ReportColumn> columns = new ArrayList<>();
        for (Map<String, Object> values : query(queryClass, param, columns)) {
            DynamicObject row = new DynamicObject(new DynamicObjectType(getKey()));
            values.forEach(row::set);
            reportModel.rows.add(row);
        }
        plugins.forEach(plugin -> plugin.processRowData(getKey(), reportModel.rows, param));
        List<String> shown = new ArrayList<>();
        for (DynamicObject row : reportModel.rows) {
            shown.add(columns.stream().filter(column -> !column.isHide()).map(column -> String.valueOf(row.get(column.getFieldKey()))).collect(Collectors.toList()).toString());
        }
        HostLog.add(getKey() + " queries with " + param.getCustomParam().keySet() + ": " + reportModel.rows.size() + " rows "
                + columns.stream().filter(column -> !column.isHide()).map(ReportColumn::getFieldKey).collect(Collectors.toList()) + " " + String.join(" ", shown));
    }

    /**
     * Runs a report data plug-in as the host does: it is handed the parameters, queries its rows, then
     * gives its columns (groups opened into the columns under them). Returns the rows, each by field.
     */
    public static List<Map<String, Object>> query(String queryClass, ReportQueryParam param, List<ReportColumn> columns) {
        try {
            AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class.forName(queryClass).newInstance();
            plugin.setQueryParam(param);
            List<Map<String, Object>> rows = new ArrayList<>();
            DataSet keys = plugin.queryBatchBy(param);
            if (keys == null) {
                read(plugin.query(param, null), rows);
            } else {
                ReportQueryParam.BatchInfo batch = (ReportQueryParam.BatchInfo) param.byBatchInfo();
                List<Row> keyRows = new ArrayList<>();
                keys.forEachRemaining(keyRows::add);
                for (int start = 0; start < keyRows.size() && rows.size() < batch.getMaxRowCountCached(); start += batch.getCountPerBatch()) {
                    batch.setCurrentBatchRows(keyRows.subList(start, Math.min(start + batch.getCountPerBatch(), keyRows.size())));
                    read(plugin.query(param, null), rows);
                }
            }
            for (AbstractReportColumn column : plugin.getColumns(new ArrayList<>())) {
                if (column instanceof ReportColumnGroup) {
                    ((ReportColumnGroup) column).getChildren().forEach(child -> columns.add((ReportColumn) child));
                } else {
                    columns.add((ReportColumn) column);
                }
            }
            return rows;
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds the rows of the data set, each by field. */
    private static void read(DataSet dataSet, List<Map<String, Object>> rows) {
        try (DataSet read = dataSet) {
            String[] fields = read.getRowMeta();
            for (Row row : read) {
                Map<String, Object> values = new java.util.LinkedHashMap<>();
                for (String field : fields) {
                    values.put(field, row.get(field));
                }
                rows.add(values);
            }
        }
    }

    @Override
    public void resetListeners() {
        super.resetListeners();
        hyperLinkListeners.clear();
    }

    /** The rows the report shows. */
    public class ReportModel {

        private final DynamicObjectCollection rows = new DynamicObjectCollection();

        public int getRowCount() {
            return rows.size();
        }

        /** The row of the index (from 1, as rows are selected). */
        public DynamicObject getRowData(int row) {
            return rows.get(row - 1);
        }

        /** The rows from start (from 0), at most count of them; only those selected, when asked. */
        public DynamicObjectCollection getRowData(int start, int count, boolean selectedOnly) {
            DynamicObjectCollection page = new DynamicObjectCollection();
            for (int i = Math.min(start, rows.size()); i < Math.min(start + count, rows.size()); i++) {
                final int row = i + 1;
                if (!selectedOnly || Arrays.stream(entryState.selectedRows).anyMatch(selected -> selected == row)) {
                    page.add(rows.get(i));
                }
            }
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
