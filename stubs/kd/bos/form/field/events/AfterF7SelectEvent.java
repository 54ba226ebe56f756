// Stand-in for the host platform's event after a basedata F7 selection (kd.bos).
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {

    public AfterF7SelectEvent(Object source) {
        super(source);
    }
}
