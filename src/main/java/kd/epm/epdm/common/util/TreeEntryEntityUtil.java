package kd.epm.epdm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Rows of a tree entry grid: each row's "pid" is the "id" of the row above it in the tree (0 at the top);
 * the rows given are copied in (their id and the entry's properties) into the entry of their type.
 */
public class TreeEntryEntityUtil {

    private TreeEntryEntityUtil() {
    }

    /** The properties of the model's tree entry (the entry that has a "pid"). */
    public static List<String> getTreeEntryProperties(IDataModel model) {
        List<String> names = new ArrayList<>();
        for (DynamicObjectType entry : model.getDataEntityType().getAllEntities().values()) {
            if (entry.getProperty("pid") != null) {
                for (IDataEntityProperty property : entry.getProperties()) {
                    names.add(property.getName());
                }
            }
        }
        return names;
    }

    /**
     * Adds the rows (in tree order, each with its "level") to the entry: a row of the top level given hangs at
     * the top, any other under the nearest row before it of the level above. Returns the rows that have
     * children, to be shown folded (none when expanded).
     */
    public static int[] createTreeEntryFp(IFormView view, DynamicObjectCollection rows, List<String> properties, String topLevel, boolean expand) {
        IDataModel model = view.getModel();
        if (rows.isEmpty()) {
            return new int[0];
        }
        String entry = entryKey(rows);
        int first = model.getEntryEntity(entry).size();
        model.batchCreateNewEntryRow(entry, rows.size());
        Map<Integer, Object> lastIdOfLevel = new HashMap<>();
        List<Integer> parents = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            int level = row.getInt("level");
            Object pid = level <= Integer.parseInt(topLevel) ? 0L : lastIdOfLevel.getOrDefault(level - 1, 0L);
            copy(row, model.getEntryRowEntity(entry, first + i), properties, pid);
            lastIdOfLevel.put(level, row.get("id"));
            if (!row.getBoolean("isleaf")) {
                parents.add(first + i);
            }
        }
        return expand ? new int[0] : parents.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Inserts the rows below the row of the key, as its children (their "pid" the id given). Returns the rows
     * inserted that have children (all of them when not expanded), or null when there are no rows.
     */
    public static int[] insertTreeEntry(IFormView view, DynamicObjectCollection rows, List<String> properties, int rowKey, long pid, boolean expand) {
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        IDataModel model = view.getModel();
        String entry = entryKey(rows);
        List<Integer> inserted = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            model.insertEntryRow(entry, rowKey + 1 + i);
            copy(rows.get(i), model.getEntryRowEntity(entry, rowKey + 1 + i), properties, pid);
            if (!expand && !rows.get(i).getBoolean("isleaf")) {
                inserted.add(rowKey + 1 + i);
            }
        }
        view.updateView(entry);
        return inserted.stream().mapToInt(Integer::intValue).toArray();
    }

    private static void copy(DynamicObject from, DynamicObject to, List<String> properties, Object pid) {
        for (String property : properties) {
            if (!"pid".equals(property) && !"seq".equals(property) && from.getDataEntityType().getProperty(property) != null) {
                to.set(property, from.get(property));
            }
        }
        to.set("id", from.get("id"));
        to.set("pid", pid);
    }

    /** The entry of the rows' type ("FORM.ENTRY"). */
    private static String entryKey(DynamicObjectCollection rows) {
        String name = rows.isEmpty() ? "" : rows.get(0).getDataEntityType().getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
