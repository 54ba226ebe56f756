package kd.epm.epdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The databases an import scheme imports into (its "databaselinktype"): the EPM database, and ClickHouse
 * where it is in use.
 */
public enum ImportDBTypeEnum {
    EPM("EPM库", "ImportDBTypeEnum_1"),
    CLICKHOUSE("ClickHouse", "ImportDBTypeEnum_2");

    private final String label;

    private final String resourceId;

    ImportDBTypeEnum(String label, String resourceId) {
        this.label = label;
        this.resourceId = resourceId;
    }

    public String getLabel() {
        return ResManager.loadKDString(label, resourceId, "epm-epml-common");
    }
}
