package kd.epm.epdm.common.enums;

/**
 * Where a preset field of a data model sits (epdm_dm_preset.type): in the head (Title), in the lines (Line),
 * or among the technical fields (IT).
 */
public enum DataModelPresetFieldTypeEnum {

    Title, Line, IT
}
