// Stand-in for the host platform's main (bill or basedata) entity type (kd.bos): its entries are the
// entities metadata.json declares as "ENTITY.ENTRY".
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.servicehelper.MetadataServiceHelper;

public class MainEntityType extends EntityType {

    public MainEntityType(String name, String displayName) {
        super(name, displayName);
    }

    /** The entries of the entity, by key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entries = new LinkedHashMap<>();
        String prefix = getName() + ".";
        for (String entity : MetadataServiceHelper.section("entities").keySet()) {
            if (entity.startsWith(prefix) && entity.indexOf('.', prefix.length()) < 0) {
                entries.put(entity.substring(prefix.length()), MetadataServiceHelper.getDataEntityType(entity));
            }
        }
        return entries;
    }
}
