// Stand-in for the host platform's pre-open event (kd.bos): the form about to open, which a plug-in may refuse.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends EventObject {

    public PreOpenFormEventArgs(Object source, FormShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    private final FormShowParameter parameter;

    private boolean cancel;

    private String cancelMessage;

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    /** A plug-in refuses to open the form, telling why. */
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }
}
