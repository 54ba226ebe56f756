// Stand-in for the base module's columns every data table of a collection has (kd.epm.epbs).
package kd.epm.epbs.common.enums;

public enum ErTableColEnum {
    COLLECTTASK("fcollecttask");

    private final String code;

    ErTableColEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
