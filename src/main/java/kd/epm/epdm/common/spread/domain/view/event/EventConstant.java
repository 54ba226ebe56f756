package kd.epm.epdm.common.spread.domain.view.event;

/**
 * The actions of a spreadsheet the plug-ins listen to, each by the name the browser posts it with.
 */
public class EventConstant {

    public enum ActionName {
        CELL_SELECT("cellSelect"),
        UPDATE_VALUE("updateValue"),
        UPDATE_MULVALUE("updateMulValue"),
        ADD_ROW("insertRow"),
        ADD_COL("insertCol"),
        REMOVE_ROW("deleteRow"),
        REMOVE_COL("deleteCol"),
        INVOKE_ACTION("invokeAction"),
        LOOKUP_DATA("lookUpData");

        private final String action;

        ActionName(String action) {
            this.action = action;
        }

        public String getAction() {
            return action;
        }

        /** The action of the name the browser posts, or null. */
        public static ActionName of(String action) {
            for (ActionName name : values()) {
                if (name.action.equals(action)) {
                    return name;
                }
            }
            return null;
        }
    }
}
