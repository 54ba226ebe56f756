// Stand-in for the host platform's form data model contract (kd.bos): the field values of the open page.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    Object getValue(String key);

    void setValue(String key, Object value);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();
}
