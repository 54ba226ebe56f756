// Stand-in for the base module's permission values of a row of a data role (kd.epm.epbs).
package kd.epm.epbs.common.enums;

public enum DataPermValEnum {
    NOT_PERM(0);

    private final int val;

    DataPermValEnum(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}
