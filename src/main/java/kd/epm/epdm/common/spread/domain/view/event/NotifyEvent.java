package kd.epm.epdm.common.spread.domain.view.event;

import java.util.EventObject;

/**
 * An action of the sheet told to its listeners: what it acts on (a cell, the rows or columns asked
 * for), what the browser posted, and whether a listener cancelled it.
 */
public class NotifyEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final EventConstant.ActionName actionName;

    private final Object param;

    private boolean cancel;

    public NotifyEvent(Object source, EventConstant.ActionName actionName, Object param) {
        super(source);
        this.actionName = actionName;
        this.param = param;
    }

    public EventConstant.ActionName getActionName() {
        return actionName;
    }

    public Object getParam() {
        return param;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
