// Stand-in for the base module's enable statuses (kd.epm.epbs).
package kd.epm.epbs.common.enums.status;

public enum StatusEnum {
    ENABLE("启用"), DISABLE("禁用");

    private final String desc;

    StatusEnum(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
