/*
 * Base form plugin for this module that reports model id 0.
 */
package kd.epm.epdm.formplugin;

import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class EpdmAbstractBaseFormPlugin extends AbstractBaseFormPlugin {

    @Override
    public long getModelId() {
        return 0;
    }
}
