/*
 * Base list plugin for this module that reports model id 0 and returns no user memory bean.
 */
package kd.epm.epdm.formplugin;

import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class EpdmAbstractBaseListPlugin extends AbstractBaseListPlugin {

    public long getModelId() {
        return 0;
    }

    @Override
    public UserMemoryBean initUserMemoryBean() {
        return null;
    }
}
