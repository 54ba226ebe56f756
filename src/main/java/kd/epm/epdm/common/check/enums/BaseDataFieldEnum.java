/*
 * Pairs each preset field key of the check models with its multilingual description, grouped by
 * constant prefix into voucher, system, balance and metric fields. The enum has no behaviour
 * beyond the two getters. Because keys repeat across groups, an entry is named by its constant,
 * not by its key.
 */
package kd.epm.epdm.common.check.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Preset fields of the check models: the field key and its description. The balance metrics come in a
 * summary form ("_s", the net amount, as cash flow checks compare) and in base currency ("fbc").
 */
public enum BaseDataFieldEnum {

    /**
     * Voucher fields. "fentity" and "fperiod" appear again among the balance fields with the same
     * key and the same resource id, so a search by key over values() meets the voucher constant
     * first.
     */
    VOUCHER_FIELD_FENTITY("fentity", new MultiLangEnumBridge("组织", "BaseDataFieldEnum_1", "epm-epdm-common")),
    VOUCHER_FIELD_FPERIOD("fperiod", new MultiLangEnumBridge("期间", "BaseDataFieldEnum_2", "epm-epdm-common")),
    VOUCHER_FIELD_FDEBITLOCAL("fdebitlocal", new MultiLangEnumBridge("借方本位币金额", "BaseDataFieldEnum_3", "epm-epdm-common")),
    VOUCHER_FIELD_FCREDITLOCAL("fcreditlocal", new MultiLangEnumBridge("贷方本位币金额", "BaseDataFieldEnum_4", "epm-epdm-common")),
    VOUCHER_FIELD_FSUMMARYLOCAL("fsummarylocal", new MultiLangEnumBridge("本位币金额", "BaseDataFieldEnum_5", "epm-epdm-common")),
    VOUCHER_FIELD_FLCP("flcp", new MultiLangEnumBridge("往来方", "BaseDataFieldEnum_6", "epm-epdm-common")),
    VOUCHER_FIELD_FACCOUNT("faccount", new MultiLangEnumBridge("科目", "BaseDataFieldEnum_20", "epm-epdm-common")),
    VOUCHER_FIELD_FCURRENCY("fcurrency", new MultiLangEnumBridge("币别", "BaseDataFieldEnum_21", "epm-epdm-common")),
    VOUCHER_FIELD_FMDESCRIPTION("fmdescription", new MultiLangEnumBridge("摘要", "BaseDataFieldEnum_22", "epm-epdm-common")),
    VOUCHER_FIELD_FBILLSTATUS("fbillstatus", new MultiLangEnumBridge("单据状态", "BaseDataFieldEnum_23", "epm-epdm-common")),
    /**
     * System fields kept on check results: scenario, group, batch number and source period.
     */
    SYSTEM_FIELD_FSCENE("fscene", new MultiLangEnumBridge("对账情景", "BaseDataFieldEnum_7", "epm-epdm-common")),
    SYSTEM_FIELD_FGROUPKEY("fgroupkey", new MultiLangEnumBridge("分组", "BaseDataFieldEnum_8", "epm-epdm-common")),
    SYSTEM_FIELD_F_BATCHNO("fbatchno", new MultiLangEnumBridge("批次号", "BaseDataFieldEnum_9", "epm-epdm-common")),
    SYSTEM_FIELD_FSRCPERIOD("fsrcperiod", new MultiLangEnumBridge("来源期间", "BaseDataFieldEnum_10", "epm-epdm-common")),
    /**
     * Balance fields. The description resource ids 1 and 2 are shared with the voucher org and
     * period, so the text stays identical for both.
     */
    BALANCE_FIELD_FENTITY("fentity", new MultiLangEnumBridge("组织", "BaseDataFieldEnum_1", "epm-epdm-common")),
    BALANCE_FIELD_FPERIOD("fperiod", new MultiLangEnumBridge("期间", "BaseDataFieldEnum_2", "epm-epdm-common")),
    BALANCE_FIELD_FBASECURRENCY("fbasecurrency", new MultiLangEnumBridge("本位币", "BaseDataFieldEnum_11", "epm-epdm-common")),
    BALANCE_FIELD_CHECKTMPL("checktmpl", new MultiLangEnumBridge("对账方案", "BaseDataFieldEnum_12", "epm-epdm-common")),
    BALANCE_FIELD_DIFFETC("diff", new MultiLangEnumBridge("差异类型", "BaseDataFieldEnum_13", "epm-epdm-common")),
    /**
     * Three measures in transaction currency, then the same three with "bc" in the key for base
     * currency. Every metric key ends in "_s".
     */
    METRIC_FIELD_FBPBALANCE_S("fbpbalance_s", new MultiLangEnumBridge("期初余额", "BaseDataFieldEnum_14", "epm-epdm-common")),
    METRIC_FIELD_FCURPERIOD_S("fcurperiod_s", new MultiLangEnumBridge("本期发生额", "BaseDataFieldEnum_15", "epm-epdm-common")),
    METRIC_FIELD_FENDINGBALANCE_S("fendingbalance_s", new MultiLangEnumBridge("期末余额", "BaseDataFieldEnum_16", "epm-epdm-common")),
    METRIC_FIELD_FBCBPBALANCE_S("fbcbpbalance_s", new MultiLangEnumBridge("本位币期初余额", "BaseDataFieldEnum_17", "epm-epdm-common")),
    METRIC_FIELD_FBCCURPERIOD_S("fbccurperiod_s", new MultiLangEnumBridge("本位币本期发生额", "BaseDataFieldEnum_18", "epm-epdm-common")),
    METRIC_FIELD_FBCENDINGBALANCE_S("fbcendingbalance_s", new MultiLangEnumBridge("本位币期末余额", "BaseDataFieldEnum_19", "epm-epdm-common"));

    /**
     * The key as the check models name the field. It is not unique among constants.
     */
    private final String field;

    private final MultiLangEnumBridge content;

    BaseDataFieldEnum(String field, MultiLangEnumBridge content) {
        this.field = field;
        this.content = content;
    }

    public String getField() {
        return field;
    }

    /**
     * Returns the bridge itself rather than loaded text; CheckConfirmTypeEnum.getName shows the
     * loadKDString call that resolves one.
     */
    public MultiLangEnumBridge getContent() {
        return content;
    }
}
