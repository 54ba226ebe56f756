// Stand-in for the host platform's user settings service (kd.bos): the settings a user keeps of a form
// (rows of "bos_user_setting" {user, form}); clearing them deletes the rows.
package kd.bos.servicehelper.user;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class UserConfigServiceHelper {

    public static void clearSetting(long userId, String formId) {
        MemoryStore.delete("bos_user_setting", new QFilter("user", "=", userId).and("form", "=", formId).toArray());
    }
}
