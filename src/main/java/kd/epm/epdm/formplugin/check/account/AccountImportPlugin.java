/*
 * Imports accounts from an uploaded Excel workbook into the account catalog given as the form's
 * "catalog" parameter, or returns a workbook of per-row errors. afterUpload stores the uploaded
 * file's URL and type in the page cache, and afterRemove clears them. The OK click reads them
 * back, parses the first sheet into row maps and validates every row. If all rows pass, new and
 * changed accounts are saved together; if any row fails, nothing is saved and all rows are
 * exported with their error text for download. A second button downloads an empty template, and a
 * file must be uploaded before OK or the click fails with a business error.
 */
package kd.epm.epdm.formplugin.check.account;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.check.AccountTypeEnum;
import kd.epm.epbs.common.check.ExchangeTypeEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.model.DrCRDirectEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.DynUtils;
import kd.epm.epbs.common.util.IDUtils;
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
 * The plugin registers itself as the upload listener of its own attachment panel, so the upload
 * callbacks and the click handler share one page cache.
 */
public class AccountImportPlugin extends AbstractBaseFormPlugin implements UploadListener {

    /**
     * Maps a column key to its localized header for the error workbook. Insertion order fixes the
     * column order, so errorInfo is column 0. It also keeps export, the header builder and the
     * per-column combo setup on the same indices.
     */
    private static Map<String, MultiLangEnumBridge> errorHeaderMap = new LinkedHashMap<>(16);

    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, AccountImportPlugin.class);

    static {
        errorHeaderMap.put("errorInfo", new MultiLangEnumBridge("错误信息", "AccountImportPlugin_1", "epm-epml-formplugin"));
        errorHeaderMap.put("number", new MultiLangEnumBridge("编码", "AccountImportPlugin_2", "epm-epml-formplugin"));
        errorHeaderMap.put("name", new MultiLangEnumBridge("名称", "AccountImportPlugin_3", "epm-epml-formplugin"));
        errorHeaderMap.put("accounttype", new MultiLangEnumBridge("科目类型", "AccountImportPlugin_4", "epm-epml-formplugin"));
        errorHeaderMap.put("drcrdirect", new MultiLangEnumBridge("余额方向", "AccountImportPlugin_5", "epm-epml-formplugin"));
        errorHeaderMap.put("exchange", new MultiLangEnumBridge("折算汇率", "AccountImportPlugin_6", "epm-epml-formplugin"));
    }

    private static final String BTNOK = "btnok";
    private static final String ATTACHMENTPANELAP = "attachmentpanelap";
    /**
     * Page cache keys written by afterUpload, removed by afterRemove and read by the OK click.
     */
    private static final String CACHEKEY_FILE_TYPE = "file_type";
    private static final String CACHEKEY_FILE_URL = "file_url";

    /**
     * The type string recorded at upload must equal one of these exactly; checkFileType lets a
     * null type through.
     */
    private static final List<String> XLS_FILETYPE = Arrays.asList("xls","xlsx");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // "btn_tmpl" is the template download button handled in click.
        this.addClickListeners(BTNOK,"btn_tmpl");
        AttachmentPanel attach = this.getControl(ATTACHMENTPANELAP);
        // Without this listener afterUpload never runs, and the OK click always finds no file URL.
        attach.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast assumes every registered click source is a Button.
        String key = ((Button)evt.getSource()).getKey();
        if (BTNOK.equals(key)){
            //读取数据
            TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable)CacheFactory.getCommonCacheFactory().getTempFileCache();
            try {
                // Null means nothing was uploaded, or the upload was removed again.
                String fileUrl = (String)getPageCache().get(CACHEKEY_FILE_URL);
                if(fileUrl==null){
                    throw new KDBizException(ResManager.loadKDString("请先上传导入数据。","AccountImportPlugin_8","epm-epml-formplugin"));
                }
                this.checkFileType();
                // The file URL's query string is split on "&" and then "=". For example,
                // "...?configKey=k&id=42" yields {configKey=k, id=42}, the key pair used to fetch
                // the cached file. A parameter without "=" throws here and ends up in the outer
                // catch.
                String[] reqParams = new URL(fileUrl).getQuery().split("&");
                Map<String,String> map = new HashMap<>(reqParams.length);
                for (String param : reqParams) {      //读取请求中的参数，如 id, configKey
                    String[] p = param.split("=");
                    map.put(p[0],p[1]);
                }
                TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id")); //读取缓存的excel文件
                List<Map<String, Object>> data;
                // Try-with-resources closes the cached file's stream even when parsing throws.
                try (InputStream inputStream = content.getInputStream()) {
                    data = this.getMapFromInputStream(inputStream);
                }
                // The list is empty when the sheet's last row index is below 2, or when every data
                // row is physically absent.
                if(data.isEmpty()){
                    throw new KDBizException(ResManager.loadKDString("导入文件为空。","AccountImportPlugin_9","epm-epml-formplugin"));
                }

                // validData also writes an errorInfo entry into every row map, which export later
                // writes as the first column.
                boolean validResult = validData(data);
                if (validResult) {
                    //所有数据都能校验通过
                    Long catalogId = IDUtils.toLong2(this.getFormCustomParam("catalog"));
                    DynamicObject catalogDyn =  BusinessDataServiceHelper.newDynamicObject("epml_account_catalog");
                    catalogDyn.set("id", catalogId);
                    long currUserId = RequestContext.get().getCurrUserId();

                    DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
                    user.set("id", currUserId);

                    Date now = TimeServiceHelper.now();
                    //已有科目
                    Map<String, DynamicObject> accountMap = Arrays.stream(BusinessDataServiceHelper.load("epml_account",
                            String.join(",", DynUtils.getDynamicTypeProperties("epml_account")),
                            new QFilter[]{new QFilter("catalog", "=", catalogId)}))
                            .collect(Collectors.toMap(k -> k.getString("number"), v -> v, (v1, v2) -> v1));

                    List<DynamicObject> newSave = new ArrayList<>(16);
                    List<DynamicObject> newUpdate = new ArrayList<>(16);
                    //科目行号增长
                    int sequence = accountMap.size();
                    for (Map<String, Object> m : data) {
                        AccountTypeEnum typeEnum = AccountTypeEnum.getByName(m.get("accounttype").toString().trim());
                        DrCRDirectEnum directEnum = DrCRDirectEnum.getByName(m.get("drcrdirect").toString().trim());
                        ExchangeTypeEnum exchange = ExchangeTypeEnum.getByName(m.get("exchange").toString().trim());
                        // After validData has passed, all three lookups succeed for every row; a
                        // row failing them is skipped without a message.
                        if (typeEnum != null && directEnum != null && exchange != null) {
                            String number = m.get("number").toString().trim();
                            // Numbers are compared after trimming. validData rejects repeated
                            // trimmed numbers within the file, so each existing account is updated
                            // at most once.
                            if (accountMap.containsKey(number)) {
                                //更新操作
                                DynamicObject updateData = accountMap.get(number);
                                updateData.set("name", new LocaleString(m.get("name").toString().trim()));
                                updateData.set("accounttype", typeEnum.getCode());
                                updateData.set("drcrdirect", directEnum.getIndex());
                                updateData.set("exchange", exchange.getCode());
                                updateData.set("catalog", catalogDyn);
                                updateData.set("modifier", user);
                                updateData.set("modifytime", now);
                                newUpdate.add(updateData);
                            } else {
                                DynamicObject newData = BusinessDataServiceHelper.newDynamicObject("epml_account");
                                newData.set("number", number);
                                newData.set("name", new LocaleString(m.get("name").toString().trim()));
                                newData.set("accounttype", typeEnum.getCode());
                                newData.set("drcrdirect", directEnum.getIndex());
                                newData.set("exchange", exchange.getCode());
                                sequence++;
                                newData.set("sequence", sequence);
                                newData.set("catalog", catalogDyn);
                                newData.set("modifier", currUserId);
                                newData.set("modifytime", now);
                                newData.set("creater", currUserId);
                                newData.set("createtime", now);
                                newSave.add(newData);
                            }
                        }
                    }

                    //保存
                    TXUtils.required(tx -> {
                        if (!newUpdate.isEmpty()) {
                            SaveServiceHelper.save(newUpdate.toArray(new DynamicObject[0]));
                        }
                        if (!newSave.isEmpty()) {
                            SaveServiceHelper.save(newSave.toArray(new DynamicObject[0]));
                        }
                    });
                    OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), this.getView().getEntityId(), OperationTypeEnum.IMPORT,
                            new MultiLangEnumBridge("导入科目成功。", "AccountImportPlugin_10", "epm-epml-formplugin"), "");
                    // Success is shown on the parent view because this import view closes right
                    // after.
                    this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("导入科目成功。","AccountImportPlugin_10","epm-epml-formplugin"));
                    this.getView().close();
                } else {
                    //导出数据
                    String url = export(data);
                    if (StringUtils.isNotEmpty(url)) {
                        IClientViewProxy clientProxy = this.getView().getService(IClientViewProxy.class);
                        clientProxy.addAction("download", url);
                        OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), this.getView().getEntityId(), OperationTypeEnum.IMPORT,
                                new MultiLangEnumBridge("导入完成，存在导入失败情况，详情请查看附件。", "AccountImportPlugin_11", "epm-epml-formplugin"), "");
                    }
                    if(this.getView().getParentView()!=null){
                        this.getView().getParentView().showErrorNotification(ResManager.loadKDString("导入完成，存在导入失败情况，详情请查看附件。","AccountImportPlugin_11","epm-epml-formplugin"));
                    }
                    this.getView().close();
                }
            } catch (Exception e) {
                log.error("file import error", e);
                throw new KDBizException(String.format(ResManager.loadKDString("导入失败:%s","AccountImportPlugin_12","epm-epml-formplugin"),e.getMessage()));
            }
        }else if("btn_tmpl".equals(key)){
            try {
                // The template comes from an empty row list; the file name is the localized
                // template title.
                String url = AccountExportHelper.export(new ArrayList<>(16),ResManager.loadKDString("会计科目导入模板","AccountImportPlugin_13","epm-epml-formplugin"),true);
                if (StringUtils.isNotEmpty(url)) {
                    IClientViewProxy clientProxy = this.getView().getService(IClientViewProxy.class);
                    clientProxy.addAction("download", url);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Builds an .xls (HSSF) workbook. buildTableHeader returns the first free row index, where the
     * data rows start.
     */
    private String export(List<Map<String, Object>> data) throws IOException {
        String fileName = String.format("%1$s_%2$s",ResManager.loadKDString("引入失败","AccountImportPlugin_14","epm-epml-formplugin"), ResManager.loadKDString("会计科目","AccountImportPlugin_15","epm-epml-formplugin"));
        HSSFWorkbook wb = new HSSFWorkbook();
        Sheet sheet = wb.createSheet("sheet1");

        int rowNum = AccountExportHelper.buildTableHeader(errorHeaderMap, sheet, AccountExportHelper.getCellStyle(wb));
        // 设置下拉列表
        String[] keys = errorHeaderMap.keySet().toArray(new String[0]);
        for (int i = 0; i < keys.length; i++) {
            AccountExportHelper.setColumnFormatAsCombo(sheet, i, AccountExportHelper.getComboBoxData(keys[i]));
        }


        // Two separate style objects are needed: changing the font and alignment of the error
        // style must not alter the style of the other columns.
        CellStyle cellCenterStyle = AccountExportHelper.getCellStyle(wb);
        CellStyle errorCenterStyle = AccountExportHelper.getCellStyle(wb);
        Font font = wb.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        errorCenterStyle.setFont(font);
        errorCenterStyle.setAlignment(HorizontalAlignment.LEFT);
        for (Map<String, Object> entry : data) {
            Row tempRow = sheet.createRow(rowNum++);
            // POI row height is in twentieths of a point, so 300 is 15 pt.
            tempRow.setHeight((short) 300);
            for (int i = 0; i < keys.length; i++) {
                Cell tempCell = tempRow.createCell(i);
                tempCell.setCellStyle("errorInfo".equals(keys[i])? errorCenterStyle : cellCenterStyle); // 设置每一列的cellstyle
                String cellValue;
                // 缺失的内容置为空。
                cellValue = entry.get(keys[i]) == null ? "" : entry.get(keys[i]).toString();

                tempCell.setCellValue(cellValue);
            }
        }
        // Returns the helper's URL for the written file; the caller adds a download action only
        // when it is non-empty.
        return AccountExportHelper.writeFile(wb, fileName);
    }

    /**
     * Every row gets an errorInfo string, empty when the row is valid. The result is true only if
     * no row produced a message. An AtomicBoolean is used because the lambda cannot reassign a
     * local.
     */
    private boolean validData(List<Map<String, Object>> data) {
        //校验是否通过
        AtomicBoolean isPass = new AtomicBoolean(true);
        if (!data.isEmpty()) {
            //只填写了不符合规范的提示
            Set<String> accountNumSet = new HashSet<>(16);
            data.forEach(map -> {
                StringBuilder msg = new StringBuilder(16);
                try{
                    Object number = map.get("number");
                    Object name = map.get("name");
                    Object accountType = map.get("accounttype");
                    Object drcrdirect = map.get("drcrdirect");
                    Object exchange = map.get("exchange");
                    if (number == null || StringUtils.isEmpty(number.toString().trim())) {
                        msg.append(ResManager.loadKDString("编码不能为空。", "AccountImportPlugin_16", "epm-epml-formplugin")).append("\n");
                    } else {
                        if (!accountNumSet.add(number.toString().trim())) {
                            msg.append(ResManager.loadKDString("导入文件里科目编码%s重复。", "AccountImportPlugin_17", "epm-epml-formplugin", number.toString())).append("\n");
                        }
                    }
                    if (name == null || StringUtils.isEmpty(name.toString().trim())) {
                        msg.append(ResManager.loadKDString("名称不能为空。", "AccountImportPlugin_18", "epm-epml-formplugin")).append("\n");
                    }
                    // Balance direction is checked only when the account type is present and
                    // recognized, so a row with a bad type gets no direction message even if the
                    // direction is missing too.
                    if (accountType == null) {
                        msg.append(ResManager.loadKDString("科目类型不能为空。", "AccountImportPlugin_19", "epm-epml-formplugin")).append("\n");
                    } else {
                        AccountTypeEnum typeEnum = AccountTypeEnum.getByName(accountType.toString().trim());
                        if (typeEnum == null) {
                            msg.append(ResManager.loadKDString("科目类型填写错误。", "AccountImportPlugin_20", "epm-epml-formplugin"));
                        } else{
                            if (drcrdirect == null) {
                                msg.append(ResManager.loadKDString("余额方向不能为空。", "AccountImportPlugin_21", "epm-epml-formplugin"));
                            } else {
                                DrCRDirectEnum directEnum = DrCRDirectEnum.getByName(drcrdirect.toString().trim());
                                if (directEnum == null) {
                                    msg.append(ResManager.loadKDString("余额方向填写错误。", "AccountImportPlugin_22", "epm-epml-formplugin"));
                                }else if((typeEnum==AccountTypeEnum.cash_in||typeEnum==AccountTypeEnum.cash_out) && directEnum!=DrCRDirectEnum.NONE){
                                    //现金流量表科目必须设置为 无
                                    msg.append(ResManager.loadKDString("现金类科目余额方向只能为“无”","AccountImportPlugin_23","epm-epml-formplugin"));
                                }
                            }
                        }
                    }
                    if (exchange == null) {
                        msg.append(ResManager.loadKDString("折算汇率不能为空。", "AccountImportPlugin_24", "epm-epml-formplugin"));
                    } else {
                        ExchangeTypeEnum exchangeTypeEnum = ExchangeTypeEnum.getByName(exchange.toString().trim());
                        if (exchangeTypeEnum == null) {
                            msg.append(ResManager.loadKDString("折算汇率填写错误。", "AccountImportPlugin_25", "epm-epml-formplugin"));
                        }
                    }
                }catch (Exception e){
                    msg.append(ResManager.loadKDString("当前行数据解析异常。","AccountImportPlugin_28","epm-epml-formplugin"));
                }
                map.put("errorInfo", msg.toString());
                // Once one row fails, the flag stays false for the rest of the rows.
                isPass.set(isPass.get() && (msg.length() == 0));
            });
        }
        return isPass.get();
    }

    /**
     * WorkbookFactory reads both .xls and .xlsx. Row 0 supplies the keys and row 1 is skipped, so
     * data starts at row index 2. Each row map is keyed by the literal text of row 0, so the
     * lookups by "number", "name" and the other fields find values only when row 0 holds these
     * keys.
     */
    private List<Map<String, Object>> getMapFromInputStream(InputStream inputStream) {
        List<Map<String, Object>> result = new LinkedList<>();
        Workbook hssfWorkbook = null;
        try {
            hssfWorkbook = WorkbookFactory.create(inputStream);
            // 读取第一个sheet
            Sheet sheetAt = hssfWorkbook.getSheetAt(0);
            // getLastRowNum is zero-based; below 2 means the sheet has no row past the two header
            // rows.
            if (sheetAt.getLastRowNum() < 2) {
                return result;
            }
            Map<Integer, String> header = new HashMap<>(16); //收集表头
            //假设第一行为表头
            sheetAt.getRow(0).forEach(c -> header.put(c.getColumnIndex(), c.getStringCellValue()));
            for (int i = 2; i <= sheetAt.getLastRowNum(); i++) {
                Map<String, Object> rowData = new HashMap<>(16);
                Row row = sheetAt.getRow(i);
                // Absent rows are skipped. A present row with no cells under the header columns
                // still becomes an empty map, which validData flags as missing every field.
                if (row == null) {
                    continue;
                }
                for (Map.Entry<Integer, String> entry : header.entrySet()) {
                    Cell cell = row.getCell(entry.getKey());
                    if (cell != null){
                        // A numeric cell is read as the number's text, without a trailing ".0" (1001, not
                        // "1001.0"). Missing cells leave no key at all, and validData treats that as an empty field.
                        rowData.put(entry.getValue(), CellType.NUMERIC.equals(cell.getCellType()) ? java.math.BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString() : cell.getStringCellValue());
                    }
                }
                result.add(rowData);
            }
        } catch (IOException e) {
            log.error("getMapFromInputStream error:" + e);
            throw new KDBizException(ResManager.loadKDString("导入失败。", "AccountImportPlugin_29", "epm-epml-formplugin"));
        } finally {
            // The workbook is closed in all cases; a failure to close is only logged, and the
            // parsed result is still returned.
            if (hssfWorkbook != null) {
                try {
                    hssfWorkbook.close();
                } catch (IOException e) {
                    log.error("getMapFromInputStream close error:" + e);
                }
            }
        }
        return result;
    }

    /**
     * Rejects an upload whose recorded type is neither "xls" nor "xlsx"; when no type was
     * recorded, the file is accepted here.
     */
    private void checkFileType(){
        String type = (String)getPageCache().get(CACHEKEY_FILE_TYPE);
        if(type!=null && !XLS_FILETYPE.contains(type)){
            throw new KDBizException(ResManager.loadKDString("文件格式不正确或已损坏，请检查。","AccountImportPlugin_30","epm-epml-formplugin"));
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Each URL entry overwrites the previous one, so with several files only the last one is
        // imported.
        for(Object url :evt.getUrls()){
            getPageCache().put(CACHEKEY_FILE_URL,(String)((java.util.Map)url).get("url"));
            getPageCache().put(CACHEKEY_FILE_TYPE,(String)((java.util.Map)url).get("type"));
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        // Clearing both keys makes a later OK click report that nothing was uploaded.
        getPageCache().remove(CACHEKEY_FILE_URL);
        getPageCache().remove(CACHEKEY_FILE_TYPE);
    }
}
