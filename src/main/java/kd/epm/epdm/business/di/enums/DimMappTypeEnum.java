package kd.epm.epdm.business.di.enums;

/**
 * How a mapping row of a task into a multi-dimensional model maps (its mappedtype): one source field to
 * one dimension, several fields through a member map (combination), all fields at once (special), a
 * dimension taking the target's default, or a measure.
 */
public enum DimMappTypeEnum {

    SIMPLE("1"),
    COMBO("2"),
    SPECIAL("3"),
    TARGET_DEFAULT("4"),
    MEASURE("5");

    private final String code;

    DimMappTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The type of the code, or null. */
    public static DimMappTypeEnum getByCode(String code) {
        for (DimMappTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
