package kd.epm.epdm.common.service;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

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

    /** The rows of the query, on the route. */
    public DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DB.queryDataSet(algoKey, route, sql, params);
    }
}
