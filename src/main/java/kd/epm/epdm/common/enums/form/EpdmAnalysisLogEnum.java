package kd.epm.epdm.common.enums.form;

/**
 * Fields of a query log row (epdm_analysis_log {analysis, anumber, creatorid, resfile: the files exported,
 * "name|[millis|]url" joined by commas}).
 */
public enum EpdmAnalysisLogEnum {

    analysis, anumber, creatorid, resfile;

    public static String getFormId() {
        return "epdm_analysis_log";
    }

    public String s() {
        return name();
    }
}
