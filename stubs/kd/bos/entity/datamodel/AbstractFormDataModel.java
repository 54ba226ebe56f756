// Stand-in for the host platform's form data model base (kd.bos): the model of a form's data.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    /** New rows of the entry, one per row of the setter, their fields set. */
    public abstract void batchCreateNewEntryRow(String entryKey, TableValueSetter setter);
}
