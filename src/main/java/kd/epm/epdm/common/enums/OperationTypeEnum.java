/*
 * Lists the operation types this app logs, each pairing a key with a localized name held in a
 * MultiLangEnumBridge. The IOperationType methods hand out both, and get finds a type by its key.
 */
package kd.epm.epdm.common.enums;

import kd.epm.epbs.common.enums.IOperationType;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Operation log types of this app.
 */
public enum OperationTypeEnum implements IOperationType {

    COLLECT_ACCOUNTORG("collect_accountorg", new MultiLangEnumBridge("组织采集", "OperationTypeEnum_1", "epm-epdm-common")),
    BALANCE_IMPORT_INITPERIOD("balance_import_initperiod", new MultiLangEnumBridge("余额初始化导入", "OperationTypeEnum_2", "epm-epdm-common")),
    COLLECT_PERIOD("collect_period", new MultiLangEnumBridge("期间采集", "OperationTypeEnum_3", "epm-epdm-common")),
    OPEN_PERIOD("open_period", new MultiLangEnumBridge("开启期间", "OperationTypeEnum_4", "epm-epdm-common")),
    CLOSE_PERIOD("close_period", new MultiLangEnumBridge("关闭期间", "OperationTypeEnum_5", "epm-epdm-common")),
    CLEAN_RECORD("clean_record", new MultiLangEnumBridge("清除记录", "OperationTypeEnum_6", "epm-epdm-common"));

    private final String opKey;

    private final MultiLangEnumBridge name;

    OperationTypeEnum(String opKey, MultiLangEnumBridge name) {
        this.opKey = opKey;
        this.name = name;
    }

    @Override
    public String getOpKey() {
        return opKey;
    }

    @Override
    public MultiLangEnumBridge getName() {
        return name;
    }

    public String getNameString() {
        // Resolves the localized text through the bridge at each call rather than keeping it.
        return name.loadKDString();
    }

    /** The type of the operation key, or null. */
    public static OperationTypeEnum get(String opKey) {
        for (OperationTypeEnum type : values()) {
            // Calls equals on the constant's key, so a null or unknown key falls through to null
            // rather than throwing. The six keys are distinct, so at most one constant matches.
            if (type.opKey.equals(opKey)) {
                return type;
            }
        }
        return null;
    }
}
