package kd.epm.epdm.common.enums;

/**
 * The type of a catalog of data models (iscx_catalog.type): one the product ships (System) or a model set
 * users made (Module).
 */
public enum CatalogTypeEnum {

    System, Module
}
