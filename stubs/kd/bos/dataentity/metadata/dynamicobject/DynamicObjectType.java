// Stand-in for the host platform's data object type (kd.bos): an entity number and the properties
// its metadata declares; a property it does not declare is a plain value.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {

    private final String name;

    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<IDataEntityProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(IDataEntityProperty property) {
        properties.put(property.getName(), property);
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
    }
}
