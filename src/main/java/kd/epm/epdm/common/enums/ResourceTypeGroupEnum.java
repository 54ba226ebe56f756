package kd.epm.epdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The groups of the integration platform's resource types (iscx_resource_type.group): their value and the
 * name shown.
 */
public enum ResourceTypeGroupEnum {

    DataModel("DataModel") {
        @Override
        public String loadKDString() {
            return ResManager.loadKDString("数据模型", "ResourceTypeGroupEnum_1", "epm-epdm-common");
        }
    },
    DataSource("DataSource") {
        @Override
        public String loadKDString() {
            return ResManager.loadKDString("数据源", "ResourceTypeGroupEnum_2", "epm-epdm-common");
        }
    };

    private final String value;

    ResourceTypeGroupEnum(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /** The name of the group. */
    public abstract String loadKDString();

    /** The group of the value, or null. */
    public static ResourceTypeGroupEnum get(String value) {
        for (ResourceTypeGroupEnum group : values()) {
            if (group.value.equals(value)) {
                return group;
            }
        }
        return null;
    }
}
