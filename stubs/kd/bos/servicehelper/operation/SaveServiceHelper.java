// Stand-in for the host platform's save service (kd.bos): writes data objects to the in-memory store.
// A referenced data object is stored as its id; entry rows as a list of rows; a multi-language text as its one
// text. A saved object is no longer changed.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.MemoryStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            object.set("id", MemoryStore.save(object.getDataEntityType().getName(), toRow(object)));
            object.getDataEntityState().setBizChanged(false);
        }
        return objects;
    }

    /** Writes the values of a stored data object. */
    public static void update(DynamicObject object) {
        save(new DynamicObject[]{object});
    }

    private static Map<String, Object> toRow(DynamicObject object) {
        Map<String, Object> row = new LinkedHashMap<>();
        object.values().forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject entry : (DynamicObjectCollection) value) {
                    if (entry.getLong("id") == 0L) {
                        entry.set("id", MemoryStore.newId());
                    }
                    rows.add(toRow(entry));
                }
                row.put(key, rows);
            } else {
                row.put(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                        : value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value);
            }
        });
        return row;
    }
}
