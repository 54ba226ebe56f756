// Stand-in for the host platform's toolbar item click listener (kd.bos): told before the click (it may
// cancel it), then of the click.
package kd.bos.form.control.events;

public interface ItemClickListener {

    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    void itemClick(ItemClickEvent evt);
}
