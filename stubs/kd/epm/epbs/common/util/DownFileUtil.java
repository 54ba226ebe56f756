// Stand-in for the base module's download authorization (kd.epm.epbs): the URL of a file may be downloaded
// by the user who holds the permission item of the entity; one refused (a perm_denied row) throws.
package kd.epm.epbs.common.util;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class DownFileUtil {

    public static void authorizedDownLoadFileUrl(String url, long orgId, String appId, String entityNumber, String permItemId) {
        if (!PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, entityNumber, permItemId)) {
            throw new KDBizException("no permission to download " + url);
        }
    }
}
