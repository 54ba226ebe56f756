package kd.epm.epdm.business.balance;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epdm.business.dataperm.BillListServicePermHelper;
import kd.epm.epdm.common.service.ExportBillListService;

/**
 * The ledger models: data models whose data can be queried as ledgers, rows of epml_balance_query
 * {datamodel, createtime}. A data model's rows are listed through its entity (epdm_dm.entity).
 */
public class BalanceQueryHelper {

    public static final String ENTITY = "epml_balance_query";

    /** The data models added as ledger models. */
    public static List<Long> queryAllDatamodelIds() {
        return QueryServiceHelper.query(ENTITY, "datamodel", null).stream().map(row -> row.getLong("datamodel")).collect(Collectors.toList());
    }

    public static void addQueryDatamodel(Long datamodelId) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("datamodel", datamodelId);
        row.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    public static void delQueryDatamodel(Long datamodelId) {
        DeleteServiceHelper.delete(ENTITY, new QFilter("datamodel", "=", datamodelId).toArray());
    }

    /** The entity the data model's rows are listed through, or null. */
    public static String queryDatamodelEntityId(Long datamodelId) {
        DynamicObject model = QueryServiceHelper.queryOne("epdm_dm", "entity", new QFilter("id", "=", datamodelId).toArray());
        return model == null ? null : model.getString("entity");
    }

    public static boolean isBalanceModel(Long datamodelId) {
        return DataModelPresetEnum.T_EPM_BALANCE.getId().equals(datamodelId);
    }

    /** Exports the rows of the data model's table the list shows and the user may see. */
    public static void export(BillList billList, Long datamodelId, Consumer<QFilter[]> filterDealer) {
        ExportBillListService service = new ExportBillListService();
        service.setDataModelId(datamodelId);
        BillListServicePermHelper.setPermQfilterExportConfirm(service, datamodelId, billList.getEntityId());
        service.export(billList, filterDealer);
    }
}
