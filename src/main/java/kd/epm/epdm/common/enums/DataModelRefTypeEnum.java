package kd.epm.epdm.common.enums;

/**
 * What a field of a data model refers to, and the entity of what it refers to: rows of an entity (its
 * metadata), assistant data, another data model, or an enumeration of the app (its items).
 */
public enum DataModelRefTypeEnum {

    Entityobject("bos_entityobject"),
    Assistantdata("bos_assistantdatagroup"),
    Datamodel("epdm_dm"),
    Enum("epdm_dm_ref_enum");

    private final String entity;

    DataModelRefTypeEnum(String entity) {
        this.entity = entity;
    }

    /** The type of the name, or null. */
    public static DataModelRefTypeEnum getEnumByName(String name) {
        return java.util.Arrays.stream(values()).filter(type -> type.name().equals(name)).findFirst().orElse(null);
    }

    /** The entity of the rows referred to. */
    public String getEntity() {
        return entity;
    }
}
