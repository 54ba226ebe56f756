// Stand-in for the host platform's entity storage (kd.bos): rows kept in memory by entity number, read
// from a JSON file ({entity: [rows]}), behind the query, load, save and delete helpers. An entity that
// inherits another shares its rows.
package kd.bos.orm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostLog;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class MemoryStore {

    private static Map<String, Map<Object, Map<String, Object>>> tables = new HashMap<>();

    private static long lastId = 100000;

    private MemoryStore() {
    }

    public static synchronized void clear() {
        tables = new HashMap<>();
        lastId = 100000;
        DB.reset();
    }

    /**
     * Adds the rows of a JSON object that maps entity numbers to arrays of rows; a key "table:NAME"
     * makes a database table of its rows instead.
     */
    public static synchronized void load(String json) {
        JSONObject data = JSON.parseObject(json);
        for (String entity : data.keySet()) {
            if (entity.startsWith("table:")) {
                List<Map<String, Object>> rows = new ArrayList<>();
                data.getJSONArray(entity).forEach(row -> rows.add((Map<String, Object>) normalize(row)));
                DB.createTable(entity.substring("table:".length()), rows);
                continue;
            }
            for (Object row : data.getJSONArray(entity)) {
                Map<String, Object> values = new LinkedHashMap<>();
                ((JSONObject) row).forEach((k, v) -> values.put(k, normalize(v)));
                insert(entity, values);
            }
        }
    }

    private static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short) {
            return ((Number) value).longValue();
        }
        if (value instanceof List) {
            List<Object> rows = new ArrayList<>();
            for (Object item : (List<?>) value) {
                rows.add(normalize(item));
            }
            return rows;
        }
        if (value instanceof Map) {
            Map<String, Object> row = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> row.put(k.toString(), normalize(v)));
            return row;
        }
        return value;
    }

    private static void insert(String entity, Map<String, Object> values) {
        Object id = idOf(values.get("id"));
        if (id == null || Long.valueOf(0L).equals(id)) {
            id = ++lastId;
        } else if (id instanceof Long) {
            lastId = Math.max(lastId, (Long) id);
        }
        values.put("id", id);
        table(entity).put(id, values);
    }

    /** The rows of an entity; an entity that inherits another (metadata.json's "inherits") keeps the other's rows. */
    private static Map<Object, Map<String, Object>> table(String entity) {
        JSONObject declared = MetadataServiceHelper.section("entities").getJSONObject(entity);
        String stored = declared == null || declared.getString("inherits") == null ? entity : declared.getString("inherits");
        return tables.computeIfAbsent(stored, key -> new LinkedHashMap<>());
    }

    /** A numeric id as Long, so that 5, 5L and "5" name the same row. */
    public static Object idOf(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).trim().matches("-?\\d+")) {
            return Long.valueOf(((String) id).trim());
        }
        return id;
    }

    public static synchronized Map<String, Object> find(String entity, Object id) {
        return table(entity).get(idOf(id));
    }

    /** The rows passing every filter, sorted by an SQL-like order ("a desc, b"). */
    public static synchronized List<Map<String, Object>> select(String entity, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : table(entity).values()) {
            boolean pass = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                pass = pass && (filter == null || filter.test(path -> resolve(entity, row, path)));
            }
            if (pass) {
                rows.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Map<String, Object>> order = null;
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                Comparator<Map<String, Object>> next = (a, b) -> QFilter.compare(resolve(entity, a, parts[0]), resolve(entity, b, parts[0]));
                next = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? next.reversed() : next;
                order = order == null ? next : order.thenComparing(next);
            }
            rows.sort(order);
        }
        return rows;
    }

    /**
     * A row's value of a property path; "category.name" reads the referenced row of a basedata field,
     * "category_id" the id it holds, and a quoted text ('10000') is that text.
     */
    public static synchronized Object resolve(String entity, Map<String, Object> row, String path) {
        if (path.length() > 1 && path.startsWith("'") && path.endsWith("'")) {
            return path.substring(1, path.length() - 1);
        }
        if (!row.containsKey(path) && path.endsWith("_id") && entity != null
                && MetadataServiceHelper.getDataEntityType(entity).getProperty(path.substring(0, path.length() - 3)) instanceof BasedataProp) {
            return row.get(path.substring(0, path.length() - 3));
        }
        if (row.containsKey(path) || !path.contains(".")) {
            return row.get(path);
        }
        String head = path.substring(0, path.indexOf('.'));
        String rest = path.substring(path.indexOf('.') + 1);
        Object value = row.get(head);
        if (value instanceof Map) {
            return resolve(null, (Map<String, Object>) value, rest);
        }
        IDataEntityProperty property = entity == null ? null : MetadataServiceHelper.getDataEntityType(entity).getProperty(head);
        if (property instanceof BasedataProp) {
            String base = ((BasedataProp) property).getBaseEntityId();
            Map<String, Object> referenced = find(base, value);
            return referenced == null ? null : resolve(base, referenced, rest);
        }
        return null;
    }

    /** Inserts or updates a row: given values replace stored ones, a missing id is generated. */
    public static synchronized Object save(String entity, Map<String, Object> values) {
        Object id = idOf(values.get("id"));
        Map<String, Object> row = id == null ? null : find(entity, id);
        if (row == null) {
            row = new LinkedHashMap<>(values);
            insert(entity, row);
        } else {
            row.putAll(values);
        }
        HostLog.add("saved " + entity + " " + row);
        return row.get("id");
    }

    /** A new id, as the host's id service gives. */
    public static synchronized long newId() {
        return ++lastId;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<Map<String, Object>> rows = select(entity, filters, null);
        for (Map<String, Object> row : rows) {
            table(entity).remove(row.get("id"));
            HostLog.add("deleted " + entity + " " + row);
        }
        return rows.size();
    }

    /** A copy of every table, taken when a transaction starts. */
    public static synchronized Object snapshot() {
        Map<String, Map<Object, Map<String, Object>>> copy = new HashMap<>();
        tables.forEach((entity, rows) -> {
            Map<Object, Map<String, Object>> rowsCopy = new LinkedHashMap<>();
            rows.forEach((id, row) -> rowsCopy.put(id, (Map<String, Object>) normalize(row)));
            copy.put(entity, rowsCopy);
        });
        return new Object[]{copy, lastId};
    }

    /** Puts back the tables of a snapshot: a transaction rolled back. */
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, Map<Object, Map<String, Object>>>) ((Object[]) snapshot)[0];
        lastId = (Long) ((Object[]) snapshot)[1];
        HostLog.add("rolled back");
    }
}
