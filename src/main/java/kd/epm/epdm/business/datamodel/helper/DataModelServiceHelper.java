package kd.epm.epdm.business.datamodel.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;

/**
 * Data models (epdm_dm {id, number, name, type, entity, fields, srcappnum, model}) and their database
 * tables, named by their numbers.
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

    /** The data models of the type, of the app's model (srcappnum, model) when given. */
    public QFilter getDataModelQfilterByAppModel(ResourceTypeEnum type, String srcAppNum, Long modelId) {
        QFilter filter = new QFilter("type", "=", type.getNumber());
        if (srcAppNum != null) {
            filter.and("srcappnum", "=", srcAppNum);
        }
        if (modelId != null) {
            filter.and("model", "=", modelId);
        }
        return filter;
    }

    /** The ids of the data models of the types, of the app's model when given. */
    public Collection<Long> getDataModelIdByAppModel(String srcAppNum, Long modelId, ResourceTypeEnum... types) {
        List<Long> ids = new ArrayList<>();
        for (ResourceTypeEnum type : types) {
            QueryServiceHelper.query("epdm_dm", "id", getDataModelQfilterByAppModel(type, srcAppNum, modelId).toArray()).forEach(row -> ids.add(row.getLong("id")));
        }
        return ids;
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
