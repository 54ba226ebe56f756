package kd.epm.epdm.common.enums.form;

/** A row of the query result grid: its number across pages, and the start and size of its page. */
public enum EpdmResultViewEnum {

    line, start, limit;

    public static String getFormId() {
        return "epdm_result_view";
    }

    public String s() {
        return name();
    }
}
