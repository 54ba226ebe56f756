// Stand-in for the host platform's before-item-click event (kd.bos): a plug-in may cancel the click of
// a toolbar item.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends BeforeClickEvent {

    private final String itemKey;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    /** The operation of the item: an item runs the operation of its key here. */
    public String getOperationKey() {
        return itemKey;
    }
}
