// Stand-in for the base module's account service (kd.epm.epbs): the account catalogs of
// "epml_account_catalog" hang under one root catalog, numbered "root" with parent 0, made when missing; the
// accounts of a catalog are those of "epml_account" in it and in the catalogs below it, by number.
package kd.epm.epbs.business.check;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.check.AccountTypeEnum;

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

    public static Map<String, AccountInfo> getAccountListByCatalogId(long catalogId) {
        Set<Object> catalogs = new LinkedHashSet<>();
        Set<Object> level = new LinkedHashSet<>();
        level.add(catalogId);
        while (!level.isEmpty()) {
            catalogs.addAll(level);
            Set<Object> next = new LinkedHashSet<>();
            MemoryStore.select("epml_account_catalog", new QFilter("parent", "in", level).toArray(), null).forEach(row -> next.add(row.get("id")));
            next.removeAll(catalogs);
            level = next;
        }
        Map<String, AccountInfo> accounts = new LinkedHashMap<>();
        for (Map<String, Object> row : MemoryStore.select("epml_account", new QFilter("catalog", "in", catalogs).toArray(), "number")) {
            accounts.put((String) row.get("number"), new AccountInfo((String) row.get("number"), (String) row.get("name"),
                    AccountTypeEnum.getByCode((String) row.get("accounttype"))));
        }
        return accounts;
    }
}
