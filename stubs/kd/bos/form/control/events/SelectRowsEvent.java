// Stand-in for the host platform's row selection event of a grid (kd.bos).
package kd.bos.form.control.events;

import java.util.EventObject;

public class SelectRowsEvent extends EventObject {

    public SelectRowsEvent(Object source) {
        super(source);
    }
}
