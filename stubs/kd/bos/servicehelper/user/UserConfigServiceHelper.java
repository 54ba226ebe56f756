// Stand-in for the host platform's user settings service (kd.bos): settings kept as rows of
// "bos_usersetting" {user, key, setting}, one per user and key; clearing a form's settings deletes the
// user's rows under the form's key.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class UserConfigServiceHelper {

    public static final String ENTITY = "bos_usersetting";

    /** The user's setting under the key, or null. */
    public static String getSetting(long userId, String key) {
        List<Map<String, Object>> rows = MemoryStore.select(ENTITY, new QFilter("user", "=", userId).and("key", "=", key).toArray(), null);
        return rows.isEmpty() ? null : (String) rows.get(0).get("setting");
    }

    /** Keeps the setting, in place of the user's earlier one under the key. */
    public static void setSetting(long userId, String key, String setting) {
        List<Map<String, Object>> rows = MemoryStore.select(ENTITY, new QFilter("user", "=", userId).and("key", "=", key).toArray(), null);
        Map<String, Object> row = new HashMap<>();
        if (!rows.isEmpty()) {
            row.put("id", rows.get(0).get("id"));
        }
        row.put("user", userId);
        row.put("key", key);
        row.put("setting", setting);
        MemoryStore.save(ENTITY, row);
    }

    public static void clearSetting(long userId, String formId) {
        MemoryStore.delete(ENTITY, new QFilter("user", "=", userId).and("key", "=", formId).toArray());
    }
}
