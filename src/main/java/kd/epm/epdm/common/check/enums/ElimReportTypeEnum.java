package kd.epm.epdm.common.check.enums;

/**
 * The rows of the elimination model: an entry (the summary of one check record), and its lines (the
 * details, whose mainrecord is the entry).
 */
public enum ElimReportTypeEnum {

    SUMMARY("1"),
    DETAIL("2");

    private final String type;

    ElimReportTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
