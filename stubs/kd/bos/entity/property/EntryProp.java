// Stand-in for the host platform's entry property (kd.bos): an entry of an entity type, whose rows are of
// its item type: the one a plug-in gives a form's entity type at run time, or the one metadata.json
// declares as "ENTITY.ENTRY".
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.MetadataServiceHelper;

public class EntryProp extends DynamicProperty {

    private final DynamicObjectType itemType;

    private final String entryEntity;

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name);
        this.itemType = itemType;
        this.entryEntity = null;
    }

    /** The entry of the key on the entity. */
    public EntryProp(String entity, String key) {
        super(key);
        this.itemType = null;
        this.entryEntity = entity + "." + key;
    }

    public DynamicObjectType getItemType() {
        return itemType != null ? itemType : MetadataServiceHelper.getDataEntityType(entryEntity);
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getItemType();
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObjectCollection.class;
    }
}
