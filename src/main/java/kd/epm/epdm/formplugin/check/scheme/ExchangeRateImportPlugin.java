/*
 * Imports exchange rates from an uploaded Excel file into epml_exchangerate records for one period
 * and one rate plan. afterUpload stores the file URL and type in the page cache, and the OK click
 * reads them back, fetches the temp file, parses it into one map per row, validates those maps and
 * then takes one of two paths. If every row passes, all existing rates for the period and plan are
 * deleted and the new rows saved in one TXUtils.required block. Otherwise an error workbook,
 * holding every row with its messages in the first column, is offered for download. The upload
 * must come before OK, and afterRemove clears the cached file.
 */
package kd.epm.epdm.formplugin.check.scheme;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 描述：汇率参照导入
 */
public class ExchangeRateImportPlugin extends AbstractBaseFormPlugin implements UploadListener {

    /**
     * 导入失败文件表头
     */
    private static Map<String, MultiLangEnumBridge> errorHeaderMap = new LinkedHashMap<>(16);

    static {
        // Insertion order here sets the column order of the error workbook, with errorInfo first.
        // The keys must match the map keys that getMapFromInputStream takes from the import file's
        // header row, because click and validData read the rows by these names.
        errorHeaderMap.put("errorInfo", new MultiLangEnumBridge("错误信息", "ExchangeRateImportPlugin_1", "epm-epml-formplugin"));
        errorHeaderMap.put("scurrency", new MultiLangEnumBridge("原币", "ExchangeRateImportPlugin_2", "epm-epml-formplugin"));
        errorHeaderMap.put("tcurrency", new MultiLangEnumBridge("目标币", "ExchangeRateImportPlugin_3", "epm-epml-formplugin"));
        errorHeaderMap.put("periodend", new MultiLangEnumBridge("期末汇率", "ExchangeRateImportPlugin_4", "epm-epml-formplugin"));
        errorHeaderMap.put("average", new MultiLangEnumBridge("平均汇率", "ExchangeRateImportPlugin_5", "epm-epml-formplugin"));
        errorHeaderMap.put("userdefine", new MultiLangEnumBridge("自定义汇率", "ExchangeRateImportPlugin_6", "epm-epml-formplugin"));
        errorHeaderMap.put("precision", new MultiLangEnumBridge("精度", "ExchangeRateImportPlugin_7", "epm-epml-formplugin"));
    }

    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, ExchangeRateImportPlugin.class);
    private static final String BTNOK = "btnok";
    private static final String ATTACHMENTPANELAP = "attachmentpanelap";
    /**
     * These two page-cache keys are written by afterUpload, cleared by afterRemove and read by
     * click and checkFileType.
     */
    private static final String CACHEKEY_FILE_TYPE = "file_type";
    private static final String CACHEKEY_FILE_URL = "file_url";
    /**
     * Matching is exact and case-sensitive, so a type reported as "XLSX" is rejected.
     */
    private static final List<String> XLS_FILETYPE = Arrays.asList("xls", "xlsx");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The attachment panel's upload listener is what fills the page cache, and the OK button
        // reads that cache.
        this.addClickListeners(BTNOK, "btn_tmpl");
        AttachmentPanel attach = this.getControl(ATTACHMENTPANELAP);
        attach.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        if (BTNOK.equals(key)) {
            TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
            try {
                // This is null when nothing has been uploaded or the attachment was removed.
                String fileUrl = getPageCache().get(CACHEKEY_FILE_URL);
                if (fileUrl == null) {
                    throw new KDBizException(ResManager.loadKDString("请先上传导入数据。", "ExchangeRateImportPlugin_8", "epm-epml-formplugin"));
                }
                // 校验文件格式是否正确
                checkFileType();
                // The temp-file cache entry is found from the upload URL's query string, for
                // example "?configKey=a&id=b" gives {configKey=a, id=b}, and only the text after
                // the first "=" of each pair is kept.
                String[] reqParams = new URL(fileUrl).getQuery().split("&");
                Map<String, String> map = new HashMap<>(reqParams.length);
                for (String param : reqParams) {
                    String[] p = param.split("=");
                    map.put(p[0], p[1]);
                }
                TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
                List<Map<String, Object>> data;
                // The stream is closed by try-with-resources once parsing is finished, whether it
                // succeeds or throws.
                try (InputStream inputStream = content.getInputStream()) {
                    // 解析数据
                    data = getMapFromInputStream(inputStream);
                }
                // The list is empty when the first sheet has fewer than three rows or every data
                // row is physically missing.
                if (data.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("导入文件为空。", "ExchangeRateImportPlugin_9", "epm-epml-formplugin"));
                }
                // validData also writes an errorInfo entry into every row map, and export relies
                // on it on the failure path.
                if (this.validData(data)) {
                    // The period and plan ids come from custom parameters set by whoever opened
                    // this form, and they scope both the delete and the new records.
                    Long periodId = IDUtils.toLong2(this.getFormCustomParam("periodId"));
                    Long planId = IDUtils.toLong2(this.getFormCustomParam("exchangePlanId"));
                    long currUserId = RequestContext.get().getCurrUserId();
                    Date now = TimeServiceHelper.now();
                    List<DynamicObject> rates = new ArrayList<>(16);
                    // Currency numbers are trimmed here just as validData trims them before
                    // checking existence and duplicates.
                    data.forEach(m -> {
                        DynamicObject newData = BusinessDataServiceHelper.newDynamicObject("epml_exchangerate");
                        newData.set("scurrency", m.get("scurrency").toString().trim());
                        newData.set("tcurrency", m.get("tcurrency").toString().trim());
                        // getRate turns a blank rate into null, so rate columns left empty are
                        // saved as null rather than zero.
                        newData.set("periodend", getRate(m.get("periodend")));
                        newData.set("average", getRate(m.get("average")));
                        newData.set("userdefine", getRate(m.get("userdefine")));
                        newData.set("precision", Integer.valueOf(m.get("precision") == null ? "0" : m.get("precision").toString()));
                        newData.set("period", periodId);
                        newData.set("modifier", currUserId);
                        newData.set("modifytime", now);
                        newData.set("creater", currUserId);
                        newData.set("createtime", now);
                        newData.set("rateplan", planId);
                        rates.add(newData);
                    });
                    // The import is a full replacement: every rate of this period and plan is
                    // deleted before the new rows are saved, so rates absent from the file
                    // disappear.
                    TXUtils.required(tx -> {
                        DeleteServiceHelper.delete("epml_exchangerate", new QFilter("period", "=", periodId)
                                .and("rateplan", "=", planId).toArray());
                        if (!rates.isEmpty()) {
                            SaveServiceHelper.save(rates.toArray(new DynamicObject[0]));
                        }
                    });
                    // The plan is looked up only to put its number into the operation log. If it
                    // is not found, logging is skipped but the import still succeeds.
                    DynamicObject plan = QueryServiceHelper.queryOne("epml_exchangerateplan", "id,number",
                            new QFilter("id", "=", planId).toArray());
                    if (plan != null) {
                        OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), this.getView().getEntityId(), OperationTypeEnum.IMPORT,
                                new MultiLangEnumBridge("导入汇率方案%s成功。", "ExchangeRateImportPlugin_10",
                                        "epm-epml-formplugin", plan.getString("number")));
                    }
                    this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("导入成功。", "ExchangeRateImportPlugin_11", "epm-epml-formplugin"));
                    this.getView().close();
                } else {
                    // The workbook contains all rows, including valid ones whose errorInfo is an
                    // empty string, so the user can fix the file and re-import it.
                    String url = this.export(data);
                    if (StringUtils.isNotEmpty(url)) {
                        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
                    }
                    if (this.getView().getParentView() != null) {
                        this.getView().getParentView().showErrorNotification(ResManager.loadKDString("导入完成，存在导入失败情况，详情请查看附件。", "ExchangeRateImportPlugin_12", "epm-epml-formplugin"));
                    }
                    this.getView().close();
                }
            } catch (Exception e) {
                // Every exception, including the business errors thrown above such as a missing
                // upload or an empty file, is rethrown as a single "import failed: message" error.
                log.error("file import error", e);
                throw new KDBizException(String.format(ResManager.loadKDString("导入失败:%s", "ExchangeRateImportPlugin_13", "epm-epml-formplugin"), e.getMessage()));
            }
        } else if ("btn_tmpl".equals(key)) {
            try {
                // An empty row list is passed, so the generated template carries only the header
                // built by ExchangeRateExportHelper.
                String url = ExchangeRateExportHelper.export(new ArrayList<>(16), ResManager.loadKDString("导入模板", "ExchangeRateImportPlugin_14", "epm-epml-formplugin"), true);
                if(kd.epm.epbs.common.util.StringUtils.isNotEmpty(url)){
                    ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Rates are stored at 15 decimal places, rounded half-up. For example, "1.23456789012345678"
     * becomes 1.234567890123457. Null and non-numeric text both yield null.
     */
    private BigDecimal getRate(Object value) {
        if (value == null) {
            return null;
        }
        if (NumberUtil.isBigDecimal(value.toString())) {
            return new BigDecimal(value.toString()).setScale(15, RoundingMode.HALF_UP);
        }
        return null;
    }

    private String export(List<Map<String, Object>> data) throws IOException {
        // The file name is the two localized strings joined by an underscore.
        String fileName = String.format("%1$s_%2$s",
                ResManager.loadKDString("引入失败", "ExchangeRateImportPlugin_15", "epm-epml-formplugin"),
                ResManager.loadKDString("汇率管理", "ExchangeRateImportPlugin_16", "epm-epml-formplugin"));
        HSSFWorkbook wb = new HSSFWorkbook();
        Sheet sheet = wb.createSheet("sheet1");
        // The helper's return value is used as the index of the first data row, so the data rows
        // are written below the header.
        int rowNum = ExchangeRateExportHelper.buildTableHeader(errorHeaderMap, sheet, ExchangeRateExportHelper.getCellStyle(wb));
        CellStyle cellCenterStyle = ExchangeRateExportHelper.getCellStyle(wb);
        // The errorInfo column gets its own style with a red font and left alignment, while every
        // other column uses the plain style.
        CellStyle errorCenterStyle = ExchangeRateExportHelper.getCellStyle(wb);
        Font font = wb.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        errorCenterStyle.setFont(font);
        errorCenterStyle.setAlignment(HorizontalAlignment.LEFT);
        // Column i of each row holds the value stored under keys[i], following errorHeaderMap's
        // order.
        String[] keys = errorHeaderMap.keySet().toArray(new String[0]);
        for (Map<String, Object> entry : data) {
            Row tempRow = sheet.createRow(rowNum++);
            // POI row height is in twentieths of a point, so 300 gives 15-point rows.
            tempRow.setHeight((short) 300);
            for (int i = 0; i < keys.length; i++) {
                Cell tempCell = tempRow.createCell(i);
                tempCell.setCellStyle("errorInfo".equals(keys[i]) ? errorCenterStyle : cellCenterStyle);
                // Every cell is written as text, and missing values become empty strings.
                String cellValue = entry.get(keys[i]) == null ? "" : entry.get(keys[i]).toString();
                tempCell.setCellValue(cellValue);
            }
        }
        return ExchangeRateExportHelper.writeFile(wb, fileName);
    }

    private boolean validData(List<Map<String, Object>> data) {
        // An AtomicBoolean is used because the forEach lambda cannot reassign a local variable.
        // The flag ends true only if every row's message is empty.
        AtomicBoolean isPass = new AtomicBoolean(true);
        if (!data.isEmpty()) {
            Set<String> currencyNumSet = new HashSet<>(16);
            // Only enabled currencies are loaded. Their numbers are compared exactly against the
            // trimmed cell text.
            DynamicObjectCollection currDyns = QueryServiceHelper.query("bd_currency", "id,number",
                    new QFilter[]{new QFilter("enable", "=", "1")});
            if (currDyns != null && !currDyns.isEmpty()) {
                currencyNumSet.addAll(currDyns.stream().map(d -> d.getString("number")).collect(Collectors.toSet()));
            }
            // This set holds "source->target" pairs already accepted. Only rows with no other
            // error are added, so a faulty row does not cause a later valid row with the same pair
            // to be flagged.
            Set<String> STCurrencySet = new HashSet<>(16);
            data.forEach(map -> {
                StringBuilder msg = new StringBuilder(16);
                try {
                    Object scurrency = map.get("scurrency");
                    Object tcurrency = map.get("tcurrency");
                    Object periodend = map.get("periodend");
                    Object average = map.get("average");
                    Object userdefine = map.get("userdefine");
                    Object precision = map.get("precision");
                    // 校验原币：校验是否为空，校验是否存在
                    if (scurrency == null || StringUtils.isEmpty(scurrency.toString().trim())) {
                        msg.append(ResManager.loadKDString("原币不能为空。", "ExchangeRateImportPlugin_17", "epm-epml-formplugin")).append("\n");
                    } else if (!currencyNumSet.contains(scurrency.toString().trim())) {
                        msg.append(ResManager.loadKDString("原币不存在。", "ExchangeRateImportPlugin_18", "epm-epml-formplugin")).append("\n");
                    }
                    // 校验目标币：校验是否为空，校验是否存在
                    if (tcurrency == null || StringUtils.isEmpty(tcurrency.toString().trim())) {
                        msg.append(ResManager.loadKDString("目标币不能为空。", "ExchangeRateImportPlugin_19", "epm-epml-formplugin")).append("\n");
                    } else if (!currencyNumSet.contains(tcurrency.toString().trim())) {
                        msg.append(ResManager.loadKDString("目标币不存在。", "ExchangeRateImportPlugin_20", "epm-epml-formplugin")).append("\n");
                    }
                    // 校验期末汇率、平均汇率、自定义汇率
                    if ((periodend == null || StringUtils.isEmpty(periodend.toString()))
                            && (userdefine == null || StringUtils.isEmpty(userdefine.toString()))
                            && (average == null || StringUtils.isEmpty(average.toString()))) {
                        msg.append(ResManager.loadKDString("至少填写一种汇率。", "ExchangeRateImportPlugin_21", "epm-epml-formplugin")).append("\n");
                    }
                    if (periodend != null && StringUtils.isNotEmpty(periodend.toString()) && !NumberUtil.isBigDecimal(periodend.toString())) {
                        msg.append(ResManager.loadKDString("期初汇率只能填写数字。", "ExchangeRateImportPlugin_22", "epm-epml-formplugin"));
                    }
                    if (average != null && StringUtils.isNotEmpty(average.toString()) && !NumberUtil.isBigDecimal(average.toString())) {
                        msg.append(ResManager.loadKDString("平均汇率只能填写数字。", "ExchangeRateImportPlugin_23", "epm-epml-formplugin"));
                    }
                    if (userdefine != null && StringUtils.isNotEmpty(userdefine.toString()) && !NumberUtil.isBigDecimal(userdefine.toString())) {
                        msg.append(ResManager.loadKDString("自定义汇率只能填写数字。", "ExchangeRateImportPlugin_24", "epm-epml-formplugin"));
                    }
                    // The regex accepts the integer text 0 to 15. "15" passes, while "16", "1.5"
                    // and "01" fail. A numeric cell holding 2.0 arrives as "2" and passes.
                    if (precision == null) {
                        msg.append(ResManager.loadKDString("精度不能为空。", "ExchangeRateImportPlugin_25", "epm-epml-formplugin")).append("\n");
                    } else if (!precision.toString().matches("^([0-9]|(1[0-5]))$")) {
                        msg.append(ResManager.loadKDString("精度只能填写范围[0-15]的整数。", "ExchangeRateImportPlugin_26", "epm-epml-formplugin")).append("\n");
                    }
                    // 相同币别组合【原币->目标币】重复出现时，后面的行标记为错误
                    if (msg.length() == 0) {
                        String currencyKey = scurrency.toString().trim() + "->" + tcurrency.toString().trim();
                        if (!STCurrencySet.add(currencyKey)) {
                            msg.append(String.format(ResManager.loadKDString("币别%s填写重复。", "ExchangeRateImportPlugin_27", "epm-epml-formplugin"), currencyKey)).append("\n");
                        }
                    }
                } catch (Exception e) {
                    // Any unexpected exception while checking a row marks only that row as
                    // unparseable, and validation continues with the next row.
                    msg.append(ResManager.loadKDString("当前行数据解析异常。", "ExchangeRateImportPlugin_28", "epm-epml-formplugin"));
                }
                // Every row receives errorInfo, which is an empty string for a valid row, so
                // export always has a value for the first column.
                map.put("errorInfo", msg.toString());
                isPass.set(isPass.get() && msg.length() == 0);
            });
        }
        return isPass.get();
    }

    /**
     * Only the first sheet is read. Row 0 supplies the map keys, row 1 is never read, and data
     * starts at row 2. getLastRowNum is zero-based, so a sheet whose last row is index 1 yields an
     * empty list.
     */
    private List<Map<String, Object>> getMapFromInputStream(InputStream inputStream) {
        List<Map<String, Object>> result = new ArrayList<>(16);
        Workbook hssfWorkbook = null;
        try {
            hssfWorkbook = WorkbookFactory.create(inputStream);
            Sheet sheetAt = hssfWorkbook.getSheetAt(0);
            if (sheetAt.getLastRowNum() < 2) {
                return result;
            }
            Map<Integer, String> header = new HashMap<>(16);
            // Header cells are read as strings, so the header texts become the keys that the rest
            // of the class looks up.
            sheetAt.getRow(0).forEach(c -> header.put(c.getColumnIndex(), c.getStringCellValue()));
            for (int i = 2; i <= sheetAt.getLastRowNum(); i++) {
                Map<String, Object> rowData = new HashMap<>(16);
                Row row = sheetAt.getRow(i);
                // Physically missing rows are skipped and produce no map.
                if (row == null) {
                    continue;
                }
                for (Map.Entry<Integer, String> entry : header.entrySet()) {
                    Cell cell = row.getCell(entry.getKey());
                    // 未填写的单元格按空值处理
                    rowData.put(entry.getValue(), cell == null ? null
                            : (CellType.NUMERIC.equals(cell.getCellType()) ? BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString() : cell.getStringCellValue()));
                }
                result.add(rowData);
            }
            return result;
        } catch (IOException e) {
            // Only an IOException is turned into an "import failed" error here. Other exceptions
            // reach click's handler, and the finally block closes the workbook in both cases.
            log.error("getMapFromInputStream error:" + e);
            throw new KDBizException(ResManager.loadKDString("导入失败。", "ExchangeRateImportPlugin_29", "epm-epml-formplugin"));
        } finally {
            if (hssfWorkbook != null) {
                try {
                    hssfWorkbook.close();
                } catch (IOException e) {
                    log.error("close workbook error:" + e);
                }
            }
        }
    }

    /**
     * 校验文件格式是否正确
     * 找不到文件格式时，不做校验
     */
    private void checkFileType() {
        // If no type was cached, the check is skipped and parsing decides whether the file is
        // readable.
        String type = getPageCache().get(CACHEKEY_FILE_TYPE);
        if (type != null && !XLS_FILETYPE.contains(type)) {
            throw new KDBizException(ResManager.loadKDString("文件格式不正确或已损坏，请检查。", "ExchangeRateImportPlugin_30", "epm-epml-formplugin"));
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Each URL overwrites the same two cache keys, so after a multi-file upload only the last
        // file is imported.
        for (Object url : evt.getUrls()) {
            this.getPageCache().put(CACHEKEY_FILE_URL, (String) ((Map) url).get("url"));
            this.getPageCache().put(CACHEKEY_FILE_TYPE, (String) ((Map) url).get("type"));
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        // Both keys are cleared together, so OK then reports that data must be uploaded first.
        this.getPageCache().remove(CACHEKEY_FILE_URL);
        this.getPageCache().remove(CACHEKEY_FILE_TYPE);
    }
}
