// Stand-in for the host platform's basedata (reference) property (kd.bos): it holds the id of a row
// of its base entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    private String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The type of the base entity's rows: that of the base entity here, so nothing to keep. */
    public void setComplexType(DynamicObjectType complexType) {
    }

    /** The type of the base entity's rows. */
    public kd.bos.dataentity.metadata.IDataEntityType getComplexType() {
        return kd.bos.servicehelper.MetadataServiceHelper.getDataEntityType(baseEntityId);
    }

    public kd.bos.dataentity.metadata.IDataEntityType getDynamicComplexPropertyType() {
        return getComplexType();
    }

    /** The property of the base entity shown for the row. */
    public String getDisplayProp() {
        return "name";
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }
}
