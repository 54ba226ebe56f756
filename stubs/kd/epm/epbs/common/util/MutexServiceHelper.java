// Stand-in for the base module's page locks (kd.epm.epbs): a lock of an object, form and operation is held
// by the user who asked first, until released; another user asking is told who holds it.
package kd.epm.epbs.common.util;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;

public class MutexServiceHelper {

    private static final Map<String, Long> LOCKS = new ConcurrentHashMap<>();

    /** Takes the lock; empty when taken (or held already by the user), else why not. */
    public static Optional<String> requestMutex(String objectId, String formId, String operation) {
        long user = RequestContext.get().getCurrUserId();
        Long holder = LOCKS.putIfAbsent(formId + "/" + objectId + "/" + operation, user);
        if (holder == null || holder == user) {
            return Optional.empty();
        }
        return Optional.of(String.format(ResManager.loadKDString("数据正在被用户%s修改，当前为只读。", "MutexServiceHelper_1", "epm-epbs-common"), holder));
    }

    public static void release(String objectId, String formId, String operation) {
        LOCKS.remove(formId + "/" + objectId + "/" + operation);
    }
}
