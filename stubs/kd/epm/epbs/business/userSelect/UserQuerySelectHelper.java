// Stand-in for the base module's user memory store (kd.epm.epbs): a memory is kept per user, form, key
// field and key value as a row of "epbs_usermemory" {user, form, key, value, json}; the value last
// chosen for a key field is the row with value "last".
package kd.epm.epbs.business.userSelect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.user.UserMemoryBean;

public class UserQuerySelectHelper {

    private static final String ENTITY = "epbs_usermemory";

    private static final String LAST = "last";

    /** The memory of the form's key field, for the value the page holds now. */
    public static UserMemoryBean get(IFormView view, String keyField, Supplier<F7ParamContext> f7Param) {
        UserMemoryBean bean = new UserMemoryBean(view.getFormShowParameter().getFormId(), keyField);
        Object value = view.getModel() == null ? null : view.getModel().getValue(keyField);
        bean.setKeyValue(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        load(bean);
        return bean;
    }

    /** The memory of a form's key field, before the page holds a value of it. */
    public static UserMemoryBean get(AppTypeEnum app, String keyField, String formId, Object f7Param, Object extend) {
        return new UserMemoryBean(formId, keyField);
    }

    /** Reads the JSON kept for the bean's key value. */
    public static void load(UserMemoryBean bean) {
        bean.getSrcJsons().clear();
        List<Map<String, Object>> rows = MemoryStore.select(ENTITY, of(bean, String.valueOf(bean.getKeyValue())).toArray(), null);
        if (!rows.isEmpty()) {
            JSONObject json = JSON.parseObject((String) rows.get(0).get("json"));
            json.keySet().forEach(name -> bean.replaceJson(name, json.getJSONObject(name)));
        }
    }

    /** The key value last chosen on the form, or null. */
    public static Object getLastKeyValue(UserMemoryBean bean) {
        List<Map<String, Object>> rows = MemoryStore.select(ENTITY, of(bean, LAST).toArray(), null);
        return rows.isEmpty() ? null : rows.get(0).get("json");
    }

    public static void saveLastKeyValue(UserMemoryBean bean) {
        save(bean, LAST, bean.getKeyValue());
    }

    /** Keeps the JSON of the bean's key value. */
    public static void saveAndCache(UserMemoryBean bean, IPageCache pageCache) {
        save(bean, String.valueOf(bean.getKeyValue()), JSON.toJSONString(bean.getSrcJsons()));
    }

    private static void save(UserMemoryBean bean, String value, Object json) {
        List<Map<String, Object>> rows = MemoryStore.select(ENTITY, of(bean, value).toArray(), null);
        Map<String, Object> row = new LinkedHashMap<>();
        if (!rows.isEmpty()) {
            row.put("id", rows.get(0).get("id"));
        }
        row.put("user", RequestContext.get().getCurrUserId());
        row.put("form", bean.getFormId());
        row.put("key", bean.getKeyField());
        row.put("value", value);
        row.put("json", json);
        MemoryStore.save(ENTITY, row);
    }

    private static QFilter of(UserMemoryBean bean, String value) {
        return new QFilter("user", "=", RequestContext.get().getCurrUserId()).and("form", "=", bean.getFormId())
                .and("key", "=", bean.getKeyField()).and("value", "=", value);
    }
}
