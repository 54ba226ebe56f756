// Stand-in for the host platform's field editor control (kd.bos). Whether a field must be filled is checked
// by the browser, so it is not kept here. Its field is the one of its key.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.MetadataServiceHelper;

public class FieldEdit extends Control {

    public void setMustInput(boolean mustInput) {
    }

    /** The key of the field the editor edits. */
    public String getFieldKey() {
        return getKey();
    }

    /** The property of the field, on the form's entity or one of its entries. */
    public IDataEntityProperty getProperty() {
        DynamicObjectType type = getView().getModel().getDataEntityType();
        IDataEntityProperty property = type.getProperty(getKey());
        String prefix = type.getName() + ".";
        for (String entity : MetadataServiceHelper.section("entities").keySet()) {
            if (property == null && entity.startsWith(prefix)) {
                property = MetadataServiceHelper.getDataEntityType(entity).getProperty(getKey());
            }
        }
        return property;
    }

    /** Shows or hides the field in a status ("s": the status the page is in). */
    public void setVisible(String status, boolean visible) {
        getView().setVisible(visible, getKey());
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        kd.bos.runner.HostLog.add(getKey() + " caption: " + caption);
    }
}
