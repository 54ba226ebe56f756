package kd.epm.epdm.common.check.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Preset fields of the check models: the field key and its description.
 */
public enum BaseDataFieldEnum {

    VOUCHER_FIELD_FENTITY("fentity", new MultiLangEnumBridge("组织", "BaseDataFieldEnum_1", "epm-epdm-common")),
    VOUCHER_FIELD_FPERIOD("fperiod", new MultiLangEnumBridge("期间", "BaseDataFieldEnum_2", "epm-epdm-common")),
    VOUCHER_FIELD_FDEBITLOCAL("fdebitlocal", new MultiLangEnumBridge("借方本位币金额", "BaseDataFieldEnum_3", "epm-epdm-common")),
    VOUCHER_FIELD_FCREDITLOCAL("fcreditlocal", new MultiLangEnumBridge("贷方本位币金额", "BaseDataFieldEnum_4", "epm-epdm-common")),
    VOUCHER_FIELD_FSUMMARYLOCAL("fsummarylocal", new MultiLangEnumBridge("本位币金额", "BaseDataFieldEnum_5", "epm-epdm-common"));

    private final String field;

    private final MultiLangEnumBridge content;

    BaseDataFieldEnum(String field, MultiLangEnumBridge content) {
        this.field = field;
        this.content = content;
    }

    public String getField() {
        return field;
    }

    public MultiLangEnumBridge getContent() {
        return content;
    }
}
