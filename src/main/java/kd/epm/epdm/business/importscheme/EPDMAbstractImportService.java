package kd.epm.epdm.business.importscheme;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.cache.helper.AppCacheProxyServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.common.constant.EPDMImportLogConstant;
import kd.epm.epdm.common.enums.ImportDBTypeEnum;

/**
 * An Excel import of an import scheme into its data model's table, into one database type: the rows
 * below the title row of the scheme's sheet are read through Apache POI, each mapped column converted to
 * the data type of its field (a required field must have a value), and the good rows saved as the import
 * type says. Its state is kept in the app cache (polled by the progress page), its result in the log.
 */
public abstract class EPDMAbstractImportService {

    /** The fields (upper case) of a preset data model the import fills itself, not the file. */
    public static final Map<Long, Map<String, Supplier<String>>> DEFAULT_FIELD;

    static {
        Map<String, Supplier<String>> imported = Collections.singletonMap("FSOURCETYPE", () -> "C");
        Map<Long, Map<String, Supplier<String>>> fields = new HashMap<>();
        fields.put(DataModelPresetEnum.T_EPM_VOUCHER.getId(), imported);
        fields.put(DataModelPresetEnum.T_EPM_BALANCE.getId(), imported);
        DEFAULT_FIELD = Collections.unmodifiableMap(fields);
    }

    protected final Long schemeId;

    protected final long logId;

    protected ImportDBTypeEnum dbtype;

    protected int dbtypeIndex;

    protected EPDMAbstractImportService(Long schemeId, long logId) {
        this.schemeId = schemeId;
        this.logId = logId;
    }

    /** The index of the database type the log's import is at (0 at first). */
    public static int getImportDBTypeIndex(String logId) {
        Integer index = AppCacheProxyServiceHelper.get("importdbtype:" + logId, Integer.class);
        return index == null ? 0 : index;
    }

    public static void cacheImportDBType(String logId, int index) {
        AppCacheProxyServiceHelper.put("importdbtype:" + logId, index);
    }

    public static void cacheImportInfo(String suspendKey, EPDMImportInfo info) {
        AppCacheProxyServiceHelper.put(suspendKey, info);
    }

    /** The key of the state of an import of the scheme and log into the database type. */
    public static String getSuspendKey(Long schemeId, String logId, ImportDBTypeEnum dbtype) {
        return "import:" + schemeId + ":" + logId + ":" + (dbtype == null ? "" : dbtype.name());
    }

    public void setDbtype(ImportDBTypeEnum dbtype) {
        this.dbtype = dbtype;
    }

    public void setDbtypeIndex(int dbtypeIndex) {
        this.dbtypeIndex = dbtypeIndex;
    }

    /** Imports the file of the path as the import type (its number) says; its state is cached, its result logged. */
    public void doImport(String filePath, String importType) {
        String key = getSuspendKey(schemeId, String.valueOf(logId), dbtype);
        EPDMImportInfo info = new EPDMImportInfo();
        info.setLogId(logId);
        List<String> errors = new ArrayList<>();
        try {
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "epdm_importscheme");
            EPDMImportLogConstant.ImportTypeEnum type = EPDMImportLogConstant.ImportTypeEnum.getImportTypeByNumber(importType);
            List<Map<String, Object>> rows = readRows(scheme, filePath, info, errors);
            for (Map<String, Object> row : rows) {
                String error = save(scheme, row, type);
                if (error != null) {
                    errors.add(error);
                    info.setFail(info.getFail() + 1);
                }
                info.setImportRow(info.getImportRow() + 1);
            }
        } catch (RuntimeException | IOException e) {
            info.setHasException(true);
            info.setErrorMsg(e.getMessage());
            errors.add(e.getMessage());
        }
        info.setProgress(100);
        info.setImportComplete(true);
        cacheImportInfo(key, info);
        writeLog(info, errors);
    }

    /**
     * The rows of the file below the title row, as values of the data model's fields (with the fields the
     * import fills); a row with a value that does not fit, or without a required value, is counted failed.
     */
    private List<Map<String, Object>> readRows(DynamicObject scheme, String filePath, EPDMImportInfo info, List<String> errors) throws IOException {
        DynamicObject model = scheme.getDynamicObject("datamodel");
        Map<String, String> types = new HashMap<>();
        Map<String, Integer> lengths = new HashMap<>();
        for (Object field : DataModelServiceHelper.get().getDataModelFields(model.getPkValue())) {
            types.put(((JSONObject) field).getString("field"), ((JSONObject) field).getString("data_type"));
            lengths.put(((JSONObject) field).getString("field"), ((JSONObject) field).getIntValue("data_len"));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = EPDMImportSchemeHelper.openFile(filePath); Workbook workbook = WorkbookFactory.create(in)) {
            String sheetName = scheme.getString("sheet");
            Sheet sheet = sheetName == null || sheetName.isEmpty() ? workbook.getSheetAt(0) : workbook.getSheet(sheetName);
            if (sheet == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("文件中没有页签%1$s。", "EPDMAbstractImportService_1", "epm-epml-business"), sheetName));
            }
            int first = Math.max(scheme.getInt("startrow"), 1);
            for (int r = first; r <= sheet.getLastRowNum(); r++) {
                Row line = sheet.getRow(r);
                if (line == null || line.getPhysicalNumberOfCells() == 0) {
                    continue;
                }
                info.setTotal(info.getTotal() + 1);
                info.setResolveRow(r + 1);
                Map<String, Object> row = new LinkedHashMap<>();
                String error = null;
                for (DynamicObject entry : scheme.getDynamicObjectCollection("entryentity")) {
                    String field = entry.getString("fieldname");
                    String col = entry.getString("colname");
                    Cell cell = col == null || col.isEmpty() ? null : line.getCell(CellReference.convertColStringToIndex(col));
                    String text = cell == null ? "" : formatter.formatCellValue(cell).trim();
                    if (text.isEmpty()) {
                        if (entry.getBoolean("isrequired")) {
                            error = String.format(ResManager.loadKDString("第%1$s行：%2$s不能为空。", "EPDMAbstractImportService_2", "epm-epml-business"), r + 1, entry.getString("content"));
                        }
                        continue;
                    }
                    Object value = EPDMImportSchemeHelper.conversionValue(text, lengths.getOrDefault(field, 0), types.get(field));
                    if (value == null) {
                        error = String.format(ResManager.loadKDString("第%1$s行：%2$s的值%3$s不符合字段类型。", "EPDMAbstractImportService_3", "epm-epml-business"), r + 1, entry.getString("content"), text);
                    }
                    row.put(field, value);
                }
                if (error != null) {
                    errors.add(error);
                    info.setFail(info.getFail() + 1);
                    continue;
                }
                DEFAULT_FIELD.getOrDefault(model.getLong("id"), Collections.emptyMap()).forEach((field, value) -> row.put(field.toLowerCase(Locale.ROOT), value.get()));
                row.put("#row", r + 1);
                rows.add(row);
            }
        }
        return rows;
    }

    /** Writes the result into the log: the first line counts, the next lines the errors; the last database ends it. */
    private void writeLog(EPDMImportInfo info, List<String> errors) {
        DynamicObject log = EPDMImportLogHelper.getLogInfo(logId);
        if (log == null) {
            return;
        }
        StringBuilder result = new StringBuilder(String.format(ResManager.loadKDString("共%1$s条，成功%2$s条，失败%3$s条。", "EPDMAbstractImportService_4", "epm-epml-business"),
                info.getTotal(), info.getTotal() - info.getFail(), info.getFail()));
        errors.forEach(error -> result.append('\n').append(error));
        log.set(EPDMImportLogConstant.RESULTS.get(Math.min(dbtypeIndex, EPDMImportLogConstant.RESULTS.size() - 1)), result.toString());
        log.set("total", info.getTotal());
        log.set("fail", info.getFail());
        if (dbtypeIndex >= EPDMImportSchemeHelper.getImportDBType(schemeId).size() - 1) {
            log.set("status", EPDMImportLogConstant.STATUS_DONE);
        }
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /** Saves one row (its values by field; "#row" its row in the file) as the import type says; an error, or null. */
    protected abstract String save(DynamicObject scheme, Map<String, Object> row, EPDMImportLogConstant.ImportTypeEnum type);
}
