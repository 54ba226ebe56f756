package kd.epm.epdm.common.integratedmode;

/** Kind of an integrated model: relational (its own table), or multi-dimensional (bound to a reporting app's model). */
public enum ModelTypeEnum {

    Relation("0"), Multi("1");

    private final String code;

    ModelTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
