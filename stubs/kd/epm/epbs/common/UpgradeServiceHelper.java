// Stand-in for the base module's upgrade service (kd.epm.epbs): records, once per app, each upgrade
// number the app home runs, as rows of "epbs_upgraderecord" ({appid, number, result}).
package kd.epm.epbs.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class UpgradeServiceHelper {

    public static void batchExcuteUpgradeByAppHome(String appId, List<String> upgradeNumbers) {
        for (String number : upgradeNumbers) {
            QFilter done = new QFilter("appid", "=", appId).and("number", "=", number);
            if (MemoryStore.select("epbs_upgraderecord", done.toArray(), null).isEmpty()) {
                Map<String, Object> record = new HashMap<>();
                record.put("appid", appId);
                record.put("number", number);
                record.put("result", "success");
                MemoryStore.save("epbs_upgraderecord", record);
            }
        }
    }
}
