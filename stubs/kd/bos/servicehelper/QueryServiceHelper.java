// Stand-in for the host platform's query service (kd.bos): reads the in-memory store. A select list
// names property paths ("model.number", "model_id" for the id a basedata field holds, or a quoted
// text), each optionally "as" an alias; every result row is a plain data object keyed by path or alias.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection();
        String entry = selectFields == null ? null : entryOf(entityName, selectFields);
        for (Map<String, Object> row : entry == null ? MemoryStore.select(entityName, filters, orderBy) : entryRows(entityName, entry, filters, orderBy)) {
            DynamicObject object = new DynamicObject(type);
            for (String item : selectFields.split(",")) {
                String[] pathAndAlias = item.trim().split("(?i)\\s+as\\s+");
                String path = pathAndAlias[0].trim();
                object.set(pathAndAlias.length > 1 ? pathAndAlias[1].trim() : path, MemoryStore.resolve(entityName, row, path));
            }
            result.add(object);
        }
        return result;
    }

    /** The entry ("ENTRY.FIELD") the select paths read, or null: the query then gives a row per entry row. */
    private static String entryOf(String entityName, String selectFields) {
        for (String item : selectFields.split(",")) {
            String path = item.trim();
            if (path.contains(".") && MetadataServiceHelper.exists(entityName + "." + path.substring(0, path.indexOf('.')))) {
                return path.substring(0, path.indexOf('.'));
            }
        }
        return null;
    }

    /** Each entry row with its row's values (its own as "ENTRY.FIELD"), those passing the filters. */
    private static List<Map<String, Object>> entryRows(String entityName, String entry, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : MemoryStore.select(entityName, null, orderBy)) {
            for (Object entryRow : row.get(entry) instanceof List ? (List<?>) row.get(entry) : new ArrayList<>()) {
                Map<String, Object> flat = new LinkedHashMap<>(row);
                ((Map<String, Object>) entryRow).forEach((key, value) -> flat.put(entry + "." + key, value));
                boolean pass = true;
                for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                    pass = pass && (filter == null || filter.test(path -> MemoryStore.resolve(entityName, flat, path)));
                }
                if (pass) {
                    rows.add(flat);
                }
            }
        }
        return rows;
    }

    /** The first rows, at most top of them (-1: all). */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, orderBy);
        while (top >= 0 && rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !MemoryStore.select(entityName, filters, null).isEmpty();
    }

    /** Whether a row of the id is stored. */
    public static boolean exists(String entityName, Object pk) {
        return pk != null && MemoryStore.find(entityName, pk) != null;
    }

    /** The rows as a data set: one value per select path or alias. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject object : query(entityName, selectFields, filters, orderBy)) {
            rows.add(new LinkedHashMap<>(object.values()));
        }
        return new DataSet(rows);
    }

    /** The ids of the rows, in order; a limit of -1 takes them all. */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int limit) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> row : MemoryStore.select(entityName, filters, orderBy)) {
            if (limit >= 0 && ids.size() >= limit) {
                break;
            }
            ids.add(row.get("id"));
        }
        return ids;
    }

    public static List<Object> queryPrimaryKeys(String algoKey, String entityName, QFilter[] filters, String orderBy, int limit) {
        return queryPrimaryKeys(entityName, filters, orderBy, limit);
    }
}
