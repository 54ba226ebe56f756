package kd.epm.epdm.common.check.enums;

/**
 * Whether an elimination entry has been pushed to its target app.
 */
public enum CheckElimPushStatusEnum {

    UNPUSH("0"),
    PUSHED("1");

    private final String status;

    CheckElimPushStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
