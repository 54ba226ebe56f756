package kd.epm.epdm.business.check.servicehelper;

import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * The check micro service, which checks, computes balances, confirms details and eliminates; each call
 * takes and answers serialized parameters and results.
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
}
