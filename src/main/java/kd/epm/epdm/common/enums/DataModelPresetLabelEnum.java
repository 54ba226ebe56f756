package kd.epm.epdm.common.enums;

/**
 * The label of a preset field of a data model (epdm_dm_preset.label).
 */
public enum DataModelPresetLabelEnum {

    /** A system field the app fills (fid, the collection task, the batch). */
    SYS("1"),

    /** A dimension: rows are kept apart by its value. */
    DIM("dim"),

    /** A metric: an amount summed. */
    METRIC("metric");

    private final String value;

    DataModelPresetLabelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
