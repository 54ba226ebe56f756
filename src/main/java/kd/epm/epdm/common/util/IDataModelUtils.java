package kd.epm.epdm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Checks on the metadata the app runs with, and reading and writing the values and entry rows of a
 * page's model and of data objects.
 */
public class IDataModelUtils {

    /** Whether the entity is deployed: its metadata exists. */
    public static boolean entryExists(String entityNumber) {
        return MetadataServiceHelper.exists(entityNumber);
    }

    /** Sets the value of the field of a data object. */
    public static void setValue(DynamicObject object, String key, Object value) {
        object.set(key, value);
    }

    /** The value of the field of the model. */
    public static Object getObjectValue(IDataModel model, String key) {
        return model.getValue(key);
    }

    /** The id of the data object a basedata field of the model holds; 0 when none. */
    public static long getDynamicObjectId(String key, IDataModel model) {
        Object value = model.getValue(key);
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : 0L;
    }

    /** A property of the data object a basedata field of the model holds; null when none. */
    public static Object getModelValue(String key, IDataModel model, String property) {
        Object value = model.getValue(key);
        return value instanceof DynamicObject ? ((DynamicObject) value).get(property) : null;
    }

    /** A property of the data object a basedata field of the object holds; null when none. */
    public static Object getEntityValue(DynamicObject object, String key, String property) {
        Object value = object.get(key);
        return value instanceof DynamicObject ? ((DynamicObject) value).get(property) : null;
    }

    /** The text of a column of every row of an entry that has a value there. */
    public static List<String> getEntryColValueList(IDataModel model, String entry, String column) {
        return getEntryColListByFilter(model, entry, column, row -> true);
    }

    /** The text of a column of the rows of an entry the test takes that have a value there. */
    public static List<String> getEntryColListByFilter(IDataModel model, String entry, String column, Predicate<DynamicObject> test) {
        List<String> values = new ArrayList<>();
        model.getEntryEntity(entry).stream().filter(test).map(row -> row.getString(column))
                .filter(value -> value != null && !value.isEmpty()).forEach(values::add);
        return values;
    }

    /** A property of a data object (or, of a value that is none, null). */
    public static Object getObjectValue(Object object, String property) {
        return object instanceof DynamicObject ? ((DynamicObject) object).get(property) : null;
    }

    /** The rows of the entry become one per map, each taking the values of its map. */
    public static void buildEntities(DynamicObjectCollection rows, List<Map<String, Object>> values) {
        rows.clear();
        for (Map<String, Object> map : values) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            map.forEach(row::set);
            rows.add(row);
        }
    }

    /** The rows of the object's entry become the rows of the model's entry of the same key. */
    public static void setModelEntry(IDataModel model, String entry, DynamicObject source) {
        model.deleteEntryData(entry);
        DynamicObjectCollection from = source.getDynamicObjectCollection(entry);
        for (int i = 0; from != null && i < from.size(); i++) {
            int row = model.createNewEntryRow(entry);
            DynamicObject target = model.getEntryRowEntity(entry, row);
            from.get(i).values().forEach((key, value) -> {
                if (!"id".equals(key)) {
                    target.set(key, value);
                }
            });
        }
    }

    /**
     * The entry of the object becomes the model's, and so do the fields its rows' fields name besides
     * (an entry "groups" brings the plan's "gmethod" and "gparam").
     */
    public static void setEntryAndField(IDataModel model, DynamicObject source, String entry) {
        setModelEntry(model, entry, source);
        for (String field : new String[]{"gmethod", "gparam"}) {
            if (source.getDataEntityType().getProperty(field) != null && source.get(field) != null) {
                model.setValue(field, source.get(field));
            }
        }
    }

    /** The row of the entry the user is on. */
    public static int getEntryRowIndex(AbstractFormPlugin plugin, String entry) {
        return plugin.getModel().getEntryCurrentRowIndex(entry);
    }

    /** A new row put into the entry at the position (at the end when past it). */
    public static DynamicObject insertEntries(int index, DynamicObjectCollection rows) {
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        rows.add(Math.max(0, Math.min(index, rows.size())), row);
        return row;
    }

    /** A new mapping row of the id, put at the position (at the end when past it). */
    public static DynamicObject addNewMappingEntry(DynamicObjectCollection rows, long id, int index) {
        DynamicObject row = insertEntries(index, rows);
        row.set("id", id);
        return row;
    }

    /** The rows of the model's entry become the rows of the object's entry of the same key. */
    public static void setEntry(IDataModel model, String entry, DynamicObject target) {
        DynamicObjectCollection rows = target.getDynamicObjectCollection(entry);
        rows.clear();
        for (DynamicObject row : model.getEntryEntity(entry)) {
            DynamicObject copy = new DynamicObject(rows.getDynamicObjectType());
            row.values().forEach(copy::set);
            rows.add(copy);
        }
    }
}
