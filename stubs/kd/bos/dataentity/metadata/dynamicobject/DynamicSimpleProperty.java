// Stand-in for the host platform's typed value property (kd.bos): its type and default value.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {

    private final Class<?> propertyType;

    private final Object defaultValue;

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name);
        this.propertyType = propertyType;
        this.defaultValue = defaultValue;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
