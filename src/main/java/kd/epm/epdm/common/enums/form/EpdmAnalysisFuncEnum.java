package kd.epm.epdm.common.enums.form;

/** Fields and trees of the function editor of a computed query field. */
public enum EpdmAnalysisFuncEnum {

    field, script, returntype, fieldstreeviewap, funcstreeviewap;

    public static String getFormId() {
        return "epdm_analysis_func";
    }

    public String s() {
        return name();
    }
}
