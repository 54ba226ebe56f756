// Stand-in for the host platform's event of an entry grid binding its data (kd.bos).
package kd.bos.form.control.events;

import java.util.EventObject;

public class EntryGridBindDataEvent extends EventObject {

    public EntryGridBindDataEvent(Object source) {
        super(source);
    }
}
