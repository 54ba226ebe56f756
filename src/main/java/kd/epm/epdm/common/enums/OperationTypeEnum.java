package kd.epm.epdm.common.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Operation log types of this app.
 */
public enum OperationTypeEnum {

    COLLECT_ACCOUNTORG("collect_accountorg", new MultiLangEnumBridge("组织采集", "OperationTypeEnum_1", "epm-epdm-common"));

    private final String opKey;

    private final MultiLangEnumBridge name;

    OperationTypeEnum(String opKey, MultiLangEnumBridge name) {
        this.opKey = opKey;
        this.name = name;
    }

    public String getOpKey() {
        return opKey;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    public String getNameString() {
        return name.loadKDString();
    }
}
