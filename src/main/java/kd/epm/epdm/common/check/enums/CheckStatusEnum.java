package kd.epm.epdm.common.check.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Whether a check record (or a detail row of it) is confirmed: the code stored, and the name shown (the
 * reconciliation workbench keeps the name in its grids and reads the status back from it).
 */
public enum CheckStatusEnum {

    unConfirm("unConfirm", new MultiLangEnumBridge("未确认", "CheckStatusEnum_1", "epm-epdm-common")),
    confirm("confirm", new MultiLangEnumBridge("已确认", "CheckStatusEnum_2", "epm-epdm-common"));

    private final String code;

    private final MultiLangEnumBridge name;

    CheckStatusEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }

    /** The status of the code, or null. */
    public static CheckStatusEnum getByCode(String code) {
        for (CheckStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }

    /** The status of the name shown, or null. */
    public static CheckStatusEnum getByName(String name) {
        for (CheckStatusEnum status : values()) {
            if (status.getName().equals(name)) {
                return status;
            }
        }
        return null;
    }
}
