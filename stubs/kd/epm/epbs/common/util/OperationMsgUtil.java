// Stand-in for the base module's operation messages (kd.epm.epbs).
package kd.epm.epbs.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public class OperationMsgUtil {

    public static String getDeleteSucWithNumber(String number) {
        return String.format(ResManager.loadKDString("编码为%s的数据删除成功。", "OperationMsgUtil_1", "epm-epbs-common"), number);
    }

    public static MultiLangEnumBridge getSaveSucTipWithNumber(String number) {
        return new MultiLangEnumBridge("编码为%s的数据保存成功。", "OperationMsgUtil_3", "epm-epbs-common", number);
    }

    public static MultiLangEnumBridge getCommonSucWithNumber(String number) {
        return new MultiLangEnumBridge("编码为%s的数据操作成功。", "OperationMsgUtil_4", "epm-epbs-common", number);
    }

    public static MultiLangEnumBridge getImportSucWithNumber(String number) {
        return new MultiLangEnumBridge("编码为%s的数据引入成功。", "OperationMsgUtil_5", "epm-epbs-common", number);
    }

    public static MultiLangEnumBridge getExportSucWithNumber(String number) {
        return new MultiLangEnumBridge("编码为%s的数据引出成功。", "OperationMsgUtil_6", "epm-epbs-common", number);
    }

    public static MultiLangEnumBridge getSucStatus() {
        return new MultiLangEnumBridge("操作成功。", "OperationMsgUtil_2", "epm-epbs-common");
    }
}
