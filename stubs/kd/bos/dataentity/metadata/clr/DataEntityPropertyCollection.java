// Stand-in for the host platform's property collection of an entity type (kd.bos): the properties in
// order, looked up by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    public DataEntityPropertyCollection(Collection<IDataEntityProperty> properties) {
        super(properties);
    }

    /** The property of the name, or null. */
    public IDataEntityProperty get(String name) {
        return stream().filter(property -> property.getName().equals(name)).findFirst().orElse(null);
    }

    public boolean containsKey(String name) {
        return stream().anyMatch(property -> property.getName().equals(name));
    }
}
