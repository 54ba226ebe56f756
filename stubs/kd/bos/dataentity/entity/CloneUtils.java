// Stand-in for the host platform's data object copier (kd.bos): a deep copy, its entry rows copied too;
// clearing primary keys makes the copy (and its rows) new rows when saved.
package kd.bos.dataentity.entity;

import java.util.Map;

public class CloneUtils {

    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> entry : source.values().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType(), copy);
                ((DynamicObjectCollection) value).forEach(row -> rows.add((DynamicObject) clone(row)));
                value = rows;
            }
            if (!(clearPrimaryKeyValue && "id".equals(entry.getKey()))) {
                copy.set(entry.getKey(), value);
            }
        }
        return copy;
    }
}
