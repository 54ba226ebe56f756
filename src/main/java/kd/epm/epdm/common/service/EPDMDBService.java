package kd.epm.epdm.common.service;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;

/**
 * Raw SQL on the database that holds the data of a data model (its table, named by the model).
 */
public class EPDMDBService {

    private final Long dataModelId;

    private EPDMDBService(Long dataModelId) {
        this.dataModelId = dataModelId;
    }

    /** The service of the data model's database. */
    public static EPDMDBService get(Long dataModelId) {
        return new EPDMDBService(dataModelId);
    }

    /** The service of the voucher model's database, which keeps the voucher rows (epdm_voucherdesc). */
    public static EPDMDBService getVoucher() {
        return get(DataModelPresetEnum.T_EPM_VOUCHER.getId());
    }

    /** The rows of the entity that pass the filters, with the fields selected. */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, selectFields, filters);
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    public int delete(String entityName, QFilter[] filters) {
        return DeleteServiceHelper.delete(entityName, filters);
    }

    /** The rows of the query, on the route. */
    public DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DB.queryDataSet(algoKey, route, sql, params);
    }
}
