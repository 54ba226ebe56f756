/*
 * Builds an Excel .xls export of exchange rates with Apache POI and returns a URL for it from the
 * platform's temporary file cache. The header takes two rows: field keys in the first, localized
 * column names in the second. After that comes one row per ExchangeRate, whose cells getCellValue
 * fills using the same key order. In template mode only the keys in templateHeader are kept, so
 * the sheet has no modifier or modify-time columns. The workbook is serialized in memory and
 * handed to saveAsUrl.
 */
package kd.epm.epdm.formplugin.check.scheme;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.check.ExchangeRate;
import kd.epm.epbs.business.check.ExchangeRateHelper;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.DateTimeUtils;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;

public class ExchangeRateExportHelper {

    /**
     * Insertion order of this LinkedHashMap is the column order of every export; it holds eight
     * keys, each with a localized caption.
     */
    private static Map<String, MultiLangEnumBridge> headerMap = new LinkedHashMap<>(16);

    /**
     * Six keys used for the downloadable template; the two audit columns (modifier, modifytime)
     * are left out.
     */
    private static List<String> templateHeader = Arrays.asList("scurrency", "tcurrency", "periodend", "average", "userdefine", "precision");

    static {
        headerMap.put("scurrency", new MultiLangEnumBridge("原币", "ExchangeRateExportHelper_1", "epm-epml-formplugin"));
        headerMap.put("tcurrency", new MultiLangEnumBridge("目标币", "ExchangeRateExportHelper_2", "epm-epml-formplugin"));
        headerMap.put("periodend", new MultiLangEnumBridge("期末汇率", "ExchangeRateExportHelper_3", "epm-epml-formplugin"));
        headerMap.put("average", new MultiLangEnumBridge("平均汇率", "ExchangeRateExportHelper_4", "epm-epml-formplugin"));
        headerMap.put("userdefine", new MultiLangEnumBridge("自定义汇率", "ExchangeRateExportHelper_6", "epm-epml-formplugin"));
        headerMap.put("precision", new MultiLangEnumBridge("精度", "ExchangeRateExportHelper_7", "epm-epml-formplugin"));
        headerMap.put("modifier", new MultiLangEnumBridge("最后修改人", "ExchangeRateExportHelper_8", "epm-epml-formplugin"));
        headerMap.put("modifytime", new MultiLangEnumBridge("最后修改时间", "ExchangeRateExportHelper_9", "epm-epml-formplugin"));
    }

    public static String export(List<ExchangeRate> datas, String periodNum, boolean isTemplate) throws IOException {
        // Name is the localized title, an underscore and periodNum; appendXls later adds the
        // ".xls" extension.
        String fileName = String.format("%s_%s", ResManager.loadKDString("汇率管理", "ExchangeRateExportHelper_10", "epm-epml-formplugin", new Object[0]), periodNum);
        HSSFWorkbook wb = new HSSFWorkbook();
        Sheet sheet = wb.createSheet("sheet1");
        // 处理下载模板
        Map<String, MultiLangEnumBridge> expHeaderMap = new LinkedHashMap<>(16);
        // Filtering iterates headerMap, not templateHeader, so template columns keep headerMap's
        // order.
        if (isTemplate) {
            headerMap.forEach((k, v) -> {
                if (templateHeader.contains(k)) {
                    expHeaderMap.put(k, v);
                }
            });
        } else {
            expHeaderMap.putAll(headerMap);
        }

        // buildTableHeader adds a grey fill to the style it receives, so a second, separate style
        // is created for data cells to keep them unfilled.
        int rowNum = buildTableHeader(expHeaderMap, sheet, getCellStyle(wb));
        //生成样式
        CellStyle cellCenterStyle = getCellStyle(wb);

        for (ExchangeRate rate : datas) {
            Row tempRow = sheet.createRow(rowNum++);
            // POI row height is in twentieths of a point, so 20 * 15 gives 15-point rows.
            tempRow.setHeight((short) (20 * 15));
            // Keys come from the same map as the header, so column i of a data row always lines up
            // with header column i.
            String[] keys = expHeaderMap.keySet().toArray(new String[0]);
            for (int i = 0; i < keys.length; i++) {
                Cell tempCell = tempRow.createCell(i);
                tempCell.setCellStyle(cellCenterStyle);
                tempCell.setCellValue(getCellValue(keys[i], rate));
            }
        }

        return writeFile(wb, fileName);
    }

    /**
     * Serializes the workbook to a byte array, wraps it as an input stream and stores it in the
     * temp file cache under the .xls name. The finally block closes both streams even when
     * saveAsUrl throws.
     */
    public static String writeFile(HSSFWorkbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray()); // 转换为输入Stream
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(appendXls(fileName), inStream, 10 * 1000);
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    /**
     * Example: "rates" becomes "rates.xls", "rates.xls" is unchanged, and null is returned as
     * null.
     */
    private static String appendXls(String fileName) {
        if (null != fileName && !fileName.endsWith(".xls"))
            fileName += ".xls";
        return fileName;
    }

    /**
     * Maps a column key to text: the three rates go through the shared ExchangeRateHelper decimal
     * format, and the modify time goes through DateTimeUtils. Any key not listed yields an empty
     * string.
     */
    private static String getCellValue(String key, ExchangeRate rate) {
        if ("scurrency".equals(key)) {
            return rate.getSourceCurrency();
        } else if ("tcurrency".equals(key)) {
            return rate.getTargetCurrency();
        } else if ("periodend".equals(key)) {
            return ExchangeRateHelper.getDecimalFormat().format(rate.getPeriodEndRate());
        } else if ("average".equals(key)) {
            return ExchangeRateHelper.getDecimalFormat().format(rate.getAverageRate());
        } else if ("userdefine".equals(key)) {
            return ExchangeRateHelper.getDecimalFormat().format(rate.getUserDefineRate());
        } else if ("precision".equals(key)) {
            return rate.getPrecision().toString();
        } else if ("modifier".equals(key)) {
            return rate.getModifyName();
        } else if ("modifytime".equals(key)) {
            return DateTimeUtils.format(rate.getModifyTime());
        }
        return "";
    }

    /**
     * Writes two header rows starting at row 0 and returns 2, the index where data rows begin. It
     * changes the passed style in place by adding a solid grey 25% fill.
     */
    public static int buildTableHeader(Map<String, MultiLangEnumBridge> headerNameMap, Sheet sheet, CellStyle cellCenterStyle) {
        int rowNum = 0;
        cellCenterStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellCenterStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        for (int i = 0; i < headerNameMap.size(); i++) {
            // Width is in 1/256 of a character, so 6000 is roughly 23 characters per column.
            sheet.setColumnWidth(i, 6000);// 设置列宽，256*字符数
        }

        // The first row carries the raw keys such as "scurrency", giving each column a fixed code
        // that does not depend on the language.
        Row r1 = sheet.createRow(rowNum++);
        r1.setHeight((short) (20 * 15));
        String[] keys = headerNameMap.keySet().toArray(new String[0]);
        for (int i = 0; i < keys.length; i++) {
            Cell tempCell = r1.createCell(i);
            tempCell.setCellStyle(cellCenterStyle);
            tempCell.setCellValue(keys[i]);
        }

        // The second row is taller (20 points) and shows each caption localized through
        // loadKDString.
        Row r2 = sheet.createRow(rowNum++);
        r2.setHeight((short) (20 * 20));
        MultiLangEnumBridge[] names = headerNameMap.values().toArray(new MultiLangEnumBridge[0]);
        for (int i = 0; i < names.length; i++) {
            Cell tempCell = r2.createCell(i);
            tempCell.setCellStyle(cellCenterStyle);
            tempCell.setCellValue(names[i].loadKDString());

        }
        return rowNum;
    }

    /**
     * Creates a new style on every call, so changes to one returned style do not affect another.
     * It gives centred, non-wrapping text, thin borders on all four sides and the locked flag.
     */
    public static CellStyle getCellStyle(HSSFWorkbook wb) {
        CellStyle cellCenterStyle = wb.createCellStyle();
        cellCenterStyle.setAlignment(HorizontalAlignment.CENTER);
        cellCenterStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cellCenterStyle.setLocked(true);
        cellCenterStyle.setWrapText(false);
        cellCenterStyle.setBorderBottom(BorderStyle.THIN);
        cellCenterStyle.setBorderLeft(BorderStyle.THIN);
        cellCenterStyle.setBorderTop(BorderStyle.THIN);
        cellCenterStyle.setBorderRight(BorderStyle.THIN);
        return cellCenterStyle;
    }

}
