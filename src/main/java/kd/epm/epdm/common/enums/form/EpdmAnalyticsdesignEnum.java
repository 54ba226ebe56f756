package kd.epm.epdm.common.enums.form;

/** Controls of the data query workbench. */
public enum EpdmAnalyticsdesignEnum {

    designerpanel;

    public static String getFormId() {
        return "epdm_analysis_tools";
    }
}
