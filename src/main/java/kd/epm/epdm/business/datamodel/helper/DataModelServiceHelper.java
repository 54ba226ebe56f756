package kd.epm.epdm.business.datamodel.helper;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Data models (epdm_dm {id, number, name, type, entity, fields}) and their database tables, named by
 * their numbers.
 */
public class DataModelServiceHelper {

    private static final DataModelServiceHelper INSTANCE = new DataModelServiceHelper();

    private static final DBRoute ROUTE = new DBRoute("epm");

    public static DataModelServiceHelper get() {
        return INSTANCE;
    }

    /** The columns of a database table, lower case; empty when there is no such table. */
    public Set<String> queryTableColumns(String table) {
        Set<String> columns = new LinkedHashSet<>();
        for (Map<String, Object> row : DB.query(ROUTE, "select column_name from information_schema.columns where table_name = ?",
                new Object[]{table.toUpperCase(Locale.ROOT)}, DB::rows)) {
            columns.add(((String) row.get("column_name")).toLowerCase(Locale.ROOT));
        }
        return columns;
    }

    /** Refuses a data model that is unknown or whose table is not in the database. */
    public void checkTableExist(Long datamodelId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(datamodelId, "epdm_dm");
        if (model == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据模型%s不存在。", "DataModelServiceHelper_1", "epm-epdm-business"), datamodelId));
        }
        if (queryTableColumns(model.getString("number")).isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据模型“%s”的数据表不存在。", "DataModelServiceHelper_2", "epm-epdm-business"), model.getString("name")));
        }
    }
}
