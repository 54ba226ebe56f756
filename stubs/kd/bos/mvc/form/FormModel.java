// Stand-in for the host platform's form data model (kd.bos): the page's data object. Setting a value
// tells the plug-ins of the change, as the host does; an id set on a basedata field loads the row.
package kd.bos.mvc.form;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.runner.HostLog;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormModel implements IDataModel {

    private final FormView view;

    private DynamicObject dataEntity;

    private boolean dataChanged;

    public FormModel(FormView view, DynamicObject dataEntity) {
        this.view = view;
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDataEntityType();
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        IDataEntityProperty property = dataEntity.getDataEntityType().getProperty(key);
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) property).getBaseEntityId());
        }
        Object old = dataEntity.get(key);
        dataEntity.set(key, value);
        value = dataEntity.get(key);
        dataChanged = true;
        HostLog.add("value " + key + " = " + (value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
        if (!Objects.equals(old, value)) {
            ChangeData[] changes = {new ChangeData(0, old, value)};
            PropertyChangedArgs args = new PropertyChangedArgs(property == null ? new DynamicProperty(key) : property, changes);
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
