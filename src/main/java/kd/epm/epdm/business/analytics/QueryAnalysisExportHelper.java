/*
 * Validates a query page's export settings, then exports a plan's rows to a file the user
 * downloads. normalExport reads the result grid's filters from a page cache and fetches headers
 * and rows through QueryDesignerControlHelper.queryData. It renders them with csv or xlsx, stores
 * the bytes in the temporary file cache, saves a log row for the plan and starts the download from
 * the cache's url. A precision pattern, when given, formats numbers in either format; with none,
 * numbers are written as they come.
 */
package kd.epm.epdm.business.analytics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epdm.common.entity.FormValidEntity;
import kd.epm.epdm.common.enums.form.EpdmAnalysisEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisExSettingEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisLogEnum;

/**
 * Exports the rows of a query plan to a file the user downloads (csv, or xlsx), numbers in the pattern
 * given, and records it in the query log (epdm_analysis_log, its resfile "name|millis|url").
 */
public class QueryAnalysisExportHelper {

    /** The export settings of a page: a precision of 0 to 10, and a field in each sort row. */
    public static FormValidEntity validitySetting(IDataModel model, long dataModelId) {
        int precision = D.i(model.getValue(EpdmAnalysisExSettingEnum.precision.s()));
        // Both bounds are inclusive: 0 and 10 pass, while -1 or 11 return an invalid result
        // carrying the message.
        if (precision < 0 || precision > 10) {
            return new FormValidEntity(false, ResManager.loadKDString("精度只能在0到10之间。", "QueryAnalysisExportHelper_1", "epm-epdm-business"));
        }
        DynamicObjectCollection orders = model.getEntryEntity(EpdmAnalysisEnum.orders.s());
        // The first sort row with a blank field stops the check, and the message counts rows from
        // 1, so i = 2 reports row 3.
        for (int i = 0; i < orders.size(); i++) {
            if (D.s(orders.get(i).get("order_field")).isEmpty()) {
                return new FormValidEntity(false, String.format(ResManager.loadKDString("第%d行排序字段不能为空。", "QueryAnalysisExportHelper_2", "epm-epdm-business"), i + 1));
            }
        }
        return new FormValidEntity(true, null);
    }

    /**
     * Exports at most the limit of the plan's rows (those its result grid's filters take, as the page of
     * the id left them) in the format (csv; else xlsx), numbers in the pattern (none: as they are).
     */
    public static void normalExport(AbstractFormPlugin plugin, IFormView view, String pageId, DynamicObject analysis, int limit, String precisionFormat, String format) {
        // When the view's own cache has no "qfilter_key" but a parent view exists, the parent's
        // cache supplies the grid filters; otherwise the view's own cache is read.
        IPageCache cache = view.getPageCache().get("qfilter_key") == null && view.getParentView() != null ? view.getParentView().getPageCache() : view.getPageCache();
        LinkedList<String> headers = new LinkedList<>();
        // Page 1 with size limit yields at most the first limit rows, and queryData fills headers
        // as a side effect, so headers must be filled before rendering below.
        List<Map<String, Object>> rows = QueryDesignerControlHelper.queryData(analysis, analysis.getLong("id"), pageId, headers, 1, limit, 0, false,
                QueryDesignerControlHelper.getListQFilters(cache), null);
        boolean csv = "csv".equalsIgnoreCase(format);
        // Any format other than "csv", compared ignoring case, is rendered as xlsx.
        byte[] content = csv ? csv(headers, rows, precisionFormat) : xlsx(headers, rows, precisionFormat);
        String number = D.s(analysis.get(EpdmAnalysisEnum.number.s()));
        // A blank plan number falls back to "query", and the time pattern adds 14 digits, so the
        // name looks like query_<14 digits>.xlsx.
        String name = (number.isEmpty() ? "query" : number) + "_" + D.format(new Date(), "yyyyMMddHHmmss") + (csv ? ".csv" : ".xlsx");
        // The lifetime 7 * 24 * 3600 passed to the cache is 604800.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, new ByteArrayInputStream(content), 7 * 24 * 3600);
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(EpdmAnalysisLogEnum.getFormId());
        log.set(EpdmAnalysisLogEnum.analysis.s(), analysis.getLong("id"));
        log.set(EpdmAnalysisLogEnum.anumber.s(), number);
        log.set(EpdmAnalysisLogEnum.creatorid.s(), UserUtils.getUserId());
        log.set(EpdmAnalysisLogEnum.resfile.s(), name + "|" + System.currentTimeMillis() + "|" + url);
        SaveServiceHelper.save(new DynamicObject[]{log});
        POIUtils.downloadFile(view, url);
    }

    private static String text(Object value, DecimalFormat numbers) {
        // Only a BigDecimal takes the pattern, and only when one exists; with pattern "0.00",
        // 3.14159 becomes "3.14", while other Number types and all other values go through D.s.
        return value instanceof BigDecimal && numbers != null ? numbers.format(value) : D.s(value);
    }

    private static byte[] csv(List<String> headers, List<Map<String, Object>> rows, String precisionFormat) {
        DecimalFormat numbers = precisionFormat == null ? null : new DecimalFormat(precisionFormat);
        // The header line is joined with commas and never quoted, unlike the cells below.
        StringBuilder out = new StringBuilder(String.join(",", headers)).append("\n");
        for (Map<String, Object> row : rows) {
            StringBuilder line = new StringBuilder();
            for (String header : headers) {
                String cell = text(row.get(header), numbers);
                // The first column of a line takes no leading comma. A cell with a comma, quote,
                // CR or LF is wrapped in quotes with inner quotes doubled, so say "hi" becomes
                // "say ""hi""".
                line.append(line.length() == 0 && headers.indexOf(header) == 0 ? "" : ",")
                        .append(cell.contains(",") || cell.contains("\"") || cell.contains("\n") || cell.contains("\r") ? "\"" + cell.replace("\"", "\"\"") + "\"" : cell);
            }
            out.append(line).append("\n");
        }
        // Encoded as UTF-8 with no byte-order mark prepended.
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] xlsx(List<String> headers, List<Map<String, Object>> rows, String precisionFormat) {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet();
            CellStyle style = book.createCellStyle();
            // One style is shared by every number cell, "General" when no pattern is given.
            style.setDataFormat(book.createDataFormat().getFormat(precisionFormat == null ? "General" : precisionFormat));
            // Headers fill sheet row 0, so data row r lands on sheet row r + 1.
            Row head = sheet.createRow(0);
            for (int i = 0; i < headers.size(); i++) {
                head.createCell(i).setCellValue(headers.get(i));
            }
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r + 1);
                for (int i = 0; i < headers.size(); i++) {
                    Object value = rows.get(r).get(headers.get(i));
                    Cell cell = row.createCell(i);
                    // Unlike csv, every Number gets the style here, its value converted to a
                    // double first.
                    if (value instanceof Number) {
                        cell.setCellValue(((Number) value).doubleValue());
                        cell.setCellStyle(style);
                    } else {
                        cell.setCellValue(D.s(value));
                    }
                }
            }
            book.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            // IOException is rethrown unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
