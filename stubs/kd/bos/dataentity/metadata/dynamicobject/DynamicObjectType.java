// Stand-in for the host platform's data object type (kd.bos): an entity number and the properties
// its metadata declares (found whatever the case of its name); a property it does not declare is a plain value. A clone can take more
// properties without changing the type it came from. An entry's type is named by its entity and key.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType, Cloneable {

    private final String name;

    private Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** The entity number; for an entry ("ENTITY.ENTRY"), the entry's key. */
    public String getName() {
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /** The whole number: of an entry, "ENTITY.ENTRY". */
    public String getExtendName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(properties.values());
    }

    /** The property of the name, whatever the case of the name (as the host's are found), or null. */
    public DynamicProperty getProperty(String name) {
        IDataEntityProperty property = properties.get(name);
        if (property == null && name != null) {
            property = properties.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
        }
        return (DynamicProperty) property;
    }

    public void addProperty(IDataEntityProperty property) {
        if (property instanceof DynamicProperty && !properties.containsKey(property.getName())) {
            ((DynamicProperty) property).setOrdinal(properties.size());
        }
        properties.put(property.getName(), property);
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
    }

    /** A new data object of this type. */
    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new LinkedHashMap<>(properties);
        return copy;
    }
}
