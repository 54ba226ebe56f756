package kd.epm.epdm.common.entity;

/**
 * Preset of one field of a data model: what its values refer to, e.g. field basecurrency refers by
 * number to the basedata bd_currency.
 */
public class EPDMDataModelPreset {

    private String field;

    private String ref;

    private String refType;

    private String content;

    private boolean preSet;

    public EPDMDataModelPreset(String field, String ref, String refType) {
        this.field = field;
        this.ref = ref;
        this.refType = refType;
    }

    /** A preset with its description and whether it came with the model (not added by users). */
    public EPDMDataModelPreset(String field, String ref, String refType, String content, boolean preSet) {
        this(field, ref, refType);
        this.content = content;
        this.preSet = preSet;
    }

    public String getContent() {
        return content;
    }

    public boolean isPreSet() {
        return preSet;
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
