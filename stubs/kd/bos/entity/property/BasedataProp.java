// Stand-in for the host platform's basedata (reference) property (kd.bos): it holds the id of a row
// of its base entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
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
