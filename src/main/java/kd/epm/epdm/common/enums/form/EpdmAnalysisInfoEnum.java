package kd.epm.epdm.common.enums.form;

/** The fields of a query plan that its save dialog edits (and copies into the plan saved). */
public enum EpdmAnalysisInfoEnum {

    number, name, security, users;

    public static String getFormId() {
        return "epdm_analysis_info";
    }

    public String s() {
        return name();
    }
}
