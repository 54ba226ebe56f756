package kd.epm.epdm.business.voucher;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.dataperm.BillListServicePermHelper;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;

/**
 * The voucher list (epdm_voucherdesc, a row per voucher line): its columns, the names it shows, its
 * filters and export. The voucher model's presets name the columns ("faccount"); the rows' properties
 * are the ones of those aliases ("account").
 */
public class EPMDVoucherServiceHelper {

    private static final Long MODEL = DataModelPresetEnum.T_EPM_VOUCHER.getId();

    /** Fields a list row shows but the rows do not keep: the account's name and the summary of its dimensions. */
    private static final List<String> SHOWN_FIELDS = Arrays.asList("accountname", "accounting");

    /** The buttons of the voucher pages, with the tip and log text of each. */
    public enum ButtonEnum {
        SAVE("保存", "保存成功，凭证编码：%1$s。"),
        SUBMIT("提交", "提交成功，凭证编码：%1$s。"),
        POSTING("过账", "过账成功，凭证编码：%1$s。"),
        REJECT("驳回", "驳回成功，凭证编码：%1$s。");

        private final String buttonName;

        private final String successTip;

        ButtonEnum(String buttonName, String successTip) {
            this.buttonName = buttonName;
            this.successTip = successTip;
        }

        public MultiLangEnumBridge getButtonNameLocale() {
            return new MultiLangEnumBridge(buttonName, "EPMDVoucherServiceHelper_" + name(), "epm-epdm-business");
        }

        public MultiLangEnumBridge getSuccessTipLocale() {
            return new MultiLangEnumBridge(successTip, "EPMDVoucherServiceHelper_tip_" + name(), "epm-epdm-business");
        }
    }

    /** Each aliased property of the voucher rows by its column. */
    private static Map<String, String> properties() {
        Map<String, String> properties = new LinkedHashMap<>();
        for (IDataEntityProperty property : MetadataServiceHelper.getDataEntityType(EPMDVoucherHelper.DESC_ENTITY).getProperties()) {
            if (property.getAlias() != null) {
                properties.put(property.getAlias(), property.getName());
            }
        }
        return properties;
    }

    private static String property(String field) {
        return properties().getOrDefault(field, field);
    }

    private static String field(String property) {
        return properties().entrySet().stream().filter(e -> e.getValue().equals(property)).map(Map.Entry::getKey).findFirst().orElse(property);
    }

    /** A column for each field users added to the voucher model. */
    public static void addUserPresetToCol(List<IListColumn> columns) {
        for (String field : DataModelPresetHelper.queryUserPresetFields(MODEL)) {
            String key = property(field);
            if (columns.stream().noneMatch(column -> key.equals(column.getListFieldKey()))) {
                columns.add(new ListColumn(key));
            }
        }
    }

    /** The row type takes the fields the rows do not keep; the list selects the others. */
    public static String registerProperty(DynamicObjectType type, String selectFields) {
        SHOWN_FIELDS.forEach(field -> type.registerSimpleProperty(new DynamicSimpleProperty(field, String.class, null)));
        return Arrays.stream(selectFields.split(",")).filter(field -> !SHOWN_FIELDS.contains(field.trim())).collect(Collectors.joining(","));
    }

    /** Fills each row's account name and the summary of its dimensions ("content:value", joined by ";"). */
    public static void dealAccountNameAndAccountingToDy(DynamicObjectCollection rows, IFormView view) {
        EPDMDataModelPreset account = DataModelPresetHelper.queryPreset(MODEL, "faccount");
        List<DynamicObject> dims = QueryServiceHelper.query(DataModelPresetHelper.PRESET_ENTITY, "field,content",
                new QFilter("datamodel", "=", MODEL).and("type", "=", "Line").and("label", "=", "dim").toArray(), "dseq");
        for (DynamicObject row : rows) {
            String number = row.getString("account");
            row.set("accountname", number == null ? "" : DataModelPresetHelper.qryRefShowName(account, number));
            StringJoiner accounting = new StringJoiner(";");
            for (DynamicObject dim : dims) {
                String value = row.getString(property(dim.getString("field")));
                if (value != null && !value.isEmpty()) {
                    accounting.add(dim.getString("content") + ":" + value);
                }
            }
            row.set("accounting", accounting.toString());
        }
    }

    /** A filter on a referring field by the referred rows' ids becomes one by their numbers. */
    public static void dealCommonBaseDataFilter(QFilter[] filters) {
        DataModelPresetHelper.dealBaseDataFilter(MODEL, filters, EPMDVoucherServiceHelper::field);
    }

    /** A filter on a field of the voucher page's lines ("voucherrows.account") is one on the row's field. */
    public static void dealVoucherrowsFilter(QFilter[] filters) {
        for (QFilter filter : filters) {
            if (filter != null && filter.getProperty().startsWith("voucherrows.")) {
                filter.__setProperty(filter.getProperty().substring("voucherrows.".length()));
            }
        }
    }

    /** Exports the voucher rows the user may see. */
    public static void export(BillList billList) {
        ExportVoucherService service = new ExportVoucherService();
        BillListServicePermHelper.setPermQfilterExportConfirm(service, DataModelPresetEnum.T_EPM_VOUCHER);
        service.export(billList, EPMDVoucherServiceHelper::dealCommonBaseDataFilter);
    }
}
