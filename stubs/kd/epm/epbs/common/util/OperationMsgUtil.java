// Stand-in for the base module's operation messages (kd.epm.epbs).
package kd.epm.epbs.common.util;

import kd.bos.dataentity.resource.ResManager;

public class OperationMsgUtil {

    public static String getDeleteSucWithNumber(String number) {
        return String.format(ResManager.loadKDString("编码为%s的数据删除成功。", "OperationMsgUtil_1", "epm-epbs-common"), number);
    }
}
