// Stand-in for the host platform's data object (kd.bos): a map of values behind typed getters.
// A dotted name ("category.name") reads through a nested referenced object. A typed property gives
// its default until set, and a number set on it takes the property's type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The values by property name, as stored. */
    public Map<String, Object> values() {
        return values;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        IDataEntityProperty property = type.getProperty(name);
        if (property instanceof DynamicSimpleProperty) {
            return ((DynamicSimpleProperty) property).getDefaultValue();
        }
        int dot = name.indexOf('.');
        if (dot > 0 && values.get(name.substring(0, dot)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(name.substring(0, dot))).get(name.substring(dot + 1));
        }
        return null;
    }

    public void set(String name, Object value) {
        IDataEntityProperty property = type.getProperty(name);
        if (property instanceof DynamicSimpleProperty && value != null) {
            Class<?> target = ((DynamicSimpleProperty) property).getPropertyType();
            if (target == Integer.class && !(value instanceof Integer)) {
                value = Integer.valueOf(value.toString().trim());
            } else if (target == Long.class && !(value instanceof Long)) {
                value = Long.valueOf(value.toString().trim());
            } else if (target == BigDecimal.class && !(value instanceof BigDecimal)) {
                value = new BigDecimal(value.toString().trim());
            } else if (target == Boolean.class && !(value instanceof Boolean)) {
                value = "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
            }
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** The entry rows of the name; an absent entry starts empty. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (!(value instanceof DynamicObjectCollection)) {
            value = new DynamicObjectCollection();
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
