// Stand-in for the base module's services of other apps (kd.epm.epbs): the dimensions of an app's model
// (rows of "epbs_dimension" {model, number, name}) and its members by id (rows of "epbs_member"; asked
// for what are not members, rows of "epbs_propertyvalue", the property values of a dimension).
package kd.epm.epbs.business.mservice;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;

public class AppBizServiceHelper {

    private final AppTypeEnum app;

    private AppBizServiceHelper(AppTypeEnum app) {
        this.app = app;
    }

    public static AppBizServiceHelper proxy(AppTypeEnum app) {
        return new AppBizServiceHelper(app);
    }

    /** The dimensions of the model, {number, name} by id. */
    public EpbsOperationResult<Map<Long, Map<String, Object>>> getAllDimenNumberByModel(Long modelId, Long viewId) {
        return new EpbsOperationResult<>(rows("epbs_dimension", new QFilter("model", "=", modelId)));
    }

    /** The members (or property values) of the ids in a dimension of the model, {number, name} by id. */
    public EpbsOperationResult<Map<Long, Map<String, Object>>> findMembersById(Long modelId, Long viewId, String dimNumber, boolean isMember,
                                                                              Collection<Long> ids) {
        QFilter filter = new QFilter("model", "=", modelId).and("dimension", "=", dimNumber).and("id", "in", ids);
        return new EpbsOperationResult<>(rows(isMember ? "epbs_member" : "epbs_propertyvalue", filter));
    }

    private static Map<Long, Map<String, Object>> rows(String entity, QFilter filter) {
        Map<Long, Map<String, Object>> rows = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,number,name", filter.toArray())) {
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("number", row.getString("number"));
            values.put("name", row.getString("name"));
            rows.put(row.getLong("id"), values);
        }
        return rows;
    }
}
