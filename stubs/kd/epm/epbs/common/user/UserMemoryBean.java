// Stand-in for the base module's per-user list memory (kd.epm.epbs): for a form and its key field (the
// model, scenario or period type it works on), the value last chosen and, for each value, JSON kept
// under names (one per remembered field).
package kd.epm.epbs.common.user;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class UserMemoryBean {

    private final UserMemoryProp prop = new UserMemoryProp();

    private final String formId;

    private final String keyField;

    private Object keyValue;

    private final Map<String, JSONObject> srcJson = new LinkedHashMap<>();

    public UserMemoryBean() {
        this(null, null);
    }

    public UserMemoryBean(String formId, String keyField) {
        this.formId = formId;
        this.keyField = keyField;
    }

    public UserMemoryProp getProp() {
        return prop;
    }

    public String getFormId() {
        return formId;
    }

    public String getKeyField() {
        return keyField;
    }

    public Object getKeyValue() {
        return keyValue;
    }

    public void setKeyValue(Object keyValue) {
        this.keyValue = keyValue;
    }

    public JSONObject getSrcJson(String name) {
        return srcJson.get(name);
    }

    public void replaceJson(String name, JSONObject json) {
        srcJson.put(name, json);
    }

    public Map<String, JSONObject> getSrcJsons() {
        return srcJson;
    }
}
