// Stand-in for the base module's member ranges (kd.epm.epbs): a member only, its direct children too,
// all below it, or only the leaves below it.
package kd.epm.epbs.common.enums;

public enum RangeEnum {
    ONLY("10"), DIRECTSUB("20"), ALL("30"), ALL_DETAIL("40");

    private final String value;

    RangeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The range of the value, or null. */
    public static RangeEnum getRangeByVal(String value) {
        for (RangeEnum range : values()) {
            if (range.value.equals(value)) {
                return range;
            }
        }
        return null;
    }
}
