package kd.epm.epdm.business.balance;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.userSelect.UserFormConfigHelper;
import kd.epm.epbs.common.constant.epdm.EPMDBalanceConstant;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.user.UserFormConfigBean;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.dataperm.BillListServicePermHelper;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;
import kd.epm.epdm.common.service.ExportBillListService;

/**
 * The balance list (epdm_balance) and the lists that share its filters. The balance model's presets
 * name its columns ("fentity"); the lists' properties are the ones of those aliases ("entity").
 */
public class EPMDBalanceServiceHelper {

    /** The per-user setting that holds the values common filter columns start with, by field. */
    public static final UserFormConfigBean COMMON_FILTER_CONFIG = new UserFormConfigBean(0L, "epdm_balance_commonfilter", null);

    /** The setting that names the columns the balance list is grouped by. */
    public static final UserFormConfigBean GROUP_CONFIG = new UserFormConfigBean(0L, BalanceComputeHelper.BALANCE_ENTITY + "_group", null);

    /** The thread cache key of the basedata entity each filter column of a list refers to. */
    public static final String FILTER_ENTITY_TYPE = "epdm_balance_filterentitytype_";

    private static final Long MODEL = DataModelPresetEnum.T_EPM_BALANCE.getId();

    /** Each common filter column starts with the value the user keeps for its field, if any. */
    public static void initCommonFilterColumnsDefaultValue(List<FilterColumn> columns) {
        Map<String, Object> values = UserFormConfigHelper.getConfig(COMMON_FILTER_CONFIG, Map.class);
        if (values == null) {
            return;
        }
        for (FilterColumn column : columns) {
            if (values.containsKey(column.getFieldName())) {
                column.setDefaultValue(values.get(column.getFieldName()));
            }
        }
    }

    /** The list property of a balance model field. */
    private static String property(String field) {
        return BalanceComputeHelper.balanceProperties().getOrDefault(field, field);
    }

    /** The balance model field of a list property. */
    private static String field(String property) {
        return BalanceComputeHelper.balanceProperties().entrySet().stream().filter(e -> e.getValue().equals(property))
                .map(Map.Entry::getKey).findFirst().orElse(property);
    }

    /** The balance with the given properties, or null. */
    public static DynamicObject getBalanceById(Long id, String selectFields) {
        return QueryServiceHelper.queryOne(BalanceComputeHelper.BALANCE_ENTITY, selectFields, new QFilter("id", "=", id).toArray());
    }

    /** Where the balance came from, or null when unknown. */
    public static EPMDBalanceConstant.SourceType getBalaceSourceType(Object id) {
        DynamicObject balance = getBalanceById((Long) id, property("fsourcetype"));
        return balance == null ? null : EPMDBalanceConstant.SourceType.getByCode(balance.getString(property("fsourcetype")));
    }

    /** Whether the balance list is grouped: its grouping setting names columns. */
    public static boolean isEpmlBalanceListGroup() {
        List<?> columns = UserFormConfigHelper.getConfig(GROUP_CONFIG, List.class);
        return columns != null && !columns.isEmpty();
    }

    /** A column for each field users added to the balance model. */
    public static void addUserPresetToCol(List<IListColumn> columns) {
        for (String field : DataModelPresetHelper.queryUserPresetFields(MODEL)) {
            String key = property(field);
            if (columns.stream().noneMatch(column -> key.equals(column.getListFieldKey()))) {
                columns.add(new ListColumn(key));
            }
        }
    }

    /** Fills the name of each row's account (the account field keeps its number). */
    public static void addAccountNameToDy(DynamicObjectCollection rows, String nameField) {
        EPDMDataModelPreset account = DataModelPresetHelper.queryPreset(MODEL, "faccount");
        for (DynamicObject row : rows) {
            String number = row.getString(property("faccount"));
            row.set(nameField, number == null || account == null ? "" : DataModelPresetHelper.qryRefShowName(account, number));
        }
    }

    public static void convertRefField(DynamicObjectCollection rows) {
        DataModelPresetHelper.convertRefFields(MODEL, rows, EPMDBalanceServiceHelper::property);
    }

    public static void dealCommonBaseDataFilter(QFilter[] filters) {
        DataModelPresetHelper.dealBaseDataFilter(MODEL, filters, EPMDBalanceServiceHelper::field);
    }

    /** Keeps, for the filter panel of this request, the basedata entity each balance list property refers to. */
    public static void setFilterColumnEntityType() {
        setFilterColumnEntityType(BalanceComputeHelper.BALANCE_ENTITY);
    }

    /** The same for another list whose properties are named like the balance list's. */
    public static void setFilterColumnEntityType(String entityName) {
        Map<String, String> entityTypes = new LinkedHashMap<>();
        for (DynamicObject preset : DataModelPresetHelper.queryPresets(MODEL)) {
            if (preset.getString("ref") != null) {
                entityTypes.put(property(preset.getString("field")), preset.getString("ref"));
            }
        }
        ThreadCache.put(FILTER_ENTITY_TYPE + entityName, entityTypes);
    }

    /** Exports the balance list's rows the user may see. */
    public static void export(BillList billList, Consumer<QFilter[]> filterDealer) {
        ExportBillListService service = new ExportBillListService();
        BillListServicePermHelper.setPermQfilterExportConfirm(service, DataModelPresetEnum.T_EPM_BALANCE);
        service.export(billList, filterDealer);
    }
}
