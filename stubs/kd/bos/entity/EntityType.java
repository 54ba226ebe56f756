// Stand-in for the host platform's entity type (kd.bos): a data object type with a display name.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    private final LocaleString displayName;

    public EntityType(String name, String displayName) {
        super(name);
        this.displayName = new LocaleString(displayName);
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    /** The primary key property, "id". */
    public kd.bos.dataentity.metadata.IDataEntityProperty getPrimaryKey() {
        return getProperty("id") != null ? getProperty("id") : new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty("id");
    }

    /** The fields of the entity by name. */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getAllFields() {
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        getProperties().forEach(property -> fields.put(property.getName(), property));
        return fields;
    }
}
