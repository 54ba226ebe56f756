// Stand-in for the base module's operation log types (kd.epm.epbs).
package kd.epm.epbs.common.enums;

public enum OperationTypeEnum {
    ADD("add", new MultiLangEnumBridge("新增", "OperationTypeEnum_ADD", "epm-epbs-common")),
    SAVE("save", new MultiLangEnumBridge("保存", "OperationTypeEnum_SAVE", "epm-epbs-common")),
    DELETE("delete", new MultiLangEnumBridge("删除", "OperationTypeEnum_DELETE", "epm-epbs-common")),
    COLLECTION("collection", new MultiLangEnumBridge("采集", "OperationTypeEnum_COLLECTION", "epm-epbs-common"));

    private final String number;

    private final MultiLangEnumBridge name;

    OperationTypeEnum(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }
}
