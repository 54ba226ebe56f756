/*
 * Builds an XSSFWorkbook from a member map in one pass over its ranges. Each range's fields are
 * checked by sourceFields, its column list is built once by columns, and when data is wanted each
 * mapping row is flattened by values into key-to-text pairs placed under the matching key column.
 * Errors collect on the instance across calls.
 */
package kd.epm.epdm.business.di.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.di.membermap.model.MemberMap;
import kd.epm.epdm.business.di.membermap.model.ModelInfo;
import kd.epm.epdm.business.di.membermap.model.SrcRange;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

/**
 * Writes a member map's mappings to Excel, a sheet per source range (folders left out): the range's id
 * and text in the first row, the captions in the second, the keys the import reads in the third
 * ("order", "computeoprt", "weight", "tar!FIELD", "src!FIELD", a name column "...!name" after each), then
 * a row per mapping row. A range whose source fields its model no longer has is left out, with an error.
 */
public class DIMemberMapExportImp implements IDIExportService {

    /**
     * Zero-based, so the keys sit in the third row and data rows start at index 3.
     */
    public static final int KEY_ROW = 2;

    /**
     * Never cleared, so reusing one exporter keeps the messages of earlier exports.
     */
    private final List<String> errors = new ArrayList<>();

    public List<String> getErrors() {
        return errors;
    }

    @Override
    public XSSFWorkbook exportTemplate(MemberMap memberMap) {
        return export(memberMap, null, false);
    }

    /** The workbook of the ranges given, with their mapping rows. */
    public XSSFWorkbook exportData(MemberMap memberMap, List<Long> srcRangeIds) {
        return export(memberMap, srcRangeIds, true);
    }

    /**
     * A null srcRangeIds means every range that isn't a folder.
     */
    private XSSFWorkbook export(MemberMap memberMap, List<Long> srcRangeIds, boolean withData) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        for (SrcRange range : memberMap.getAllSrcRanges()) {
            // && binds before ||, so folders are always skipped and the id list filters only when
            // it is given.
            if (range.getIsfolder() || srcRangeIds != null && !srcRangeIds.contains(range.getId())) {
                continue;
            }
            List<FieldInfo> sources = sourceFields(memberMap, range);
            if (sources == null) {
                errors.add(String.format(ResManager.loadKDString("来源范围%s的来源字段已不在其模型中，未引出。", "DIMemberMapExportImp_1", "epm-epml-business"), range.getText()));
                continue;
            }
            List<FieldInfo> targets = memberMap.getTarModel().getFieldInfos();
            // Both the map's flag and an account field among the targets are needed. Otherwise
            // values still holds computeoprt and weight, but no column reads them.
            boolean computeOprt = memberMap.isComputeOprt() && targets.stream().anyMatch(t -> DIIntegrationUtil.isAccount(memberMap.getTarModel(), t.getNumber()));
            Sheet sheet = workbook.createSheet(sheetName(workbook, range));
            Row title = sheet.createRow(0);
            title.createCell(0).setCellValue(String.valueOf(range.getId()));
            title.createCell(1).setCellValue(range.getText());
            List<String[]> columns = columns(targets, sources, computeOprt);
            Row captions = sheet.createRow(1);
            Row keys = sheet.createRow(KEY_ROW);
            for (int i = 0; i < columns.size(); i++) {
                captions.createCell(i).setCellValue(columns.get(i)[1]);
                keys.createCell(i).setCellValue(columns.get(i)[0]);
            }
            if (withData) {
                int rowIndex = KEY_ROW + 1;
                for (DynamicObject map : DIMemberMapHelper.get().loadGroupmap(Collections.singletonList(range.getId()))) {
                    Row row = sheet.createRow(rowIndex++);
                    Map<String, String> values = values(map, targets, sources);
                    for (int i = 0; i < columns.size(); i++) {
                        // Keys with no value get no cell, leaving blanks, for example a source
                        // field with no entries in this row.
                        String value = values.get(columns.get(i)[0]);
                        if (value != null) {
                            row.createCell(i).setCellValue(value);
                        }
                    }
                }
            }
        }
        return workbook;
    }

    /** The range's source fields (the target's for the public range), null when some are gone. */
    static List<FieldInfo> sourceFields(MemberMap memberMap, SrcRange range) {
        // A range with no source model, or with model id 0, is the public range and uses the
        // target model's fields.
        ModelInfo model = range.getSrcmodel() == null || range.getSrcmodel().getModelid() == 0L ? memberMap.getTarModel() : range.getSrcmodel();
        List<String> wanted = model.getFields().stream().filter(f -> !"$metric$".equals(f)).collect(Collectors.toList());
        // "$metric$" is not counted. For example, fields [a, b, $metric$] want 2 infos, and only 1
        // built info returns null.
        if (model.getFieldInfos().size() < wanted.size()) {
            return null;
        }
        return model.getFieldInfos();
    }

    /** The columns: key and caption each. */
    static List<String[]> columns(List<FieldInfo> targets, List<FieldInfo> sources, boolean computeOprt) {
        // Order: order, then computeoprt and weight when asked, then a code and a name column per
        // target field, then per source field. One target and one source without compute gives 5
        // columns.
        List<String[]> columns = new ArrayList<>();
        columns.add(new String[]{"order", ResManager.loadKDString("执行顺序", "DIMemberMapExportImp_2", "epm-epml-business")});
        if (computeOprt) {
            columns.add(new String[]{"computeoprt", ResManager.loadKDString("计算关系", "DIMemberMapExportImp_3", "epm-epml-business")});
            columns.add(new String[]{"weight", ResManager.loadKDString("权重", "DIMemberMapExportImp_4", "epm-epml-business")});
        }
        for (FieldInfo field : targets) {
            columns.add(new String[]{"tar!" + field.getNumber(), String.format(ResManager.loadKDString("目标%s编码", "DIMemberMapExportImp_5", "epm-epml-business"), field.getName())});
            columns.add(new String[]{"tar!" + field.getNumber() + "!name", String.format(ResManager.loadKDString("目标%s名称", "DIMemberMapExportImp_6", "epm-epml-business"), field.getName())});
        }
        for (FieldInfo field : sources) {
            columns.add(new String[]{"src!" + field.getNumber(), String.format(ResManager.loadKDString("源%s编码", "DIMemberMapExportImp_7", "epm-epml-business"), field.getName())});
            columns.add(new String[]{"src!" + field.getNumber() + "!name", String.format(ResManager.loadKDString("源%s名称", "DIMemberMapExportImp_8", "epm-epml-business"), field.getName())});
        }
        return columns;
    }

    private static Map<String, String> values(DynamicObject map, List<FieldInfo> targets, List<FieldInfo> sources) {
        Map<String, String> values = new HashMap<>();
        values.put("order", map.getString("order"));
        values.put("computeoprt", map.getString("computeoprt"));
        // stripTrailingZeros with toPlainString writes 1.5000 as "1.5" and 100 as "100", not
        // "1E+2".
        values.put("weight", map.get("weight") == null ? null : map.getBigDecimal("weight").stripTrailingZeros().toPlainString());
        for (DynamicObject tar : map.getDynamicObjectCollection("isgrouptargmapentry")) {
            // A target entry whose dimension is not among the target fields is skipped, and a
            // later entry for the same dimension overwrites an earlier one.
            targets.stream().filter(t -> t.getId() == tar.getLong("tardimension")).findFirst().ifPresent(t -> {
                values.put("tar!" + t.getNumber(), tar.getString("tarmembnumber"));
                values.put("tar!" + t.getNumber() + "!name", tar.getString("tarmembname"));
            });
        }
        for (FieldInfo source : sources) {
            List<DynamicObject> entries = map.getDynamicObjectCollection("isgroupsrcmapentry").stream()
                    .filter(src -> src.getLong("srcdimension") == source.getId()).collect(Collectors.toList());
            if (!entries.isEmpty()) {
                // The code cell joins all entries of the field through getSrcNumber, but the name
                // comes from the first entry only.
                values.put("src!" + source.getNumber(), DIIntegrationUtil.getSrcNumber(entries));
                values.put("src!" + source.getNumber() + "!name", entries.get(0).getString("srcmembname"));
            }
        }
        return values;
    }

    private static String sheetName(XSSFWorkbook workbook, SrcRange range) {
        // createSafeSheetName replaces characters Excel forbids and caps the name at 31
        // characters.
        String base = WorkbookUtil.createSafeSheetName(range.getText() == null ? String.valueOf(range.getId()) : range.getText());
        // Cut to 28 characters. On a clash the base is cut to 26 and "_2", "_3" and so on are
        // added until the name is free, for example "Sales" then "Sales_2".
        String name = base.length() > 28 ? base.substring(0, 28) : base;
        for (int i = 2; workbook.getSheet(name) != null; i++) {
            name = (base.length() > 26 ? base.substring(0, 26) : base) + "_" + i;
        }
        return name;
    }
}
