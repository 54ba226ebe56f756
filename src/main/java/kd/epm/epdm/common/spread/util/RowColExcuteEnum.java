package kd.epm.epdm.common.spread.util;

import kd.epm.epdm.common.spread.domain.view.event.EventConstant.ActionName;

/**
 * The row and column operations of a sheet: the browser's method of each and the action it is.
 */
public enum RowColExcuteEnum {

    INSERTROW("insertRow", ActionName.ADD_ROW),
    INSERTCOL("insertCol", ActionName.ADD_COL),
    DELETEROW("deleteRow", ActionName.REMOVE_ROW),
    DELETECOL("deleteCol", ActionName.REMOVE_COL);

    private final String method;

    private final ActionName actionName;

    RowColExcuteEnum(String method, ActionName actionName) {
        this.method = method;
        this.actionName = actionName;
    }

    public String getMethod() {
        return method;
    }

    public ActionName getActionName() {
        return actionName;
    }

    /** The operation of the browser's method, or null. */
    public static RowColExcuteEnum getByMethod(String method) {
        for (RowColExcuteEnum e : values()) {
            if (e.method.equals(method)) {
                return e;
            }
        }
        return null;
    }
}
