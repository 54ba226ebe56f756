package kd.epm.epdm.common.enums.form;

/** The form listing the files a query log row exported. */
public enum EpdmAnalysisResfileEnum {

    filename, url, created, expiredate;

    public static String getFormId() {
        return "epdm_analysis_resfile";
    }
}
