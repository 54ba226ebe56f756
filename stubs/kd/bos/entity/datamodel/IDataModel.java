// Stand-in for the host platform's form data model contract (kd.bos): the field values of the open page
// and the rows of its entries.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    Object getValue(String key);

    void beginInit();

    void endInit();

    void setValue(String key, Object value);

    /** The value of a field of an entry row (from 0); a field of no entry is the form's own. */
    Object getValue(String key, int row);

    void setValue(String key, Object value, int row);

    /** Adds empty rows to the entry and returns their indexes. */
    int[] batchCreateNewEntryRow(String entryKey, int count);

    DynamicObjectCollection getEntryEntity(String entryKey);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    DynamicObject getDataEntity();

    /** The page's data object; with entries, their rows included (they always are here). */
    DynamicObject getDataEntity(boolean includeEntry);

    /** Removes a row (from 0) of the entry. */
    void deleteEntryRow(String entryKey, int row);

    /** The row (from 0) of the entry the user is on. */
    int getEntryCurrentRowIndex(String entryKey);

    /** Makes the row (from 0) the entry's current one. */
    void setEntryCurrentRowIndex(String entryKey, int row);

    /** The number of rows of the entry. */
    default int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    void deleteEntryRows(String entryKey, int[] rows);

    /** Removes every row of the entry. */
    void deleteEntryData(String entryKey);

    /** Adds an empty row to the entry and returns its index. */
    int createNewEntryRow(String entryKey);

    /** A new row put into the entry at the row (from 0). */
    void insertEntryRow(String entryKey, int row);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    /** The property of the field, or null when the entity has none. */
    IDataEntityProperty getProperty(String key);

    MainEntityType getDataEntityType();
}
