package kd.epm.epdm.common.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Whether a period is open for an account org (epml_periodsettingrec "datastatus"): never opened, open, closed.
 */
public enum PeriodDatastatusEnum {

    NOOPEN("0", new MultiLangEnumBridge("未开启", "PeriodDatastatusEnum_1", "epm-epdm-common")),
    OPEN("1", new MultiLangEnumBridge("已开启", "PeriodDatastatusEnum_2", "epm-epdm-common")),
    CLOSE("2", new MultiLangEnumBridge("已关闭", "PeriodDatastatusEnum_3", "epm-epdm-common"));

    private final String code;

    private final MultiLangEnumBridge name;

    PeriodDatastatusEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }

    /** The status of the code; an unknown code is never opened. */
    public static PeriodDatastatusEnum get(String code) {
        for (PeriodDatastatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return NOOPEN;
    }
}
