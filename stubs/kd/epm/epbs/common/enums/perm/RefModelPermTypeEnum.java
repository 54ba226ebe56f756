// Stand-in for the base module's kinds of permission on a reference model (kd.epm.epbs): the conditions of
// its filter grid (type "1"), the fields hidden (type "2"), the filter the conditions make (type "3").
package kd.epm.epbs.common.enums.perm;

public enum RefModelPermTypeEnum {
    CONDITOIN("1"), FIELDS("2"), QFILTER("3");

    private final String type;

    RefModelPermTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
