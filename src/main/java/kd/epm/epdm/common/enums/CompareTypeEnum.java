package kd.epm.epdm.common.enums;

/**
 * How a filter row compares a field with its value (the operator the row holds).
 */
public enum CompareTypeEnum {

    EQUAL("="),
    NOT_EQUAL("!="),
    GREATER(">"),
    GREATER_EQUAL(">="),
    LESS("<"),
    LESS_EQUAL("<="),
    IN("in"),
    NOT_IN("not in"),
    LIKE("like"),
    IS_NULL("is null"),
    IS_NOT_NULL("is not null");

    private final String name;

    CompareTypeEnum(String name) {
        this.name = name;
    }

    /** The operator. */
    public String getName() {
        return name;
    }

    /** The compare type of the operator, or null. */
    public static CompareTypeEnum get(String name) {
        for (CompareTypeEnum type : values()) {
            if (type.name.equalsIgnoreCase(name == null ? null : name.trim())) {
                return type;
            }
        }
        return null;
    }
}
