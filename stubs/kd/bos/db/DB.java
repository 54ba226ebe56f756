// Stand-in for the host platform's database access (kd.bos): raw SQL goes to one embedded in-memory H2
// database, whatever the route. Tables of the runner's data file ("table:NAME": rows) are created in it.
// An entity that metadata.json maps to a table ("table": NAME) is stored with the other entities; before
// each statement its rows are copied into that table: "fid" and a column per aliased property (columns
// a statement added stay). An entry ("ENTITY.ENTRY", also "ENTITY.ENTRY.SUBENTRY") mapped to a table gets
// the rows of that entry. The rows a statement inserts into, changes in or deletes from an entity's table
// are the entity's: they are saved into it, or deleted from it, by their fid.
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class DB {

    private static Connection connection;

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:epdm;DB_CLOSE_DELAY=-1", "sa", "");
        }
        return connection;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        mirrorEntityTables();
        try (PreparedStatement statement = prepare(sql, params); ResultSet resultSet = statement.executeQuery()) {
            return handler.handle(resultSet);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** The rows of a query as a data set. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(query(route, sql, params, DB::rows));
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        mirrorEntityTables();
        Map<String, Map<Object, Map<String, Object>>> before = entityTableRows(sql);
        int count = run(sql, params);
        entityTableRows(sql).forEach((entity, rows) -> writeBack(entity, before.get(entity), rows));
        return count;
    }

    /** The rows of each entity's table the statement names, by fid, as values of the entity's properties. */
    private static Map<String, Map<Object, Map<String, Object>>> entityTableRows(String sql) {
        Map<String, Map<Object, Map<String, Object>>> tables = new LinkedHashMap<>();
        JSONObject entities = MetadataServiceHelper.section("entities");
        for (String entity : entities.keySet()) {
            String table = entities.getJSONObject(entity).getString("table");
            if (table == null || entity.contains(".") || !sql.toLowerCase().matches("(?s).*\\b" + table.toLowerCase() + "\\b.*")) {
                continue;
            }
            Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();
            try (PreparedStatement statement = prepare("SELECT * FROM " + table, null); ResultSet resultSet = statement.executeQuery()) {
                for (Map<String, Object> row : rows(resultSet)) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    values.put("id", row.get("fid"));
                    for (IDataEntityProperty property : MetadataServiceHelper.getDataEntityType(entity).getProperties()) {
                        if (property.getAlias() != null && row.get(property.getAlias().toLowerCase()) != null) {
                            values.put(property.getName(), row.get(property.getAlias().toLowerCase()));
                        }
                    }
                    rows.put(row.get("fid"), values);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            tables.put(entity, rows);
        }
        return tables;
    }

    /** Saves the rows a statement inserted or changed (the values it changed) into the entity, and deletes those it deleted. */
    private static void writeBack(String entity, Map<Object, Map<String, Object>> before, Map<Object, Map<String, Object>> after) {
        after.forEach((id, row) -> {
            Map<String, Object> old = before.getOrDefault(id, new LinkedHashMap<>());
            if (!row.equals(old)) {
                Map<String, Object> changed = new LinkedHashMap<>();
                row.forEach((name, value) -> {
                    if (!value.equals(old.get(name))) {
                        changed.put(name, value);
                    }
                });
                old.keySet().stream().filter(name -> !row.containsKey(name)).forEach(name -> changed.put(name, null));
                changed.put("id", id);
                MemoryStore.save(entity, changed);
            }
        });
        before.keySet().stream().filter(id -> !after.containsKey(id)).forEach(id -> MemoryStore.delete(entity, new QFilter("id", "=", id).toArray()));
    }

    private static int run(String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** The rows of a result set, each a map from lower-case column label to value. */
    public static List<Map<String, Object>> rows(ResultSet resultSet) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        int columns = resultSet.getMetaData().getColumnCount();
        while (resultSet.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= columns; i++) {
                row.put(resultSet.getMetaData().getColumnLabel(i).toLowerCase(), resultSet.getObject(i));
            }
            rows.add(row);
        }
        return rows;
    }

    /** The columns of a table, in order, in lower case. */
    public static List<String> getColumnNames(DBRoute route, String table) {
        List<String> columns = new ArrayList<>();
        for (Map<String, Object> row : query(route, "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_NAME) = UPPER(?) ORDER BY ORDINAL_POSITION",
                new Object[]{table}, DB::rows)) {
            columns.add(row.get("column_name").toString().toLowerCase());
        }
        return columns;
    }

    /** Empties the database. */
    public static void reset() {
        run("DROP ALL OBJECTS", null);
    }

    /** Copies the rows of each entity mapped to a table into it. */
    private static void mirrorEntityTables() {
        JSONObject entities = MetadataServiceHelper.section("entities");
        for (String entity : entities.keySet()) {
            String table = entities.getJSONObject(entity).getString("table");
            if (table == null) {
                continue;
            }
            Map<String, String> columns = new LinkedHashMap<>();
            columns.put("id", "fid BIGINT");
            for (IDataEntityProperty property : MetadataServiceHelper.getDataEntityType(entity).getProperties()) {
                if (property.getAlias() != null) {
                    Class<?> type = property instanceof DynamicSimpleProperty ? ((DynamicSimpleProperty) property).getPropertyType() : String.class;
                    columns.put(property.getName(), property.getAlias() + (property instanceof BasedataProp ? " BIGINT"
                            : Number.class.isAssignableFrom(type) ? " DECIMAL(38,2)" : " VARCHAR"));
                }
            }
            run("CREATE TABLE IF NOT EXISTS " + table + " (" + String.join(", ", columns.values()) + ")", null);
            columns.values().forEach(column -> run("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column, null));
            run("DELETE FROM " + table, null);
            String marks = String.join(", ", java.util.Collections.nCopies(columns.size(), "?"));
            String names = columns.values().stream().map(column -> column.substring(0, column.indexOf(' '))).collect(java.util.stream.Collectors.joining(", "));
            for (Map<String, Object> row : rowsOf(entity)) {
                List<Object> values = new ArrayList<>();
                columns.keySet().forEach(name -> values.add(row.get(name)));
                run("INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")", values.toArray());
            }
        }
    }

    /** The stored rows of an entity, or of an entry of its rows ("ENTITY.ENTRY..."). */
    private static List<Map<String, Object>> rowsOf(String entity) {
        int dot = entity.lastIndexOf('.');
        if (dot < 0) {
            return MemoryStore.select(entity, null, null);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> parent : rowsOf(entity.substring(0, dot))) {
            Object entry = parent.get(entity.substring(dot + 1));
            if (entry instanceof List) {
                ((List<Map<String, Object>>) entry).forEach(rows::add);
            }
        }
        return rows;
    }

    /**
     * Creates a table for the rows, one column per key, typed by its values, and inserts them; a table
     * named "NAME(COLUMN,...)" is NAME with those columns as its primary key. The rows of a table made
     * already are added to it (with the columns it lacks); a row of a primary key it has replaces that row.
     */
    public static void createTable(String table, List<Map<String, Object>> rows) {
        String primaryKey = null;
        if (table.endsWith(")") && table.contains("(")) {
            primaryKey = table.substring(table.indexOf('(') + 1, table.length() - 1);
            table = table.substring(0, table.indexOf('('));
        }
        Map<String, String> columns = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            row.forEach((column, value) -> {
                String type = value instanceof Long || value instanceof Integer ? "BIGINT"
                        : value instanceof Number ? "DECIMAL(38,10)" : value instanceof Boolean ? "BOOLEAN" : "VARCHAR";
                columns.merge(column, type, (a, b) -> a.equals(b) ? a : "VARCHAR");
            });
        }
        if (found("SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?)", table)) {
            for (Map.Entry<String, String> column : columns.entrySet()) {
                run("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column.getKey() + " " + column.getValue(), null);
            }
        }
        List<String> definitions = new ArrayList<>();
        columns.forEach((column, type) -> definitions.add(column + " " + type));
        if (primaryKey != null) {
            definitions.add("PRIMARY KEY (" + primaryKey + ")");
        }
        run("CREATE TABLE IF NOT EXISTS " + table + " (" + String.join(", ", definitions) + ")", null);
        boolean keyed = found("SELECT 1 FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE UPPER(TABLE_NAME) = UPPER(?) AND CONSTRAINT_TYPE = 'PRIMARY KEY'", table);
        String marks = String.join(", ", java.util.Collections.nCopies(columns.size(), "?"));
        for (Map<String, Object> row : rows) {
            List<Object> values = new ArrayList<>();
            columns.keySet().forEach(column -> values.add(row.get(column) instanceof Number && !(row.get(column) instanceof Long)
                    ? new BigDecimal(row.get(column).toString()) : row.get(column)));
            run((keyed ? "MERGE" : "INSERT") + " INTO " + table + " (" + String.join(", ", columns.keySet()) + ") VALUES (" + marks + ")", values.toArray());
        }
    }

    /** Whether the query of the table finds a row. */
    private static boolean found(String sql, String table) {
        try (PreparedStatement statement = prepare(sql, new Object[]{table}); ResultSet rows = statement.executeQuery()) {
            return rows.next();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }
}
