/*
 * Traces a quota value back to the rows of a data model's table. The collecting task's period may
 * first be added to the trace values. The trace list page is then opened with the model id, those
 * values and the task number. createTraceListColumn gives one column per model field, and
 * getDataModelData pages through the matching rows with a where clause that binds the same values.
 * Export reruns that query with a row cap and writes the captions and values to a workbook.
 */
package kd.epm.epdm.business.trace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.util.BillListUtil;

/**
 * Tracing data of a data model: the rows of its table (named by the model's number, columns by its
 * "fields" entry) that match the traced field values.
 */
public class TraceDataHelper {

    /**
     * Form id of the trace list page; it is also used as the close-callback action id, so the
     * plug-in can recognise when this page returns.
     */
    public static final String TRACE_PAGE = "epdm_trace_common";

    private static final DBRoute ROUTE = new DBRoute("epm");

    /** Whether the page was opened to trace data. */
    public static boolean isTrace(IFormView view) {
        return Boolean.TRUE.toString().equals(view.getFormShowParameter().getCustomParam("epdm_datamodel_trace"));
    }

    /**
     * When the traced data has a period column but no period is among the trace values, the period
     * the collection task ran for (its "period" parameter) is added.
     */
    public static void addPeriodWhenTd(Set<String> dataField, Long etlTaskId, String etlTaskNumber, String tarDatamodelNumber, Map<String, Object> tarFields) {
        // Returns unchanged when the data has no fperiod column or the caller already traced a
        // period, so an explicit period is never overwritten.
        if (!dataField.contains("fperiod") || tarFields.containsKey("fperiod")) {
            return;
        }
        // A non-zero id is preferred; a null or zero id falls back to looking the task up by its
        // number.
        QFilter task = etlTaskId != null && etlTaskId != 0L ? new QFilter("id", "=", etlTaskId) : new QFilter("number", "=", etlTaskNumber);
        DynamicObject[] tasks = BusinessDataServiceHelper.load("epdm_etl_task", "params", task.toArray());
        // When no task matches, the trace values stay unchanged; otherwise every params row is
        // scanned, and if several period rows have a value, the last one wins.
        for (DynamicObject param : tasks.length == 0 ? new DynamicObjectCollection() : tasks[0].getDynamicObjectCollection("params")) {
            if ("period".equals(param.getString("param_number")) && param.get("param_value") != null && !"".equals(param.get("param_value"))) {
                tarFields.put("fperiod", Collections.singleton(param.get("param_value")));
            }
        }
    }

    /** Opens the trace list of the target model for the trace values; closing it calls the plug-in back. */
    public static void openTracePage(AbstractFormPlugin plugin, Long etlTaskId, String etlTaskNumber, String tarDatamodelNumber, Map<String, Object> tarFields) {
        DynamicObject model = QueryServiceHelper.queryOne("epdm_dm", "id", new QFilter("number", "=", tarDatamodelNumber).toArray());
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(TRACE_PAGE);
        parameter.setBillFormId(TRACE_PAGE);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // A missing model still opens the page, with a null id and an error-message parameter
        // naming the requested number.
        parameter.setCustomParam("epdm_datamodel_id", model == null ? null : model.getLong("id"));
        parameter.setCustomParam("epdm_datamodel_fieldvalue", tarFields);
        parameter.setCustomParam("epdm_datamodel_linksrc", etlTaskNumber);
        if (model == null) {
            parameter.setCustomParam("epdm_datamodel_errormsg", String.format(ResManager.loadKDString("数据模型%s不存在。", "TraceDataHelper_1", "epm-epdm-business"), tarDatamodelNumber));
        }
        parameter.setCloseCallBack(new CloseCallBack(plugin, TRACE_PAGE));
        plugin.getView().showForm(parameter);
    }

    /** One text column per field of the model. */
    public static List<IListColumn> createTraceListColumn(Long datamodelId) {
        List<IListColumn> columns = new ArrayList<>();
        for (DynamicObject field : fields(datamodelId)) {
            columns.add(BillListUtil.createDynamicTextListColumn(field.getString("field"), field.getString("name")));
        }
        return columns;
    }

    private static Collection<DynamicObject> fields(Long datamodelId) {
        // A missing model yields no fields, so column building and export then produce no columns.
        DynamicObject model = BusinessDataServiceHelper.loadSingle(datamodelId, "epdm_dm");
        return model == null ? Collections.emptyList() : model.getDynamicObjectCollection("fields");
    }

    /** A page of the model's rows matching the field values (and the collecting task, when given). */
    public static EPDMDataResponse<List<Map<String, Object>>> getDataModelData(Long datamodelId, String linksrc, Map<String, Object> fieldValue, int start, int limit) {
        // The table name is the model's number and the query runs on the epm route; the count and
        // the page share one where clause and one parameter list.
        String table = BusinessDataServiceHelper.loadSingle(datamodelId, "epdm_dm").getString("number");
        List<Object> params = new ArrayList<>();
        String where = where(fieldValue, linksrc, params);
        // The count runs before limit and offset are appended, so its placeholders match only the
        // where values; an empty result gives 0.
        Integer total = DB.query(ROUTE, "select count(*) from " + table + where, params.toArray(), rs -> rs.next() ? rs.getInt(1) : 0);
        // Limit is added before start to match the order of 'limit ? offset ?'; e.g. start 20 and
        // limit 10 return rows 21 to 30 of the match.
        params.add(limit);
        params.add(start);
        List<Map<String, Object>> rows = DB.query(ROUTE, "select * from " + table + where + " limit ? offset ?", params.toArray(), DB::rows);
        return new EPDMDataResponse<>(rows, total);
    }

    /**
     * Builds conditions in map order and appends each bound value to params in the same order, so
     * placeholders and values line up. For example, {fentity=[A, B]} with linksrc T1 gives ' where
     * fentity in (?,?) and fcollecttask = ?' and params [A, B, T1].
     */
    private static String where(Map<String, Object> fieldValue, String linksrc, List<Object> params) {
        List<String> conditions = new ArrayList<>();
        if (fieldValue != null) {
            fieldValue.forEach((field, value) -> {
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Collections.singleton(value);
                // Non-word characters are removed from the field name, since the name is written
                // into the SQL text rather than bound.
                conditions.add(field.replaceAll("\\W", "") + " in (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")");
                params.addAll(values);
            });
        }
        if (linksrc != null && !linksrc.isEmpty()) {
            conditions.add("fcollecttask = ?");
            params.add(linksrc);
        }
        return conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions);
    }

    /** Placeholder rows for a page: each row's id is its position in the whole list. */
    public static DynamicObjectCollection getNullResultView(int start, int limit, int size) {
        DynamicObjectType type = new DynamicObjectType("epdm_trace_row");
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        // Builds min(limit, size) rows whose ids count up from start; e.g. start 20, limit 10 and
        // size 4 give ids 20 to 23.
        for (int i = 0; i < Math.min(limit, size); i++) {
            DynamicObject row = new DynamicObject(type);
            row.set("id", (long) (start + i));
            rows.add(row);
        }
        return rows;
    }

    /** Writes the first count matching rows of the model to an Excel file the user downloads. */
    public static void exportData(IFormView view, DynamicObject datamodel, String linksrc, Map<String, Object> fieldValue, int count) {
        Long datamodelId = (Long) datamodel.getPkValue();
        // Fetches from offset 0 with count as the limit, so at most count rows are exported.
        List<Map<String, Object>> rows = getDataModelData(datamodelId, linksrc, fieldValue, 0, count).getData();
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(datamodel.getString("number"));
            Row header = sheet.createRow(0);
            List<String> columns = new ArrayList<>();
            // Header captions and column order both come from the model's fields, so a column's
            // position in the sheet is its index in this list.
            for (DynamicObject field : fields(datamodelId)) {
                header.createCell(columns.size()).setCellValue(field.getString("name"));
                columns.add(field.getString("field"));
            }
            for (int i = 0; i < rows.size(); i++) {
                Row row = sheet.createRow(i + 1);
                for (int j = 0; j < columns.size(); j++) {
                    // Row values are read under the lower-cased field key; a missing key or a null
                    // value writes an empty cell, and every value is written as text.
                    Object value = rows.get(i).get(columns.get(j).toLowerCase());
                    row.createCell(j).setCellValue(value == null ? "" : value.toString());
                }
            }
            workbook.write(out);
            view.download(CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(datamodel.getString("number") + ".xlsx", new ByteArrayInputStream(out.toByteArray()), 10000));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
