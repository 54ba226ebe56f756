package kd.epm.epdm.common.entity;

/**
 * Preset of one field of a data model: what its values refer to, e.g. field basecurrency refers by
 * number to the basedata bd_currency.
 */
public class EPDMDataModelPreset {

    private String field;

    private String ref;

    private String refType;

    public EPDMDataModelPreset(String field, String ref, String refType) {
        this.field = field;
        this.ref = ref;
        this.refType = refType;
    }

    public String getField() {
        return field;
    }

    public String getRef() {
        return ref;
    }

    public String getRefType() {
        return refType;
    }
}
