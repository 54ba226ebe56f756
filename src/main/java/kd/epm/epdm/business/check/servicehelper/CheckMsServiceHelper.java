package kd.epm.epdm.business.check.servicehelper;

import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epdm.business.etl.EtlRunningConfigService;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.RunningStatus;

/**
 * The check micro service, which checks, computes balances, confirms details and eliminates; each call
 * takes and answers serialized parameters and results; and the start of collection task runs.
 */
public class CheckMsServiceHelper {

    private static final String SERVICE = "CheckService";

    public static String invokeCheckService(String checkParam) {
        return DispatchServiceHelper.invokeBizService("epm", "epml", SERVICE, "check", checkParam);
    }

    public static String invokeBalanceService(String checkParam) {
        return DispatchServiceHelper.invokeBizService("epm", "epml", SERVICE, "balance", checkParam);
    }

    public static String invokeBatchAuditService(Map<String, Object> params) {
        return DispatchServiceHelper.invokeBizService("epm", "epml", SERVICE, "batchAudit", params);
    }

    public static String invokeElimService(String params) {
        return DispatchServiceHelper.invokeBizService("epm", "epml", SERVICE, "elim", params);
    }

    /** Starts a run of the collection (ETL) task with the values of its parameters; the answer's code is 200 when it started. */
    public static EPDMDataResponse<Object> invokeRunningEtlTask2(Long taskId, Map<String, Object> params, String description) {
        RunningConfig conf = new RunningConfig();
        conf.setTaskId(taskId);
        conf.setParams(params);
        RunningStatus status = new EtlRunningConfigService().setRunningParams(conf);
        return status.getCode() == 200 ? EPDMDataResponse.success(description) : EPDMDataResponse.fail(status.getCode(), status.getMessage());
    }
}
