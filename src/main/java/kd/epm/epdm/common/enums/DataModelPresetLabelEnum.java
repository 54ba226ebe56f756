package kd.epm.epdm.common.enums;

/**
 * The label of a preset field of a data model (epdm_dm_preset.label).
 */
public enum DataModelPresetLabelEnum {

    /** A dimension: rows are kept apart by its value. */
    DIM("dim");

    private final String value;

    DataModelPresetLabelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
