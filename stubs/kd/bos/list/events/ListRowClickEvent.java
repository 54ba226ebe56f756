// Stand-in for the host platform's list row click event (kd.bos).
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowClickEvent extends EventObject {

    public ListRowClickEvent(Object source) {
        super(source);
    }
}
