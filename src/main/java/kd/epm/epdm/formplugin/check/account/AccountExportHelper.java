/*
 * Builds an Excel 97 (.xls) workbook of account records with POI, stores it in the platform temp
 * file cache and returns its URL. export picks the columns from the static header map: all of
 * them, or only the template keys for a blank template. It writes two header rows, the field keys
 * and then the localized labels, and adds dropdown validation to columns backed by enums. It then
 * writes one row per record and hands the workbook to writeFile. Every step uses the insertion
 * order of the header map, so column i means the same key in the header, the validation and the
 * data rows.
 */
package kd.epm.epdm.formplugin.check.account;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.check.AccountTypeEnum;
import kd.epm.epbs.common.check.ExchangeTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.model.DrCRDirectEnum;
import kd.epm.epbs.common.util.DateTimeUtils;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;

public class AccountExportHelper {

    /**
     * Field key to localized header label; the LinkedHashMap keeps insertion order, which fixes
     * the column order of every export.
     */
    private static Map<String, MultiLangEnumBridge> headerMap = new LinkedHashMap<>(16);
    /**
     * Keys kept when exporting a template, so a template has five columns and omits modifier and
     * modifytime.
     */
    private static List<String> templateHeader = Arrays.asList("number","name","accounttype","drcrdirect","exchange");
    static {
        headerMap.put("number", new MultiLangEnumBridge("编码", "AccountExportHelper_1", "epm-epml-formplugin"));
        headerMap.put("name", new MultiLangEnumBridge("名称", "AccountExportHelper_2", "epm-epml-formplugin"));
        headerMap.put("accounttype", new MultiLangEnumBridge("科目类型", "AccountExportHelper_3", "epm-epml-formplugin"));
        headerMap.put("drcrdirect", new MultiLangEnumBridge("余额方向", "AccountExportHelper_4", "epm-epml-formplugin"));
        headerMap.put("exchange", new MultiLangEnumBridge("折算汇率", "AccountExportHelper_5", "epm-epml-formplugin"));

        //其他属性
        headerMap.put("modifier", new MultiLangEnumBridge("最后修改人", "AccountExportHelper_7", "epm-epml-formplugin"));
        headerMap.put("modifytime", new MultiLangEnumBridge("最后修改时间", "AccountExportHelper_8", "epm-epml-formplugin"));

    }


    public static String export(Collection<DynamicObject> datas, String fileName, boolean isTemplate) throws IOException {
        HSSFWorkbook wb = new HSSFWorkbook();
        Sheet sheet = wb.createSheet("sheet1");

        //表头
        Map<String, MultiLangEnumBridge> expHeaderMap = new LinkedHashMap<>(16);
        // Iterates headerMap rather than templateHeader, so template columns keep headerMap order,
        // not list order.
        if (isTemplate) {
            headerMap.forEach((k,v)-> {
                if (templateHeader.contains(k)) {
                    expHeaderMap.put(k, v);
                }
            });
        } else {
            //导出查询结果
            expHeaderMap.putAll(headerMap);
        }

        // Returns 2 because the header takes rows 0 and 1, so data starts at row index 2, the same
        // row where the dropdown validation begins.
        int rowNum = AccountExportHelper.buildTableHeader(expHeaderMap, sheet, getCellStyle(wb));

        String[] keys = expHeaderMap.keySet().toArray(new String[0]);

        //设置下拉列表
        for (int i = 0; i < keys.length; i++) {
            // For keys without enum values, such as number or name, the array is empty and no
            // validation is added to that column.
            AccountExportHelper.setColumnFormatAsCombo(sheet, i,AccountExportHelper.getComboBoxData(keys[i]));
        }

        // A fresh style is needed because buildTableHeader set a grey fill on the style passed to
        // it; reusing that style would shade the data rows too.
        CellStyle cellCenterStyle = getCellStyle(wb);
        for (DynamicObject dyn : datas) {
            Row tempRow = sheet.createRow(rowNum++);
            // Height is in twentieths of a point, so 300 gives 15-point rows.
            tempRow.setHeight((short) 300);
            for (int i = 0; i < keys.length; i++) {
                Cell tempCell = tempRow.createCell(i);
                tempCell.setCellStyle(cellCenterStyle);
                // Every cell is written as text, including the formatted modify time; a record
                // whose accounttype code has no matching enum gets an empty cell.
                tempCell.setCellValue(getCellValue(keys[i],dyn));
            }
        }

        return writeFile(wb, fileName);
    }


    //写文件
    public static String writeFile(HSSFWorkbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            // The workbook is serialized fully into memory before anything reaches the cache, so
            // the cache receives the complete byte array as one stream.
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            // The file name is passed through appendXls, and the numeric argument 10000 is handed
            // to saveAsUrl as given; the returned URL is the result of export.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(appendXls(fileName), inStream, 1000 * 10);
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    private static String appendXls(String fileName) {
        // The check is case sensitive: "report" becomes "report.xls" and "a.xls" is unchanged, but
        // "A.XLS" becomes "A.XLS.xls"; null is returned as null.
        if (null != fileName && !fileName.endsWith(".xls")) {
            fileName = fileName + ".xls";
        }
        return fileName;
    }

    /**
     * Turns one field of a record into display text, mapping stored codes of enum-backed fields to
     * their names.
     */
    private static String getCellValue(String key,DynamicObject dyn) {
        if ("modifier".equals(key)) {
            // The dotted path reads the name of the referenced modifier rather than its id.
            return dyn.getString("modifier.name");
        }
        if ("modifytime".equals(key)) {
            return DateTimeUtils.format(dyn.getDate("modifytime"));
        }
        if ("accounttype".equals(key)) {
            AccountTypeEnum accounttype = AccountTypeEnum.getByCode(dyn.getString("accounttype"));
            if (null != accounttype) {
                // When the code matches no AccountTypeEnum, control falls through to the empty
                // string at the end.
                return accounttype.getName();
            }
        }else if ("drcrdirect".equals(key) ) {
            DrCRDirectEnum drcrdirect = DrCRDirectEnum.get(dyn.getString("drcrdirect"));
            return drcrdirect.getName();
        } else if ("exchange".equals(key)) {
            ExchangeTypeEnum exchange = ExchangeTypeEnum.getByCode(dyn.getString("exchange"));
            if (null != exchange) {
                return exchange.getName();
            }
        } else {
            // Plain fields such as number and name are read directly by their key.
            return dyn.getString(key);
        }
        // Reached only when an accounttype or exchange code matches no enum value.
        return "";
    }


    /**
     * POI为excel某列设置为下拉列表
     * @param sheet 工作表
     * @param columnNum 列数（第一列为0）
     * @param textList 列表内容
     */
    public static void setColumnFormatAsCombo(Sheet sheet, int columnNum, String[] textList) {
        // An empty list means the column gets no validation at all.
        if (textList.length == 0) {
            return;
        }
        DataValidationHelper dvHelper = sheet.getDataValidationHelper();
        if (dvHelper != null) {
            DataValidationConstraint dvConstraint = dvHelper.createExplicitListConstraint(textList);
            // Index 2 skips the two header rows; the range runs from there to row 500000 of this
            // single column.
            int index = 2;
            CellRangeAddressList addressList = new CellRangeAddressList(index, 500000, columnNum, columnNum);
            DataValidation validation = dvHelper.createValidation(dvConstraint, addressList);
            // Only XSSF validations get this call; export always passes an HSSF sheet, so the
            // branch does not run from there.
            if (validation instanceof XSSFDataValidation) {
                validation.setSuppressDropDownArrow(false);
            }
            validation.setShowPromptBox(true);
            // With the error box shown, Excel rejects typed values that are not in the list.
            validation.setShowErrorBox(true);
            sheet.addValidationData(validation);
        }
    }


    /**
     * 返回下拉菜单
     * @param key
     * @return
     */
    public static String[] getComboBoxData(String key) {
        List<String> result = new ArrayList<>(16);
        if ("accounttype".equals(key)) {
            // Collecting into a Set removes duplicate names, and the dropdown order then follows
            // the set's iteration rather than the enum declaration order.
            result.addAll(Arrays.stream(AccountTypeEnum.values()).map(AccountTypeEnum::getName).collect(Collectors.toSet()));
        }else if ("drcrdirect".equals(key)) {
            result.addAll(Arrays.stream(DrCRDirectEnum.values()).map(DrCRDirectEnum::getName).collect(Collectors.toSet()));
        }else if ("exchange".equals(key)) {
            result.addAll(Arrays.stream(ExchangeTypeEnum.values()).map(ExchangeTypeEnum::getName).collect(Collectors.toSet()));
        }
        // Returns an empty array for any other key, which setColumnFormatAsCombo treats as no
        // dropdown.
        return result.toArray(new String[0]);
    }



    /**
     * 生成表头
     * @param headerNameMap 表头map
     * @param sheet 工作表
     * @param cellCenterStyle 样式
     * @return
     */
    public static int buildTableHeader(Map<String, MultiLangEnumBridge> headerNameMap,Sheet sheet, CellStyle cellCenterStyle) {
        int rowNum = 0;
        // This changes the caller's style object in place, so that object should be used only for
        // header cells.
        cellCenterStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellCenterStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        for(int i = 0; i < headerNameMap.size(); i++) {
            // Width is in 1/256ths of a character, so 6000 is about 23 characters per column.
            sheet.setColumnWidth(i, 6000);
        }
        Row r1 = sheet.createRow(rowNum++);
        r1.setHeight((short) 300);
        String[] keys = headerNameMap.keySet().toArray(new String[0]);
        for (int i = 0; i < keys.length; i++) {
            Cell tempCell = r1.createCell(i);
            tempCell.setCellStyle(cellCenterStyle);
            // The first row holds the raw field keys, not labels.
            tempCell.setCellValue(keys[i]);
        }
        Row r2 = sheet.createRow(rowNum++);
        r2.setHeight((short) 400);
        MultiLangEnumBridge[] names = headerNameMap.values().toArray(new MultiLangEnumBridge[0]);
        for (int i = 0; i < names.length; i++) {
            Cell tempCell = r2.createCell(i);
            tempCell.setCellStyle(cellCenterStyle);
            // The second row holds each label in the current language, loaded at export time.
            tempCell.setCellValue(names[i].loadKDString());
        }
        return rowNum;
    }

    /**
     * 样式
     * @param wb
     * @return
     */
    public static CellStyle getCellStyle(HSSFWorkbook wb) {
        CellStyle cellCenterStyle = wb.createCellStyle();
        cellCenterStyle.setAlignment(HorizontalAlignment.CENTER);
        cellCenterStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // The locked flag matters only when the sheet is protected, which this code never does.
        cellCenterStyle.setLocked(true);
        cellCenterStyle.setWrapText(false);
        cellCenterStyle.setBorderBottom(BorderStyle.THIN);
        cellCenterStyle.setBorderLeft(BorderStyle.THIN);
        cellCenterStyle.setBorderTop(BorderStyle.THIN);
        cellCenterStyle.setBorderRight(BorderStyle.THIN);
        return cellCenterStyle;
    }
}
