package kd.epm.epdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Statuses of ETL work: of a task (epdm_etl_task.status: draft, to be deployed, deployed), of the
 * command on one of its runs (epdm_etl_running_status.status: running, stopping) and the states a run's
 * data stream on the integration platform reports (R running, S succeeded, S1 succeeded with rows the
 * product refused, F failed, X terminated).
 */
public enum ETLStatusEnum {

    Draft("draft", "草稿"),
    ToBeDeployed("tobedeployed", "待部署"),
    Deployed("deployed", "已部署"),
    Running("running", "运行中"),
    Stopping("stopping", "终止中"),
    RUN_R("R", "执行中"),
    RUN_S("S", "执行成功"),
    RUN_S1("S1", "部分成功"),
    RUN_F("F", "执行失败"),
    RUN_X("X", "已终止");

    private final String number;

    private final String name;

    ETLStatusEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, "ETLStatusEnum_" + name(), "epm-epdm-common");
    }

    /** The status of the number, or null. */
    public static ETLStatusEnum getByNumber(String number) {
        for (ETLStatusEnum status : values()) {
            if (status.number.equals(number)) {
                return status;
            }
        }
        return null;
    }

    /** The name of the status of the number; the number itself when it names none. */
    public static String getName(String number) {
        ETLStatusEnum status = getByNumber(number);
        return status == null ? number : status.getName();
    }

    public static boolean numberExists(String number) {
        return getByNumber(number) != null;
    }
}
