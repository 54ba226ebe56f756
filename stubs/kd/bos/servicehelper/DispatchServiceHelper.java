// Stand-in for the host platform's micro service dispatch (kd.bos): no micro service is deployed here,
// so every call is refused.
package kd.bos.servicehelper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        throw new KDBizException(String.format(ResManager.loadKDString("微服务%1$s.%2$s不可用。", "DispatchServiceHelper_1", "bos-servicehelper"),
                serviceName, methodName));
    }
}
