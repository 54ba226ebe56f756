// Stand-in for the base module's display types (kd.epm.epbs): a name, or number and name.
package kd.epm.epbs.common.enums;

public enum ShowTypeEnum {
    NAME("0"), NUMNAME("1");

    private final String value;

    ShowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The display type of the value; an unknown value shows number and name. */
    public static ShowTypeEnum getShowTypeByValue(String value) {
        return NAME.value.equals(value) ? NAME : NUMNAME;
    }
}
