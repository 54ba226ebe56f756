// Stand-in for the base module's user helper (kd.epm.epbs): the signed-in user.
package kd.epm.epbs.common.util;

import kd.bos.context.RequestContext;

public class UserUtils {

    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
