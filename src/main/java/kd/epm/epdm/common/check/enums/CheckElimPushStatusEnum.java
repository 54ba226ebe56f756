package kd.epm.epdm.common.check.enums;

/**
 * Whether an elimination entry has been pushed to its target app: not yet, pushed, being pushed (its
 * collection task started), or the push failed.
 */
public enum CheckElimPushStatusEnum {

    UNPUSH("0"),
    PUSHED("1"),
    PUSHING("2"),
    PUSHERROR("3");

    private final String status;

    CheckElimPushStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
