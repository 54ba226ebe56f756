// Stand-in for the host platform's data object (kd.bos): a map of values behind typed getters (a declared
// property's value found whatever the case of the name asked for).
// A dotted name ("category.name") reads through a nested referenced object, "category_id" gives its id (and,
// set on a basedata property, makes it refer to the row of that id).
// A typed property gives its default until set, and a number (a time, as text) set on it takes the
// property's type (any value on a text property, its text; a text on a multi-language property, its one language).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    private final DataEntityState dataEntityState = new DataEntityState();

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

    /** The key a value of the name is kept under: the name of the declared property of that name (whatever its case), else the name. */
    private String keyOf(String name) {
        IDataEntityProperty property = values.containsKey(name) ? null : type.getProperty(name);
        return property == null ? name : property.getName();
    }

    public Object get(String name) {
        name = keyOf(name);
        if (values.containsKey(name)) {
            return values.get(name);
        }
        IDataEntityProperty property = type.getProperty(name);
        if (property instanceof DynamicSimpleProperty) {
            return ((DynamicSimpleProperty) property).getDefaultValue();
        }
        if (name.endsWith("_id") && values.get(keyOf(name.substring(0, name.length() - 3))) instanceof DynamicObject) {
            return ((DynamicObject) values.get(keyOf(name.substring(0, name.length() - 3)))).getPkValue();
        }
        int dot = name.indexOf('.');
        if (dot > 0 && values.get(keyOf(name.substring(0, dot))) instanceof DynamicObject) {
            return ((DynamicObject) values.get(keyOf(name.substring(0, dot)))).get(name.substring(dot + 1));
        }
        return null;
    }

    public void set(String name, Object value) {
        name = keyOf(name);
        IDataEntityProperty property = type.getProperty(name);
        IDataEntityProperty referred = property == null && name.endsWith("_id") ? type.getProperty(name.substring(0, name.length() - 3)) : null;
        if (referred instanceof BasedataProp) {
            DynamicObject row = null;
            if (value != null) {
                row = new DynamicObject(MetadataServiceHelper.getDataEntityType(((BasedataProp) referred).getBaseEntityId()));
                row.set("id", value);
            }
            values.put(referred.getName(), row);
            return;
        }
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
            } else if (target == Date.class && !(value instanceof Date)) {
                value = parseDate(value.toString().trim());
            } else if (target == String.class && !(value instanceof String)) {
                value = value.toString();
            } else if (target == OrmLocaleValue.class && !(value instanceof OrmLocaleValue)) {
                value = value instanceof ILocaleString ? new OrmLocaleValue(((ILocaleString) value).getLocaleValue()) : new OrmLocaleValue(value.toString());
            }
        }
        values.put(name, value);
    }

    /** A time given as text: "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd". */
    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a time: " + text, e);
        }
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

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || "".equals(value) ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    /** A time; one stored as text is read as such. */
    public Date getDate(String name) {
        Object value = get(name);
        return value == null || value instanceof Date ? (Date) value : parseDate(value.toString().trim());
    }

    /** A multi-language text; a plain text is its one language. */
    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        return value == null || value instanceof ILocaleString ? (ILocaleString) value : new LocaleString(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** The entry rows of the name; an absent entry starts empty, of the type its metadata declares. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (!(value instanceof DynamicObjectCollection)) {
            value = new DynamicObjectCollection(MetadataServiceHelper.getDataEntityType(type.getExtendName() + "." + name), this);
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    /** Whether the type declares the property, or a value of the name is set. */
    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
