// Stand-in for the base module's per-user form settings (kd.epm.epbs): JSON kept per user, form, key
// and app as rows of "epbs_userformconfig". Whole numbers in a map or list read back as Long, as the
// host's ids are.
package kd.epm.epbs.business.userSelect;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.user.UserFormConfigBean;

public class UserFormConfigHelper {

    private static QFilter of(UserFormConfigBean bean) {
        return new QFilter("user", "=", RequestContext.get().getCurrUserId()).and("form", "=", bean.getFormId())
                .and("key", "=", bean.getKey()).and("app", "=", bean.getAppId());
    }

    /** The saved setting, or null when the user has none. */
    public static <T> T getConfig(UserFormConfigBean bean, Class<T> type) {
        List<Map<String, Object>> rows = MemoryStore.select("epbs_userformconfig", of(bean).toArray(), null);
        return rows.isEmpty() ? null : (T) wholeNumbersAsLong(JSON.parseObject((String) rows.get(0).get("config"), type));
    }

    private static Object wholeNumbersAsLong(Object value) {
        if (value instanceof Integer) {
            return Long.valueOf((Integer) value);
        }
        if (value instanceof Map) {
            ((Map<Object, Object>) value).replaceAll((k, v) -> wholeNumbersAsLong(v));
        } else if (value instanceof List) {
            ((List<Object>) value).replaceAll(UserFormConfigHelper::wholeNumbersAsLong);
        }
        return value;
    }

    public static void saveConfig(UserFormConfigBean bean, Object config) {
        List<Map<String, Object>> rows = MemoryStore.select("epbs_userformconfig", of(bean).toArray(), null);
        Map<String, Object> row = new HashMap<>();
        if (!rows.isEmpty()) {
            row.put("id", rows.get(0).get("id"));
        }
        row.put("user", RequestContext.get().getCurrUserId());
        row.put("form", bean.getFormId());
        row.put("key", bean.getKey());
        row.put("app", bean.getAppId());
        row.put("config", JSON.toJSONString(config));
        MemoryStore.save("epbs_userformconfig", row);
    }
}
