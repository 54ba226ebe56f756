package kd.epm.epdm.common.check.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * The difference types shipped with the app: their numbers in epml_checkdifftype are these codes.
 */
public enum CheckDiffTypeEnum {

    TIMING("timing", new MultiLangEnumBridge("时间性差异", "CheckDiffTypeEnum_1", "epm-epdm-common")),
    MISTAKE("mistake", new MultiLangEnumBridge("记账差错", "CheckDiffTypeEnum_2", "epm-epdm-common")),
    OTHER("other", new MultiLangEnumBridge("其他差异", "CheckDiffTypeEnum_3", "epm-epdm-common"));

    private final String code;

    private final MultiLangEnumBridge name;

    CheckDiffTypeEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    /** The built-in type of the code, or null for a type users added. */
    public static CheckDiffTypeEnum getByCode(String code) {
        for (CheckDiffTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
