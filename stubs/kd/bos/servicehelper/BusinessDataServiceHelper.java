// Stand-in for the host platform's business data service (kd.bos): loads whole data objects from the
// in-memory store. A basedata field loads as the referenced data object, a multi-basedata field's ids as
// its rows; a list of rows loads as entry rows.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** Drops the cached rows of the entity; rows are always read from the store here, so nothing is cached. */
    public static void removeCache(DynamicObjectType type) {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, MetadataServiceHelper.getDataEntityType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        Map<String, Object> row = MemoryStore.find(type.getName(), pk);
        return row == null ? null : toObject(type.getName(), row, null);
    }

    /** The stored row of the id with the given properties and its id, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        Map<String, Object> row = MemoryStore.find(entityName, pk);
        return row == null ? null : toObject(entityName, row, Arrays.asList(selectProperties.replace(" ", "").split(",")));
    }

    /** The rows passing the filters, by id. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters, null);
    }

    /** The rows passing the filters, by id, in the order given. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (Map<String, Object> row : MemoryStore.select(entityName, filters, orderBy)) {
            objects.put(row.get("id"), toObject(entityName, row, null));
        }
        return objects;
    }

    /** The first row the filters take, with all its fields; null when none. */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<Map<String, Object>> rows = MemoryStore.select(entityName, filters, null);
        return rows.isEmpty() ? null : loadSingle(rows.get(0).get("id"), entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objects = load(entityName, selectProperties, filters);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    /** The rows passing the filters, in the order (SQL-like), with the given properties and their ids. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Map<String, Object> row : MemoryStore.select(entityName, filters, orderBy)) {
            objects.add(toObject(entityName, row, Arrays.asList(selectProperties.replace(" ", "").split(","))));
        }
        return objects.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject object = loadSingle(pk, type);
            if (object != null) {
                objects.add(object);
            }
        }
        return objects.toArray(new DynamicObject[0]);
    }

    /** A data object of the entity holding the values (a basedata field's value is its id), as a page's data is. */
    public static DynamicObject toDataObject(String entityName, Map<String, Object> values) {
        return toObject(entityName, values, null);
    }

    /**
     * A data object of a stored row: every property, or only the given ones (a path "field.x" gives the
     * field; a field of an entry's rows gives the entry) and the id.
     */
    private static DynamicObject toObject(String entityName, Map<String, Object> row, List<String> properties) {
        DynamicObjectType type = MetadataServiceHelper.getDataEntityType(entityName);
        DynamicObject object = new DynamicObject(type);
        object.set("id", row.get("id"));
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            if (properties != null && !properties.contains(entry.getKey()) && properties.stream().noneMatch(path -> path.startsWith(entry.getKey() + "."))
                    && !(entry.getValue() instanceof List && ((List<?>) entry.getValue()).stream().anyMatch(item -> item instanceof Map
                    && properties.stream().anyMatch(((Map<?, ?>) item)::containsKey)))) {
                continue;
            }
            IDataEntityProperty property = type.getProperty(entry.getKey());
            Object value = entry.getValue();
            if (property instanceof BasedataProp) {
                String base = ((BasedataProp) property).getBaseEntityId();
                Map<String, Object> referenced = MemoryStore.find(base, value);
                value = referenced == null ? null : toObject(base, referenced, null);
            } else if (property instanceof MulBasedataProp && value instanceof List) {
                // ids of the base entity (or the stored rows holding them): a row each, its id and its data object
                MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection();
                for (Object item : (List<?>) value) {
                    Object id = item instanceof Map ? ((Map<?, ?>) item).get("fbasedataid") : item;
                    DynamicObject picked = new DynamicObject(new DynamicObjectType(entry.getKey()));
                    picked.set("fbasedataid_id", id);
                    picked.set("fbasedataid", loadSingle(id, ((MulBasedataProp) property).getBaseEntityId()));
                    rows.add(picked);
                }
                value = rows;
            } else if (value instanceof List) {
                DynamicObjectCollection rows = new DynamicObjectCollection(MetadataServiceHelper.getDataEntityType(entityName + "." + entry.getKey()), null);
                for (Object item : (List<?>) value) {
                    rows.add(toObject(entityName + "." + entry.getKey(), (Map<String, Object>) item, null));
                }
                value = rows;
            }
            object.set(entry.getKey(), value);
        }
        return object;
    }
}
