package kd.epm.epdm.business.voucher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.coderule.CodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPMDVoucherDescConstant;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.common.service.EPDMDBService;

/**
 * Vouchers as the voucher model keeps them: a row of epdm_voucherdesc per voucher line, each with its
 * voucher's header values (a header field "x" as "xrow"). A voucher is the lines of the same unique key:
 * its number, org, period and booked date.
 */
public class EPMDVoucherHelper {

    public static final String DESC_ENTITY = "epdm_voucherdesc";

    private static final String VOUCHER_ENTITY = "epdm_voucher";

    private static final String ENTRY = "voucherrows";

    /** The unique key of a voucher, as the voucher page names its header fields. */
    public static final List<String> uniKeyList = Arrays.asList("number", "org", "period", "bookeddate");

    /** The same key as the rows name it, in the same order. */
    public static final List<String> filterUniKeyList = Arrays.asList("numberrow", "orgrow", "periodrow", "bookeddaterow");

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** A value of a key as text; a time as "yyyy-MM-dd HH:mm:ss". */
    private static String text(Object value) {
        return value instanceof Date ? new SimpleDateFormat(TIME_FORMAT).format((Date) value) : value == null ? null : value.toString();
    }

    /** The rows of the voucher whose key values are given (by row name); an empty value matches an empty key. */
    public static QFilter uniqueFilter(Map<String, String> filterMap) {
        QFilter filter = null;
        for (String key : filterUniKeyList) {
            String value = filterMap.get(key);
            QFilter one = value == null || value.isEmpty() ? new QFilter(key, "is null", null) : new QFilter(key, "=", value);
            filter = filter == null ? one : filter.and(one);
        }
        return filter;
    }

    /** The key of the voucher a row (by its id) belongs to, by row name; empty when there is no such row. */
    public static Map<String, String> idToFilterMap(String id) {
        Map<String, String> map = new HashMap<>(8);
        DynamicObject row = QueryServiceHelper.queryOne(DESC_ENTITY, String.join(",", filterUniKeyList), new QFilter("id", "=", Long.valueOf(id)).toArray());
        if (row != null) {
            filterUniKeyList.forEach(key -> map.put(key, text(row.get(key))));
        }
        return map;
    }

    /** The rows of the voucher of the key, in their order, as the voucher rows entity types them. */
    public static DynamicObjectCollection queryByUniKey(Map<String, String> filterMap) {
        DynamicObjectCollection rows = new DynamicObjectCollection(MetadataServiceHelper.getDataEntityType(DESC_ENTITY), null);
        String fields = MetadataServiceHelper.getDataEntityType(DESC_ENTITY).getProperties().stream().map(IDataEntityProperty::getName).collect(Collectors.joining(","));
        rows.addAll(Arrays.asList(BusinessDataServiceHelper.load(DESC_ENTITY, fields, new QFilter[]{uniqueFilter(filterMap)}, "seq,id")));
        return rows;
    }

    /** The line fields of the voucher model (its Line presets). */
    public static Set<String> getModelLineFieldSet() {
        return QueryServiceHelper.query(DataModelPresetHelper.PRESET_ENTITY, "field", new QFilter("datamodel", "=", DataModelPresetEnum.T_EPM_VOUCHER.getId())
                        .and("type", "=", "Line").toArray()).stream()
                .map(preset -> preset.getString("field")).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Saves the voucher of the page: a row per line (the line's fields and the header's), a new number
     * from the code rule when it has none; the rows of the ids given (lines deleted on the page) go.
     * Answers the voucher saved.
     */
    public static DynamicObject[] saveNew(DynamicObject voucher, Set<Long> delVoucherIds) {
        if (voucher.getString("number") == null || voucher.getString("number").isEmpty()) {
            voucher.set("number", new CodeRuleService().getNumber(VOUCHER_ENTITY, voucher, null));
        }
        if (delVoucherIds != null && !delVoucherIds.isEmpty()) {
            EPDMDBService.getVoucher().delete(DESC_ENTITY, new QFilter[]{new QFilter("id", "in", delVoucherIds)});
        }
        Set<String> descFields = MetadataServiceHelper.getDataEntityType(DESC_ENTITY).getProperties().stream()
                .map(IDataEntityProperty::getName).collect(Collectors.toSet());
        Map<String, Object> header = new LinkedHashMap<>();
        for (IDataEntityProperty property : voucher.getDataEntityType().getProperties()) {
            String rowName = property.getName() + "row";
            Object value = voucher.get(property.getName());
            if (descFields.contains(rowName) && !(value instanceof DynamicObject) && !(value instanceof Collection)) {
                header.put(rowName, text(value));
            }
        }
        DynamicObjectCollection lines = voucher.getDynamicObjectCollection(ENTRY);
        for (int i = 0; i < lines.size(); i++) {
            DynamicObject line = lines.get(i);
            Map<String, Object> row = new LinkedHashMap<>();
            for (IDataEntityProperty property : line.getDataEntityType().getProperties()) {
                Object value = line.get(property.getName());
                if (descFields.contains(property.getName()) && !(value instanceof DynamicObject)) {
                    row.put(property.getName(), value instanceof Date ? text(value) : value);
                }
            }
            row.putAll(header);
            row.put("seq", i + 1);
            long id = line.getLong("id");
            DynamicObject desc = id == 0L ? null : BusinessDataServiceHelper.loadSingle(id, DESC_ENTITY);
            if (desc == null) {
                desc = BusinessDataServiceHelper.newDynamicObject(DESC_ENTITY);
                row.put("id", DBServiceHelper.genGlobalLongId());
            }
            row.forEach(desc::set);
            line.set("id", desc.get("id"));
            SaveServiceHelper.save(new DynamicObject[]{desc});
        }
        return new DynamicObject[]{voucher};
    }

    /**
     * Moves the vouchers of the keys from one status to another. Answers nothing when all moved; else the
     * counts first, then why each other one did not. A voucher not in the source status does not move;
     * unless partly is asked for, none moves when one cannot.
     */
    public static List<String> changeStatus(List<Map<String, String>> vouchers, EPMDVoucherDescConstant.BillStatus sourceStatus,
                                            EPMDVoucherDescConstant.BillStatus targetStatus, boolean partly) {
        List<String> failures = new ArrayList<>();
        List<QFilter> movable = new ArrayList<>();
        for (Map<String, String> key : vouchers) {
            QFilter filter = uniqueFilter(key);
            DynamicObjectCollection rows = QueryServiceHelper.query(DESC_ENTITY, "numberrow,billstatusrow", filter.toArray());
            String number = key.get(filterUniKeyList.get(0));
            if (rows.isEmpty()) {
                failures.add(String.format(ResManager.loadKDString("凭证：%1$s不存在。", "EPMDVoucherHelper_1", "epm-epdm-business"), number));
            } else if (!sourceStatus.getCode().equals(rows.get(0).getString("billstatusrow"))) {
                EPMDVoucherDescConstant.BillStatus status = EPMDVoucherDescConstant.BillStatus.getBillStatusByCode(rows.get(0).getString("billstatusrow"));
                failures.add(String.format(ResManager.loadKDString("凭证：%1$s状态为%2$s，不是%3$s。", "EPMDVoucherHelper_2", "epm-epdm-business"),
                        number, status == null ? "" : status.getDes(), sourceStatus.getDes()));
            } else {
                movable.add(filter);
            }
        }
        if (failures.isEmpty() || partly) {
            for (QFilter filter : movable) {
                DynamicObject[] rows = BusinessDataServiceHelper.load(DESC_ENTITY, "id,billstatusrow", filter.toArray());
                for (DynamicObject row : rows) {
                    row.set("billstatusrow", targetStatus.getCode());
                }
                SaveServiceHelper.save(rows);
            }
        }
        if (!failures.isEmpty()) {
            failures.add(0, String.format(ResManager.loadKDString("成功%1$s条，失败%2$s条。", "EPMDVoucherHelper_3", "epm-epdm-business"),
                    partly ? movable.size() : 0, failures.size()));
        }
        return failures;
    }

    /**
     * The ids of the rows of the vouchers of the rows given that may be deleted: the check is asked of
     * one row of each voucher ({numberrow, sourcestyperow, billstatusrow}); all rows of a voucher it
     * passes are answered.
     */
    public static Set<Long> getDeleteAbleIds(Set<Object> ids, Predicate<DynamicObject> check) {
        Set<Long> deletable = new LinkedHashSet<>();
        Set<Map<String, String>> seen = new LinkedHashSet<>();
        for (Object id : ids) {
            Map<String, String> key = idToFilterMap(id.toString());
            if (key.isEmpty() || !seen.add(key)) {
                continue;
            }
            DynamicObjectCollection rows = EPDMDBService.getVoucher().query(DESC_ENTITY, "id,numberrow,sourcestyperow,billstatusrow", uniqueFilter(key).toArray());
            if (!rows.isEmpty() && check.test(rows.get(0))) {
                rows.forEach(row -> deletable.add(row.getLong("id")));
            }
        }
        return deletable;
    }
}
