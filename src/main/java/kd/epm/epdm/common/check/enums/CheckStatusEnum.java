package kd.epm.epdm.common.check.enums;

/**
 * Whether a check record (or a detail row of it) is confirmed.
 */
public enum CheckStatusEnum {

    unConfirm("unConfirm"),
    confirm("confirm");

    private final String code;

    CheckStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
