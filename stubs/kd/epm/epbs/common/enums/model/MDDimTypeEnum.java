// Stand-in for the base module's dimension types of a multi-dimensional model (kd.epm.epbs): the type a
// field of a model holds (a normal dimension is of the dimension type).
package kd.epm.epbs.common.enums.model;

public enum MDDimTypeEnum {
    DIMENSION("1"), MEASURE("2"), TEXT("3"), NORMAL("1");

    private final String type;

    MDDimTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
