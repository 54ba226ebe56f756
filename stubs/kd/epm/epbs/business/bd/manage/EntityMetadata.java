// Stand-in for the base module's metadata of an entity (kd.epm.epbs): its fields a reference can show, each
// with its display name (number and name as such, another field by its key).
package kd.epm.epbs.business.bd.manage;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

public class EntityMetadata {

    private final MainEntityType type;

    public EntityMetadata(String entityNumber) {
        this.type = MetadataServiceHelper.getDataEntityType(entityNumber);
    }

    /** The field of the name: number, name, or a field the entity declares; null for another. */
    public RefFieldProp getRefFieldProp(String name) {
        if ("number".equals(name)) {
            return new RefFieldProp(name, ResManager.loadKDString("编码", "EntityMetadata_1", "epm-epbs-business"));
        }
        if ("name".equals(name)) {
            return new RefFieldProp(name, ResManager.loadKDString("名称", "EntityMetadata_2", "epm-epbs-business"));
        }
        return type.getProperty(name) == null ? null : new RefFieldProp(name, name);
    }

    public static class RefFieldProp {

        private final String name;

        private final String displayName;

        RefFieldProp(String name, String displayName) {
            this.name = name;
            this.displayName = displayName;
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }
    }
}
