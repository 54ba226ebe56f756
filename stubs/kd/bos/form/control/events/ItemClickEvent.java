// Stand-in for the host platform's toolbar item click event (kd.bos).
package kd.bos.form.control.events;

import java.util.EventObject;

public class ItemClickEvent extends EventObject {

    private final String itemKey;

    public ItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    /** The operation of the item: the item's key here. */
    public String getOperationKey() {
        return getItemKey();
    }

    public String getItemKey() {
        return itemKey;
    }
}
