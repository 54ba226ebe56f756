// Stand-in for the host platform's permission service (kd.bos). It grants by default and refuses what
// the stored rows of "perm_denied" name: {user, entity, permitem}, where a missing or 0 user means
// every user and a missing permitem every permission item.
package kd.bos.servicehelper.permission;

import java.util.Map;

import kd.bos.orm.MemoryStore;

public class PermissionServiceHelper {

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        for (Map<String, Object> row : MemoryStore.select("perm_denied", null, null)) {
            Object user = row.get("user");
            Object item = row.get("permitem");
            if (entityNum.equals(row.get("entity")) && (item == null || item.equals(permItemId))
                    && (user == null || ((Number) user).longValue() == 0L || ((Number) user).longValue() == userId)) {
                return false;
            }
        }
        return true;
    }
}
