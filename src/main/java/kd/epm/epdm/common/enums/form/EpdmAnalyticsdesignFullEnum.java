package kd.epm.epdm.common.enums.form;

/** Fields and entries of the query designer. */
public enum EpdmAnalyticsdesignFullEnum {

    model, link, fields, filters, orders, groups;

    public static String getFormId() {
        return "epdm_analyticsdesign_full";
    }

    public String s() {
        return name();
    }
}
