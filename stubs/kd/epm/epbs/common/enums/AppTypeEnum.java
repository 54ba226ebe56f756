// Stand-in for the base module's apps (kd.epm.epbs): the number of each.
package kd.epm.epbs.common.enums;

public enum AppTypeEnum {
    EPML("epml");

    private final String appNum;

    AppTypeEnum(String appNum) {
        this.appNum = appNum;
    }

    public String getAppNum() {
        return appNum;
    }
}
