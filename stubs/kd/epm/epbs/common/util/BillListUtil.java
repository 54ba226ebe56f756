// Stand-in for the base module's list helper (kd.epm.epbs): a text column not bound to an entity field.
package kd.epm.epbs.common.util;

import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;

public class BillListUtil {

    public static IListColumn createDynamicTextListColumn(String key, String caption) {
        return new ListColumn(key);
    }
}
