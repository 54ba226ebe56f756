// Stand-in for the base module's account service (kd.epm.epbs): the account catalogs of
// "epml_account_catalog" hang under one root catalog, numbered "root" with parent 0, made when missing.
package kd.epm.epbs.business.check;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class AccountServiceHelper {

    public static void initRootNode() {
        QFilter root = new QFilter("number", "=", "root").and("parent", "=", 0L);
        if (MemoryStore.select("epml_account_catalog", root.toArray(), null).isEmpty()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("number", "root");
            row.put("name", "root");
            row.put("parent", 0L);
            row.put("sequence", 0);
            MemoryStore.save("epml_account_catalog", row);
        }
    }
}
