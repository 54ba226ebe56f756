// Stand-in for the host platform's closed callback event (kd.bos): a form opened with a callback closed.
package kd.bos.form.events;

import kd.bos.form.IFormView;

import java.util.EventObject;

public class ClosedCallBackEvent extends EventObject {

    private final String actionId;

    private final Object returnData;

    private IFormView view;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** The page called back: the one set, else the source. */
    public IFormView getView() {
        return view != null ? view : (IFormView) getSource();
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
