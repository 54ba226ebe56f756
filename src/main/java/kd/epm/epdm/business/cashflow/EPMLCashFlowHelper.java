package kd.epm.epdm.business.cashflow;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.dataperm.BillListServicePermHelper;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;
import kd.epm.epdm.common.service.ExportBillListService;

/**
 * The cash flow list (epml_cashflow), over the cash flow data model.
 */
public class EPMLCashFlowHelper {

    private static final Long MODEL = DataModelPresetEnum.T_EPM_CASHFLOW.getId();

    /** A column for each field users added to the cash flow model. */
    public static void addUserPresetToCol(List<IListColumn> columns) {
        for (String field : DataModelPresetHelper.queryUserPresetFields(MODEL)) {
            if (columns.stream().noneMatch(column -> field.equals(column.getListFieldKey()))) {
                columns.add(new ListColumn(field));
            }
        }
    }

    public static void dealCommonBaseDataFilter(QFilter[] filters) {
        DataModelPresetHelper.dealBaseDataFilter(MODEL, filters);
    }

    /** Fills the cash flow item's name, which has no column of its own, from the item's number. */
    public static void queryNoAliasField(DynamicObjectCollection pageData) {
        EPDMDataModelPreset item = DataModelPresetHelper.queryPreset(MODEL, "cashflowitem");
        for (DynamicObject row : pageData) {
            String number = row.getString("cashflowitem");
            row.set("cashflowitemname", number == null || item == null ? "" : DataModelPresetHelper.qryRefShowName(item, number));
        }
    }

    public static void convertRefField(DynamicObjectCollection pageData) {
        DataModelPresetHelper.convertRefFields(MODEL, pageData);
    }

    /** Exports the list's rows the user may see. */
    public static void export(BillList billList, Consumer<QFilter[]> filterDealer) {
        ExportBillListService service = new ExportBillListService();
        BillListServicePermHelper.setPermQfilterExportConfirm(service, DataModelPresetEnum.T_EPM_CASHFLOW);
        service.export(billList, filterDealer);
    }
}
