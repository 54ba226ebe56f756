// Stand-in for the host platform's collection of data objects (kd.bos): entry rows and query results.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private DynamicObjectType type;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, java.util.List<DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    /** Adds a new empty row and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type != null ? type : new DynamicObjectType(""));
        add(row);
        return row;
    }

    /** The type of the rows: the one the collection was made for, else that of its first row (none when empty). */
    public DynamicObjectType getDynamicObjectType() {
        return type != null || isEmpty() ? type : get(0).getDynamicObjectType();
    }
}
