package kd.epm.epdm.common.check.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * How a detail row of a check record is (to be) confirmed: by the automatic match, or by hand (a row entered,
 * copied or confirmed in the reconciliation workbench); a row neither has been is of no type (no code).
 */
public enum CheckConfirmTypeEnum {

    none("", new MultiLangEnumBridge("", "CheckConfirmTypeEnum_1", "epm-epdm-common")),
    autoCheck("auto", new MultiLangEnumBridge("自动确认", "CheckConfirmTypeEnum_2", "epm-epdm-common")),
    manualCheck("manual", new MultiLangEnumBridge("手工确认", "CheckConfirmTypeEnum_3", "epm-epdm-common"));

    private final String code;

    private final MultiLangEnumBridge name;

    CheckConfirmTypeEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }

    /** The type of the code; no code (or an unknown one) is none. */
    public static CheckConfirmTypeEnum getByCode(String code) {
        for (CheckConfirmTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return none;
    }

    /** The type of the name shown; an unknown one is none. */
    public static CheckConfirmTypeEnum getByName(String name) {
        for (CheckConfirmTypeEnum type : values()) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        return none;
    }
}
