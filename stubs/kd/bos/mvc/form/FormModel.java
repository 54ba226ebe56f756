// Stand-in for the host platform's form data model (kd.bos): the page's data object. Setting a value
// tells the plug-ins of the change, as the host does (not between beginInit and endInit); an id set on a basedata field (of an entry row
// too) loads the row, ids set on a multi-basedata field load their rows. A field declared by an entry of
// the form's entity ("NUMBER.ENTRY" in metadata.json) is set on a row of that entry. A new entry row is
// numbered by its "seq" (from 1), and the plug-ins are told of the rows added. A field of an entry set or read
// without a row is that of the entry's current row (read with no rows, null); an entry declaring "newrows" starts with that many rows.
// The entries the entity type itself has (given at run time) are found before those of metadata.json.
// Deleting an entry's rows clears its grid's selection.
// A value set marks the page's data changed (its change state) until the data is saved.
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.runner.HostLog;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class FormModel extends AbstractFormDataModel {

    private final FormView view;

    private DynamicObject dataEntity;

    private boolean initializing;

    public FormModel(FormView view, DynamicObject dataEntity) {
        this.view = view;
        this.dataEntity = dataEntity;
    }

    /** Values set from now until endInit do not tell the plug-ins of the change. */
    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The page's data, moved onto another entity type (changed as it was). */
    public void changeDataEntity(DynamicObject dataEntity) {
        boolean changed = getDataChanged();
        this.dataEntity = dataEntity;
        setDataChanged(changed);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDataEntityType();
    }

    @Override
    public Object getValue(String key) {
        String entry = getProperty(key) == null ? entryOf(key) : null;
        if (entry != null) {
            int row = getEntryCurrentRowIndex(entry);
            return row < getEntryEntity(entry).size() ? getValue(key, row) : null;
        }
        if (dataEntity.getDataEntityType().getProperty(key) instanceof MulBasedataProp && !(dataEntity.get(key) instanceof DynamicObjectCollection)) {
            dataEntity.set(key, new MulBasedataDynamicObjectCollection());
        }
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        IDataEntityProperty property = dataEntity.getDataEntityType().getProperty(key);
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) property).getBaseEntityId());
        } else if (property instanceof MulBasedataProp && !(value instanceof MulBasedataDynamicObjectCollection)) {
            value = rowsOf((MulBasedataProp) property, value);
        }
        if (property == null && entryOf(key) != null) {
            setValue(key, value, getEntryCurrentRowIndex(entryOf(key)));
            return;
        }
        set(dataEntity, property == null ? new DynamicProperty(key) : property, key, value, 0);
    }

    private static MulBasedataDynamicObjectCollection rowsOf(MulBasedataProp property, Object ids) {
        Collection<?> list = ids == null ? Collections.emptyList() : ids instanceof Object[] ? Arrays.asList((Object[]) ids) : (Collection<?>) ids;
        MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection();
        for (Object id : list) {
            DynamicObject row = new DynamicObject(new DynamicObjectType(property.getName()));
            row.set("fbasedataid_id", id);
            row.set("fbasedataid", BusinessDataServiceHelper.loadSingle(id, property.getBaseEntityId()));
            rows.add(row);
        }
        return rows;
    }

    private void set(DynamicObject target, IDataEntityProperty property, String key, Object value, int row) {
        Object old = target.get(key);
        target.set(key, value);
        value = target.get(key);
        dataEntity.getDataEntityState().setBizChanged(true);
        String shown = value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue())
                : value instanceof MulBasedataDynamicObjectCollection ? Arrays.toString(((MulBasedataDynamicObjectCollection) value).stream().map(r -> r.get("fbasedataid_id")).toArray())
                : String.valueOf(value);
        HostLog.add("value " + (target == dataEntity ? key : entryOf(key) + "[" + row + "]." + key) + " = " + shown);
        if (!Objects.equals(old, value) && !initializing) {
            ChangeData[] changes = {new ChangeData(row, old, value, target)};
            PropertyChangedArgs args = new PropertyChangedArgs(property, changes);
            for (IFormPlugin plugin : view.getPlugins()) {
                plugin.propertyChanged(args);
            }
        }
    }

    /** The entry of the form's entity that declares the field, or null. */
    public String entryOf(String key) {
        for (IDataEntityProperty property : dataEntity.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getItemType().getProperty(key) != null) {
                return property.getName();
            }
        }
        String prefix = dataEntity.getDataEntityType().getName() + ".";
        for (String entity : MetadataServiceHelper.section("entities").keySet()) {
            if (entity.startsWith(prefix) && MetadataServiceHelper.getDataEntityType(entity).getProperty(key) != null) {
                return entity.substring(prefix.length());
            }
        }
        return null;
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        return entry == null ? getValue(key) : getEntryEntity(entry).get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            setValue(key, value);
            return;
        }
        DynamicObject target = getEntryEntity(entry).get(row);
        IDataEntityProperty property = target.getDataEntityType().getProperty(key);
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) property).getBaseEntityId());
        }
        set(target, property, key, value, row);
    }

    @Override
    public void batchCreateNewEntryRow(String entryKey, kd.bos.entity.datamodel.TableValueSetter setter) {
        int[] rows = batchCreateNewEntryRow(entryKey, setter.getCount());
        for (int i = 0; i < rows.length; i++) {
            for (int f = 0; f < setter.getFields().size(); f++) {
                getEntryEntity(entryKey).get(rows[i]).set(setter.getFields().get(f), setter.getRow(i)[f]);
            }
        }
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            indexes[i] = rows.size();
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("seq", rows.size() + 1);
            rows.add(row);
        }
        HostLog.add(entryKey + " rows: " + rows.size());
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(new DynamicProperty(entryKey));
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) plugin).afterAddRow(args);
            }
        }
        return indexes;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public void insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(Math.min(row, rows.size()), new DynamicObject(rows.getDynamicObjectType()));
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        HostLog.add(entryKey + " rows: " + rows.size());
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (!rows.isEmpty()) {
            rows.clear();
            if (view.getControls().get(entryKey) instanceof EntryGrid) {
                ((EntryGrid) view.getControls().get(entryKey)).selectRows(new int[0]);
            }
            HostLog.add(entryKey + " rows: 0");
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.remove(row);
        HostLog.add(entryKey + " rows: " + rows.size());
    }

    /** Deletes the rows (from 0) of the entry. */
    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entries = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            entries.remove(sorted[i]);
        }
        HostLog.add(entryKey + " rows: " + entries.size());
    }

    /** The row last selected in the entry's grid, else the first. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Control grid = view.getControl(entryKey);
        int[] rows = grid instanceof AbstractGrid ? ((AbstractGrid) grid).getSelectRows() : new int[0];
        return rows.length == 0 ? 0 : rows[rows.length - 1];
    }

    /** Selects the row in the entry's grid. */
    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        Control grid = view.getControl(entryKey);
        if (grid instanceof EntryGrid) {
            ((EntryGrid) grid).selectRows(new int[]{row});
        }
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return dataEntity.getDataEntityType().getProperty(key);
    }

    /** The entry metadata declares for the form's entity of the key, whatever its case; else the key. */
    private String declaredEntry(String entryKey) {
        String prefix = dataEntity.getDataEntityType().getName() + ".";
        for (String entity : MetadataServiceHelper.section("entities").keySet()) {
            if (entity.equalsIgnoreCase(prefix + entryKey)) {
                return entity.substring(prefix.length());
            }
        }
        return entryKey;
    }

    /** The rows of the entry; an entry not yet filled starts empty, of the type its metadata declares. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        entryKey = declaredEntry(entryKey);
        Object rows = dataEntity.get(entryKey);
        if (!(rows instanceof DynamicObjectCollection) || ((DynamicObjectCollection) rows).getDynamicObjectType() == null) {
            IDataEntityProperty entry = dataEntity.getDataEntityType().getProperty(entryKey);
            DynamicObjectCollection typed = new DynamicObjectCollection(entry instanceof EntryProp ? ((EntryProp) entry).getItemType()
                    : MetadataServiceHelper.getDataEntityType(dataEntity.getDataEntityType().getName() + "." + entryKey), null);
            if (rows instanceof DynamicObjectCollection) {
                typed.addAll((DynamicObjectCollection) rows);
            } else if (rows == null) {
                JSONObject declared = MetadataServiceHelper.section("entities").getJSONObject(dataEntity.getDataEntityType().getName() + "." + entryKey);
                for (int i = 0; declared != null && i < declared.getIntValue("newrows"); i++) {
                    DynamicObject row = new DynamicObject(typed.getDynamicObjectType());
                    row.set("seq", i + 1);
                    typed.add(row);
                }
            }
            dataEntity.set(entryKey, typed);
            rows = typed;
        }
        return (DynamicObjectCollection) rows;
    }

    @Override
    public boolean getDataChanged() {
        return dataEntity.getDataEntityState().isBizChanged();
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataEntity.getDataEntityState().setBizChanged(changed);
    }
}
