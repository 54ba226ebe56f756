// Stand-in for the base module's kinds of data permission tab (kd.epm.epbs): by the members of dimensions,
// or by the conditions and fields of a reference model; each with its type number.
package kd.epm.epbs.common.enums;

public enum AuthTypeEnum {
    BIZ(1), REF_MODEL(2);

    private final int type;

    AuthTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
