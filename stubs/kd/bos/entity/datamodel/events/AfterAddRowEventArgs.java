// Stand-in for the host platform's after-add-row event (kd.bos): the entry that got new rows.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AfterAddRowEventArgs {

    private final DynamicProperty entryProp;

    public AfterAddRowEventArgs(DynamicProperty entryProp) {
        this.entryProp = entryProp;
    }

    public DynamicProperty getEntryProp() {
        return entryProp;
    }
}
