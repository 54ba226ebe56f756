// Stand-in for the base module's form plug-in base (kd.epm.epbs): a form of one EPM model.
package kd.epm.epbs.formplugin;

import kd.bos.form.IFormView;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationLogUtil;

public abstract class AbstractBaseFormPlugin extends AbstractFormPlugin {

    public <T> T getValue(String key) {
        return (T) getModel().getValue(key);
    }

    public void setValue(String key, Object value) {
        getModel().setValue(key, value);
    }

    /** This plug-in, as a callback names it. */
    public AbstractBaseFormPlugin getPlugin() {
        return this;
    }

    /** The form of the number in the page's app: the number itself here, where each app keeps its forms. */
    public String getMetaDataEntity(IFormView view, String formNumber) {
        return formNumber;
    }

    public String toByteSerialized(Object value) {
        return ObjectSerialUtil.toByteSerialized(value);
    }

    public <T> T deSerializedBytes(String text) {
        return ObjectSerialUtil.deSerializedBytes(text);
    }

    public String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    public Object getFormCustomParam(String key) {
        return getView().getFormShowParameter().getCustomParam(key);
    }

    /** A form with a user memory is told of a changed key field once the change has been handled. */
    @Override
    public void clientCallBack(ClientCallBackEvent event) {
        super.clientCallBack(event);
        if (this instanceof IUserMemoryPlugin && IUserMemoryPlugin.KEY_CHANGED.equals(event.getName())) {
            ((IUserMemoryPlugin) this).afterUserMemoryKeyChanged();
        }
    }

    /** Writes an operation log on the form's entity. */
    public void writeLog(OperationTypeEnum type, MultiLangEnumBridge description) {
        OperationLogUtil.writeLog(getView().getFormShowParameter().getAppId(), getModel().getDataEntityType().getName(), type, description);
    }

    /** The model the form was opened for (custom parameter KEY_MODEL_ID). */
    public long getModelId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }
}
