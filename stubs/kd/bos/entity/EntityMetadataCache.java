// Stand-in for the host platform's entity metadata cache (kd.bos): the entity types of metadata.json.
package kd.bos.entity;

import kd.bos.servicehelper.MetadataServiceHelper;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String number) {
        return MetadataServiceHelper.getDataEntityType(number);
    }
}
