package kd.epm.epdm.common.util;

import java.util.ArrayList;
import java.util.List;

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

    /** The text of a column of every row of an entry. */
    public static List<String> getEntryColValueList(IDataModel model, String entry, String column) {
        List<String> values = new ArrayList<>();
        model.getEntryEntity(entry).forEach(row -> values.add(row.getString(column)));
        return values;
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
