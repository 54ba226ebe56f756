// Stand-in for the base module's apps (kd.epm.epbs): the number and description of each.
package kd.epm.epbs.common.enums;

public enum AppTypeEnum {
    EPML("epml", "数据管理"),
    EPDM("epdm", "数据集成"),
    EMR("emr", "报表管理"),
    CM("cm", "合并管理"),
    RPT("rpt", "报表平台"),
    BGMD("bgmd", "预算管理");

    private final String appNum;

    private final String desc;

    AppTypeEnum(String appNum, String desc) {
        this.appNum = appNum;
        this.desc = desc;
    }

    public String getAppNum() {
        return appNum;
    }

    public String getDesc() {
        return desc;
    }

    /** Whether the app of the number is the consolidation app. */
    public static boolean isCMApp(String appNum) {
        return CM.appNum.equals(appNum);
    }

    /** The app of the number; the data integration app for no app known. */
    public static AppTypeEnum getEnumByAppnum(String appNum) {
        AppTypeEnum app = getByAppNum(appNum);
        return app == null ? EPDM : app;
    }

    /** The app of the number, or null. */
    public static AppTypeEnum getByAppNum(String appNum) {
        for (AppTypeEnum app : values()) {
            if (app.appNum.equals(appNum)) {
                return app;
            }
        }
        return null;
    }
}
