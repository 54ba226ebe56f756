// Stand-in for the host platform's entry property (kd.bos): an entry of an entity, its rows of the type
// metadata.json declares as "ENTITY.ENTRY".
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.MetadataServiceHelper;

public class EntryProp extends DynamicProperty {

    private final String entryEntity;

    /** The entry of the key on the entity. */
    public EntryProp(String entity, String key) {
        super(key);
        this.entryEntity = entity + "." + key;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return MetadataServiceHelper.getDataEntityType(entryEntity);
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObjectCollection.class;
    }
}
