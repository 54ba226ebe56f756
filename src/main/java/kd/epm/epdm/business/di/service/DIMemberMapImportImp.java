/*
 * Imports a member map's mapping rows from an uploaded Excel workbook into the ranges the caller
 * picked, one sheet per range. importData opens the file from the temp file cache and matches each
 * sheet to a range by the id in its first cell. importSheet maps header keys to columns, then
 * checks each row and builds a mapping from it. A built row takes over the id, version group and
 * sequence of a stored row with the same source members, and rows without an order get one in
 * fillOrders. Errors and the success count build up in fields across calls on one instance.
 */
package kd.epm.epdm.business.di.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.enums.DISrcrangePresetEnum;
import kd.epm.epdm.business.di.enums.MapScopeEnum;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.di.membermap.model.MemberMap;
import kd.epm.epdm.business.di.membermap.model.ModelInfo;
import kd.epm.epdm.business.di.membermap.model.SrcRange;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;
import kd.epm.epdm.common.spread.util.ComputeOprtEnum;

/**
 * Reads a member map's mappings from an uploaded Excel file written as the export writes it: each sheet
 * of a range given (its id in the first cell) gives a mapping row per row. A row needs a target member
 * (one the target's system has, or * or IGNORE) and a source member; a failing row is left out, with a
 * line saying why. A row whose source members a row of the range already has replaces it, unless the
 * range's rows are all replaced; rows without an order take the next hundred of their priority.
 */
public class DIMemberMapImportImp implements IDIImportService {

    /**
     * One line per failure. Sheet and row failures both land here; nothing clears it between
     * importData calls.
     */
    private final List<Object> errorMsgs = new ArrayList<>();

    /**
     * Counts every saved row, inserted or updated, summed over all sheets and calls.
     */
    private int successCount;

    @Override
    public void importData(String url, MemberMap memberMap, List<Long> srcRangeIds, boolean deleteBeforeSave) {
        // Closing the workbook and stream here covers every sheet, including those that are
        // skipped.
        try (InputStream in = open(url); Workbook workbook = WorkbookFactory.create(in)) {
            for (Sheet sheet : workbook) {
                Long rangeId = rangeIdOf(sheet);
                SrcRange range = memberMap.getAllSrcRanges().stream().filter(r -> r.getId().equals(rangeId)).findFirst().orElse(null);
                // A sheet is skipped when its id names no range of the map or a range the caller
                // did not pick. A null id finds no range, so the unboxing in the id comparison is
                // never reached.
                if (range == null || ((List<?>) srcRangeIds).stream().noneMatch(id -> ((Number) id).longValue() == rangeId)) {
                    continue;
                }
                importSheet(sheet, memberMap, range, deleteBeforeSave);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The uploaded file of the URL, read back by the config key and id it carries. */
    private static InputStream open(String url) {
        // The raw query is split on & and = without URL decoding, so a key or value is used
        // exactly as written. A parameter without = maps to an empty string.
        Map<String, String> query = new HashMap<>();
        String text = URI.create(url).getRawQuery();
        for (String param : text == null ? new String[0] : text.split("&")) {
            String[] pair = param.split("=", 2);
            query.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        TempFileCacheDownloadable cache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        TempFileCacheDownloadable.Content content = cache.get(query.get("configKey"), query.get("id"));
        if (content == null) {
            throw new KDBizException(ResManager.loadKDString("上传的文件已不存在，请重新上传。", "DIMemberMapImportImp_1", "epm-epml-business"));
        }
        return content.getInputStream();
    }

    /**
     * Returns null unless the first cell of the first row is all digits, so "12" gives 12 and
     * "12a" or a blank cell gives null.
     */
    private static Long rangeIdOf(Sheet sheet) {
        Row title = sheet.getRow(0);
        String id = title == null ? null : text(title.getCell(0));
        return id != null && id.matches("\\d+") ? Long.valueOf(id) : null;
    }

    private void importSheet(Sheet sheet, MemberMap memberMap, SrcRange range, boolean deleteBeforeSave) {
        List<FieldInfo> targets = memberMap.getTarModel().getFieldInfos();
        List<FieldInfo> sources = DIMemberMapExportImp.sourceFields(memberMap, range);
        Row keyRow = sheet.getRow(DIMemberMapExportImp.KEY_ROW);
        if (sources == null || keyRow == null) {
            errorMsgs.add(String.format(ResManager.loadKDString("工作表%s不是成员映射的引入模板。", "DIMemberMapImportImp_2", "epm-epml-business"), sheet.getSheetName()) + "\n");
            return;
        }
        // Maps each header text, such as tar!X, tar!X!name, src!X, order, weight or computeoprt,
        // to its column. If the same text appears twice, the later column wins.
        Map<String, Integer> columns = new HashMap<>();
        for (Cell cell : keyRow) {
            columns.put(text(cell), cell.getColumnIndex());
        }
        DIMemberMapHelper helper = DIMemberMapHelper.get();
        if (deleteBeforeSave) {
            helper.deleteGroupmap(Collections.singletonList(range.getId()));
        }
        Map<String, DynamicObject> existing = new HashMap<>();
        int seq = 0;
        // Loading happens after the optional delete, so only rows the helper still returns for the
        // range can be matched. seq starts at the highest stored dseq: with a stored maximum of 7,
        // new rows get 8, 9 and so on.
        for (DynamicObject row : helper.loadGroupmap(Collections.singletonList(range.getId()))) {
            existing.put(sourceKey(row), row);
            seq = Math.max(seq, row.getInt("dseq"));
        }
        // Rows of the preset public range get 100000 added to their level in fill.
        boolean isPublic = range.getIspreset() && DISrcrangePresetEnum.Public == DISrcrangePresetEnum.get(range.getNumber());
        List<DynamicObject> rows = new ArrayList<>();
        for (int r = DIMemberMapExportImp.KEY_ROW + 1; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            // Rows with every mapped column blank are skipped silently and do not count as errors.
            if (row == null || columns.values().stream().allMatch(c -> text(row.getCell(c)) == null)) {
                continue;
            }
            String error = check(memberMap.getTarModel(), targets, sources, columns, row);
            if (error != null) {
                // r + 1 turns the zero-based row index into the number Excel shows.
                errorMsgs.add(String.format(ResManager.loadKDString("工作表%1$s第%2$d行：%3$s", "DIMemberMapImportImp_3", "epm-epml-business"), sheet.getSheetName(), r + 1, error) + "\n");
                continue;
            }
            DynamicObject map = helper.createGroupmapDyn();
            fill(map, memberMap.getTarModel(), targets, sources, columns, row, isPublic);
            // Removing the match leaves existing holding only stored rows that were not matched,
            // which fillOrders then counts. A later sheet row with the same source key finds
            // nothing and gets a new id.
            DynamicObject old = existing.remove(sourceKey(map));
            map.set("id", old != null ? old.getPkValue() : ID.genLongId());
            // The id was set on the line before, so a new row's version group is its own new id.
            map.set("versiongroup", old != null ? old.get("versiongroup") : map.getPkValue());
            map.set("dseq", old != null ? old.getInt("dseq") : ++seq);
            map.set("srcrange", range.getId());
            rows.add(map);
        }
        // fillOrders must run after every row is built, because it needs the levels fill set and
        // the unmatched stored rows.
        fillOrders(rows, existing);
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        successCount += rows.size();
    }

    /** Why the row cannot be imported, or null. */
    private static String check(ModelInfo tarModel, List<FieldInfo> targets, List<FieldInfo> sources, Map<String, Integer> columns, Row row) {
        // A target value of * or IGNORE, in any case, counts as filled but skips the member
        // lookup.
        boolean anyTarget = false;
        for (FieldInfo target : targets) {
            String value = value(columns, row, "tar!" + target.getNumber());
            if (value == null) {
                continue;
            }
            anyTarget = true;
            if (!"*".equals(value) && !"IGNORE".equalsIgnoreCase(value) && memberName(tarModel, target, value) == null) {
                return String.format(ResManager.loadKDString("目标成员%s在目标体系中不存在。", "DIMemberMapImportImp_4", "epm-epml-business"), value);
            }
        }
        if (!anyTarget) {
            return ResManager.loadKDString("请填写目标成员。", "DIMemberMapImportImp_5", "epm-epml-business");
        }
        // At least one source dimension must have a value. Blank dimensions become empty members
        // in fill.
        if (sources.stream().allMatch(source -> value(columns, row, "src!" + source.getNumber()) == null)) {
            return ResManager.loadKDString("请填写源成员。", "DIMemberMapImportImp_6", "epm-epml-business");
        }
        String order = value(columns, row, "order");
        String weight = value(columns, row, "weight");
        // An order must parse as an int and a weight as a BigDecimal, so an order of "1.5" fails
        // while a weight of "1.5" passes. Checking here means the parses in fill cannot throw.
        try {
            if (order != null) {
                Integer.valueOf(order);
            }
            if (weight != null) {
                new BigDecimal(weight);
            }
        } catch (NumberFormatException e) {
            return ResManager.loadKDString("排序或权重不是有效的数字。", "DIMemberMapImportImp_7", "epm-epml-business");
        }
        return null;
    }

    /** The member of the target's system, as the sheet checks it; a dimension that cannot be checked stands. */
    private static Pair<String, String> memberName(ModelInfo tarModel, FieldInfo target, String value) {
        DIMemberMapHelper helper = DIMemberMapHelper.get();
        // For an Olap model the member is looked up by the target's own number. Otherwise it goes
        // through the data model's normal dimension, and a field with no such dimension returns a
        // pair whose name is null, so check accepts any value for it.
        if (DISrcrangePresetEnum.Olap.getForm().equals(tarModel.getModeltype())) {
            return helper.getDimMemberName(tarModel, target.getNumber(), value, null);
        }
        MDModel mdModel = helper.queryDataModelBizExt(tarModel.getModelid());
        FieldInfo dim = helper.getNormalDimFieldInfo(mdModel, target.getNumber());
        return dim == null ? Pair.onePair(value, null) : helper.getDimMemberName(tarModel, dim.getNumber(), value, mdModel);
    }

    private static void fill(DynamicObject map, ModelInfo tarModel, List<FieldInfo> targets, List<FieldInfo> sources, Map<String, Integer> columns, Row row, boolean isPublic) {
        String order = value(columns, row, "order");
        map.set("order", order == null ? null : Integer.valueOf(order));
        String oprt = value(columns, row, "computeoprt");
        // The text is matched first as an id and then as a symbol. A blank or unmatched text falls
        // back to PLUS.
        ComputeOprtEnum computeOprt = oprt == null ? ComputeOprtEnum.PLUS : ComputeOprtEnum.getEnumByid(oprt) != null ? ComputeOprtEnum.getEnumByid(oprt) : ComputeOprtEnum.getEnumBySymbol(oprt);
        map.set("computeoprt", computeOprt == null ? ComputeOprtEnum.PLUS.getIndex() : computeOprt.getIndex());
        String weight = value(columns, row, "weight");
        map.set("weight", weight == null ? BigDecimal.ONE : new BigDecimal(weight));
        int seq = 0;
        for (FieldInfo target : targets) {
            String number = value(columns, row, "tar!" + target.getNumber());
            // An entry is added for every target field, including a blank one, and its number then
            // stays null. The name comes from the lookup when it finds one, or else from the
            // sheet's name column.
            Pair<String, String> member = number == null || "*".equals(number) || "IGNORE".equalsIgnoreCase(number) ? null : memberName(tarModel, target, number);
            DynamicObject entry = map.getDynamicObjectCollection("isgrouptargmapentry").addNew();
            entry.set("tardimension", target.getId());
            entry.set("tarmembnumber", number);
            entry.set("tarmembname", member != null && member.p2 != null ? member.p2 : value(columns, row, "tar!" + target.getNumber() + "!name"));
            entry.set("seq", seq++);
        }
        seq = 0;
        Integer level = null;
        for (FieldInfo source : sources) {
            String text = value(columns, row, "src!" + source.getNumber());
            // For example, "in(A1,A2)" gives two entries with the INCLUDE scope, and an empty cell
            // gives one entry whose member is "". seq keeps running across dimensions.
            Pair<MapScopeEnum, List<String>> parsed = DIIntegrationUtil.parseSrcNumber(text);
            if (level == null) {
                // The level comes from the first source dimension only. A "*" there gives 9000,
                // and otherwise the level of the parsed scope is used.
                level = "*".equals(text) ? 9000 : parsed.p1.getLevel();
            }
            List<String> members = parsed.p2.isEmpty() ? Collections.singletonList("") : parsed.p2;
            for (String member : members) {
                DynamicObject entry = map.getDynamicObjectCollection("isgroupsrcmapentry").addNew();
                entry.set("srcdimension", source.getId());
                entry.set("srcmembnumber", member);
                entry.set("srcmembname", value(columns, row, "src!" + source.getNumber() + "!name"));
                entry.set("scope", parsed.p1.getIndex());
                entry.set("seq", seq++);
            }
        }
        map.set("level", (level == null ? MapScopeEnum.EQUALS.getLevel() : level) + (isPublic ? 100000 : 0));
    }

    /** Rows without an order take the next hundred above the highest order of their priority. */
    private static void fillOrders(List<DynamicObject> rows, Map<String, DynamicObject> others) {
        // Holds the highest order per level, taken from the new rows and the unmatched stored
        // rows.
        Map<Integer, Integer> maxOrders = new HashMap<>();
        List<DynamicObject> all = new ArrayList<>(rows);
        all.addAll(others.values());
        for (DynamicObject row : all) {
            if (row.get("order") != null) {
                maxOrders.merge(row.getInt("level"), row.getInt("order"), Math::max);
            }
        }
        for (DynamicObject row : rows) {
            if (row.get("order") == null) {
                // Rounds up to the next hundred and records it, so unordered rows in one level
                // step by 100. For example, with a maximum of 250 the rows get 300, then 400. A
                // level with no orders starts at 100.
                int next = (maxOrders.getOrDefault(row.getInt("level"), 0) / 100 + 1) * 100;
                maxOrders.put(row.getInt("level"), next);
                row.set("order", next);
            }
        }
    }

    /** The source members of a mapping row, dimension by dimension. */
    private static String sourceKey(DynamicObject map) {
        // Entries are joined in collection order, dimension:scope:member with | between them. The
        // same members in another order give a different key.
        return map.getDynamicObjectCollection("isgroupsrcmapentry").stream()
                .map(src -> src.getLong("srcdimension") + ":" + src.getString("scope") + ":" + src.getString("srcmembnumber")).collect(Collectors.joining("|"));
    }

    private static String value(Map<String, Integer> columns, Row row, String key) {
        Integer column = columns.get(key);
        // A header missing from the sheet reads as null, the same as a blank cell.
        return column == null ? null : text(row.getCell(column));
    }

    private static String text(Cell cell) {
        if (cell == null) {
            return null;
        }
        // DataFormatter returns the text as the cell displays it, so a numeric cell showing 12
        // reads as "12". The result is trimmed, and blank text becomes null.
        String text = new DataFormatter().formatCellValue(cell).trim();
        return text.isEmpty() ? null : text;
    }

    @Override
    public List<Object> getErrorMsgs() {
        return errorMsgs;
    }

    @Override
    public Integer getSuccessCount() {
        return successCount;
    }
}
