package kd.epm.epdm.business.check.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.business.check.model.ddl.IFormRouteBean;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

/**
 * The rows of a scenario's models, read through the form of each model's route.
 */
public class CheckDBServiceHelper {

    /** Whether the scenario's check records are read as the ORM reads a bill ("orm" route, or no route). */
    public static boolean isOrmDBType(long sceneId) {
        String dbType = CheckSceneServiceHelper.loadSceneRoute(sceneId).getCheckSumReportFormRouteBean().getDbType();
        return dbType == null || "orm".equals(dbType);
    }

    public static IFormRouteBean searchFormRouteBean(SceneRouteBean routes, CheckMainModelTypeEnum type) {
        return routes.getRoute(type);
    }

    /** The form of the model's route, or null when it has none. */
    private static String formOf(long sceneId, CheckMainModelTypeEnum type) {
        String formNum = CheckSceneServiceHelper.loadSceneRoute(sceneId).getRoute(type).getFormNum();
        return StringUtils.isEmpty(formNum) ? null : formNum;
    }

    /** Whether a row of the model passes the filters; a model without a route has none. */
    public static boolean exists(long sceneId, CheckMainModelTypeEnum type, QFilter... filters) {
        String form = formOf(sceneId, type);
        return form != null && QueryServiceHelper.exists(form, filters);
    }

    public static DataSet queryDataSet(CheckBizModelQueryParam param) {
        String form = formOf(param.getSceneId(), param.getModelType());
        return form == null ? new DataSet(new ArrayList<>()) : QueryServiceHelper.queryDataSet("CheckDBServiceHelper.queryDataSet", form,
                String.join(",", param.getSelectFieldKeys()), param.getFilters().toArray(new QFilter[0]), param.getOrderBy());
    }

    public static List<Object> queryPrimaryKeys(long sceneId, CheckMainModelTypeEnum type, List<QFilter> filters) {
        String form = formOf(sceneId, type);
        return form == null ? new ArrayList<>() : QueryServiceHelper.queryPrimaryKeys(form, filters.toArray(new QFilter[0]), null, -1);
    }

    /** The rows of a data set as data objects of the form, with the fields given. */
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet dataSet, String formId, Set<String> fields) {
        DynamicObjectCollection rows = new DynamicObjectCollection(MetadataServiceHelper.getDataEntityType(formId), null);
        for (Row row : dataSet) {
            DynamicObject object = new DynamicObject(rows.getDynamicObjectType());
            fields.forEach(field -> object.set(field, row.get(field)));
            rows.add(object);
        }
        return rows;
    }
}
