// Stand-in for the host platform's entity type contract (kd.bos): its properties by name.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    DataEntityPropertyCollection getProperties();

    /** The primary key property, "id". */
    default IDataEntityProperty getPrimaryKey() {
        IDataEntityProperty id = getProperties().get("id");
        return id != null ? id : new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty("id");
    }
}
