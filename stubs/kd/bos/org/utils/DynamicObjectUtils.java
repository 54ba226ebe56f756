// Stand-in for the host platform's data object helper (kd.bos): copies the values of one data object into
// another, all but its primary key (entry rows as new rows).
package kd.bos.org.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectUtils {

    public static void copy(DynamicObject from, DynamicObject to) {
        from.values().forEach((key, value) -> {
            if ("id".equals(key)) {
                return;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(key);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject copy = new DynamicObject(row.getDynamicObjectType());
                    copy(row, copy);
                    rows.add(copy);
                }
            } else {
                to.set(key, value);
            }
        });
    }
}
