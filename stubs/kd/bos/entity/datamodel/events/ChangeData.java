// Stand-in for the host platform's field change record (kd.bos): old and new value of one row, and the data object changed.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {

    private final int rowIndex;

    private final Object oldValue;

    private final Object newValue;

    private final DynamicObject dataEntity;

    public ChangeData(int rowIndex, Object oldValue, Object newValue) {
        this(rowIndex, oldValue, newValue, null);
    }

    public ChangeData(int rowIndex, Object oldValue, Object newValue, DynamicObject dataEntity) {
        this.rowIndex = rowIndex;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.dataEntity = dataEntity;
    }

    /** The data object changed: the form's, or the entry row's. */
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
