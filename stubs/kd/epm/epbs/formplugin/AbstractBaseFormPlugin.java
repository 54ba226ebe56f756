// Stand-in for the base module's form plug-in base (kd.epm.epbs): a form of one EPM model.
package kd.epm.epbs.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.util.IDUtils;

public abstract class AbstractBaseFormPlugin extends AbstractFormPlugin {

    /** The model the form was opened for (custom parameter KEY_MODEL_ID). */
    public long getModelId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }
}
