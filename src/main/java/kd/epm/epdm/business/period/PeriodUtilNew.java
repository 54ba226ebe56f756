package kd.epm.epdm.business.period;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Whether rows of an entity are in use: a stored row of another entity refers to one of them through a
 * basedata field that metadata.json declares.
 */
public class PeriodUtilNew {

    private PeriodUtilNew() {
    }

    /** The name of the first entity whose rows refer to one of the ids, or null when none does. */
    public static String isReferenced(List<Object> ids, String entity) {
        JSONObject entities = MetadataServiceHelper.section("entities");
        for (Map.Entry<String, Object> other : entities.entrySet()) {
            JSONObject basedata = ((JSONObject) other.getValue()).getJSONObject("basedata");
            if (basedata == null || other.getKey().equals(entity)) {
                continue;
            }
            for (Map.Entry<String, Object> field : basedata.entrySet()) {
                if (entity.equals(field.getValue())
                        && QueryServiceHelper.exists(other.getKey(), new QFilter(field.getKey(), "in", ids).toArray())) {
                    String name = ((JSONObject) other.getValue()).getString("name");
                    return name == null ? other.getKey() : name;
                }
            }
        }
        return null;
    }
}
