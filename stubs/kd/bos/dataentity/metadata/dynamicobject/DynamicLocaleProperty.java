// Stand-in for the host platform's multi-language property (kd.bos): its value a multi-language text, unset an
// empty one.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.OrmLocaleValue;

public class DynamicLocaleProperty extends DynamicSimpleProperty {

    public DynamicLocaleProperty(String name) {
        super(name, OrmLocaleValue.class, null);
    }

    @Override
    public Object getDefaultValue() {
        return new OrmLocaleValue();
    }
}
