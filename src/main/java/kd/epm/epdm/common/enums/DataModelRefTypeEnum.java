package kd.epm.epdm.common.enums;

/**
 * What a field of a data model refers to: rows of an entity.
 */
public enum DataModelRefTypeEnum {

    Entityobject
}
