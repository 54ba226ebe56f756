// Stand-in for the host platform's micro service dispatch (kd.bos): a call reaches the service an app
// deploys, named in the "services" section of metadata.json ({"APP.SERVICE": class}): its public method
// of the name and number of parameters runs in-process on a new instance. A service no app deploys here
// is refused, as the host refuses a call to one that is not running.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String className = MetadataServiceHelper.section("services").getString(appId + "." + serviceName);
        if (className == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("微服务%1$s.%2$s不可用。", "DispatchServiceHelper_1", "bos-servicehelper"),
                    serviceName, methodName));
        }
        try {
            Class<?> service = Class.forName(className);
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return (T) method.invoke(service.newInstance(), params);
                }
            }
            throw new KDBizException(String.format(ResManager.loadKDString("微服务%1$s.%2$s不可用。", "DispatchServiceHelper_1", "bos-servicehelper"),
                    serviceName, methodName));
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
