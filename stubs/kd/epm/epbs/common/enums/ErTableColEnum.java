// Stand-in for the base module's columns every data table of a collection has (kd.epm.epbs): each column
// and what it holds.
package kd.epm.epbs.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum ErTableColEnum {
    COLLECTTASK("fcollecttask", "采集任务"), BATCHNO("fbatchno", "批次号");

    private final String code;

    private final String desc;

    ErTableColEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, "ErTableColEnum_" + ordinal(), "epm-epbs-common");
    }

    public String getCode() {
        return code;
    }
}
