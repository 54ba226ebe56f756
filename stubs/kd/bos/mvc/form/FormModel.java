// Stand-in for the host platform's form data model (kd.bos): the page's data object. Setting a value
// tells the plug-ins of the change, as the host does.
package kd.bos.mvc.form;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.runner.HostLog;

public class FormModel implements IDataModel {

    private final FormView view;

    private DynamicObject dataEntity;

    private boolean dataChanged;

    public FormModel(FormView view, DynamicObject dataEntity) {
        this.view = view;
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        Object old = dataEntity.get(key);
        dataEntity.set(key, value);
        dataChanged = true;
        HostLog.add("value " + key + " = " + value);
        if (!Objects.equals(old, value)) {
            IDataEntityProperty property = dataEntity.getDataEntityType().getProperty(key);
            PropertyChangedArgs args = new PropertyChangedArgs(property == null ? new DynamicProperty(key) : property);
            for (IFormPlugin plugin : view.getPlugins()) {
                plugin.propertyChanged(args);
            }
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }
}
