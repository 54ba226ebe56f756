package kd.epm.epdm.common.enums.form;

/** Fields of the export settings of a query plan (the file format, csv or xlsx, and the precision of numbers). */
public enum EpdmAnalysisExSettingEnum {

    format, precision;

    public static String getFormId() {
        return "epdm_analysis_exsetting";
    }

    public String s() {
        return name();
    }
}
