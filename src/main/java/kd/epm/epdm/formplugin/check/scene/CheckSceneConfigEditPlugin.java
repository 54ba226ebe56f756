/*
 * After a Save on the scene configuration form, clears the cached configuration of the scene held
 * in the model's "scene" field, so later reads pick up the saved values.
 */
package kd.epm.epdm.formplugin.check.scene;

import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;

/**
 * 检查场景 -- 配置内容
 */
public class CheckSceneConfigEditPlugin extends AbstractBaseListPlugin {


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        //保存后清理缓存
        if (afterDoOperationEventArgs.getSource() instanceof Save) {
            //清理缓存
            CheckSceneServiceHelper.clearSceneConfigCache(IDUtils.toLong(this.getModel().getValue("scene")));
        }
    }
}
