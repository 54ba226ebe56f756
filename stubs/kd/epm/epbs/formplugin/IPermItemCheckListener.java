// Stand-in for the base module's operation permission check (kd.epm.epbs): an operation (by its button
// key, the permission item here) the signed-in user may not run on the page's entity is refused.
package kd.epm.epbs.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public interface IPermItemCheckListener {

    IFormView getView();

    default void checkOperationPerm(String key) {
        if (!PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), getView().getFormShowParameter().getAppId(),
                getView().getEntityId(), key)) {
            throw new KDBizException(ResManager.loadKDString("无该操作的权限，请联系管理员。", "IPermItemCheckListener_1", "epm-epbs-formplugin"));
        }
    }
}
