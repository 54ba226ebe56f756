// Stand-in for the host platform's pre-open event (kd.bos): the form about to open.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends EventObject {

    public PreOpenFormEventArgs(Object source, FormShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    private final FormShowParameter parameter;

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }
}
