// Stand-in for the host platform's click listener (kd.bos): told before the click (it may cancel it),
// then of the click.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    default void beforeClick(BeforeClickEvent evt) {
    }

    void click(EventObject evt);
}
