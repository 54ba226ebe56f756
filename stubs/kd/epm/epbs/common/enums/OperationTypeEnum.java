// Stand-in for the base module's operation log types (kd.epm.epbs).
package kd.epm.epbs.common.enums;

public enum OperationTypeEnum {
    ADD("add", new MultiLangEnumBridge("新增", "OperationTypeEnum_ADD", "epm-epbs-common")),
    SAVE("save", new MultiLangEnumBridge("保存", "OperationTypeEnum_SAVE", "epm-epbs-common")),
    UPDATE("update", new MultiLangEnumBridge("修改", "OperationTypeEnum_UPDATE", "epm-epbs-common")),
    DELETE("delete", new MultiLangEnumBridge("删除", "OperationTypeEnum_DELETE", "epm-epbs-common")),
    ENABLE("enable", new MultiLangEnumBridge("启用", "OperationTypeEnum_ENABLE", "epm-epbs-common")),
    DISABLE("disable", new MultiLangEnumBridge("禁用", "OperationTypeEnum_DISABLE", "epm-epbs-common")),
    IMPORT("import", new MultiLangEnumBridge("引入", "OperationTypeEnum_IMPORT", "epm-epbs-common")),
    LOOKUP("lookup", new MultiLangEnumBridge("查看", "OperationTypeEnum_LOOKUP", "epm-epbs-common")),
    COPY("copy", new MultiLangEnumBridge("复制", "OperationTypeEnum_COPY", "epm-epbs-common")),
    EXPORT("export", new MultiLangEnumBridge("引出", "OperationTypeEnum_EXPORT", "epm-epbs-common")),
    COLLECTION("collection", new MultiLangEnumBridge("采集", "OperationTypeEnum_COLLECTION", "epm-epbs-common")),
    RESETSEQ("resetseq", new MultiLangEnumBridge("重置顺序", "OperationTypeEnum_RESETSEQ", "epm-epbs-common")),
    ADDVERSION("addversion", new MultiLangEnumBridge("生成新版本", "OperationTypeEnum_ADDVERSION", "epm-epbs-common"));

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

    public String getNameString() {
        return name.loadKDString();
    }
}
